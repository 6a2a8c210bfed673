/*
 * Holds three ErrorCode constants the Redis fake throws, each pairing a code string with its
 * message; the class cannot be instantiated.
 */
package kd.bos.fake;

import kd.bos.exception.ErrorCode;

/**
 * Error codes of the lightweight deployment's fakes.
 */
public class FakeErrorCode {
    public static final ErrorCode redisFakeMethodNotImpl = new ErrorCode("bos.redisFakeMethodNotImpl",
            "the redis fake does not implement this command");
    /**
     * The message holds one %s to be filled in.
     */
    public static final ErrorCode redisTypeNotMatch = new ErrorCode("bos.redisTypeNotMatch",
            "WRONGTYPE the key holds no %s value");
    public static final ErrorCode redisIndexOutOfArray = new ErrorCode("bos.redisIndexOutOfArray",
            "index out of range");

    private FakeErrorCode() {
    }
}
