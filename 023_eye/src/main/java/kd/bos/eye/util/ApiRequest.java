package kd.bos.eye.util;

/**
 * Base of the eye's JSON request bodies.
 */
public class ApiRequest {
}
