/*
 * Serializable handshake request carrying a random check code, drawn from a shared SecureRandom
 * when each object is created.
 */
package com.alibaba.dubbo.handshake;

import java.io.Serializable;
import java.security.SecureRandom;

public class HandShakeRequest implements Serializable {
    private static final long serialVersionUID = 6092748982394829895L;

    private static SecureRandom random = new SecureRandom();
    private long checkCode = random.nextLong();//随机校验码,校验时使用

    public long getCheckCode() {
        return checkCode;
    }

}
