package kd.bos.fileservice.impl;

/**
 * Version of the upload protocol, sent with each upload.
 */
public enum FileServiceVersion {
    VERSION1
}
