package kd.bos.fileservice.extension;

import java.io.InputStream;

/**
 * Hooks of a file service around the file server: check the uploaded stream, map a stored path to
 * the server's path, encode what is uploaded and decode what is downloaded, and turn the server's
 * url into the path to store. Each default leaves its input as it is.
 */
public interface FileServiceExt {

    default InputStream checkFile(InputStream in, String fileName) {
        return in;
    }

    default String getRealPath(String path) {
        return path;
    }

    default InputStream encode(String path, InputStream in) {
        return in;
    }

    default InputStream decode(String path, InputStream in) {
        return in;
    }

    default String save(String url) {
        return url;
    }
}
