package kd.bos.fileservice.path;

import java.io.InputStream;

/**
 * Turns an attachment path (and a cached stream) into the plain one the file server knows; paths
 * stored unencrypted pass as they are.
 */
public class DecodeFileService {

    public String getDecodeFilePath(String path) {
        return path;
    }

    public InputStream getDecodeFileStream(InputStream in) {
        return in;
    }
}
