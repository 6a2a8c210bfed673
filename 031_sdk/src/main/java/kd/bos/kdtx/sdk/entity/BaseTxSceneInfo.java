package kd.bos.kdtx.sdk.entity;

import java.io.Serializable;

/**
 * A transaction scene as the SDK's compensation interface passes it.
 */
public class BaseTxSceneInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
