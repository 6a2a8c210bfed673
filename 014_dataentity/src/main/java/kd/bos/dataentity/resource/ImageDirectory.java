package kd.bos.dataentity.resource;

/**
 * Where the client's pictures come from.
 */
public enum ImageDirectory {
    Gui
}
