package kd.bos.eye.auth.third;

import java.util.Map;

/**
 * Checks a third party's token (the request's parameters: user, role, source, token).
 */
public interface TokenCheckPlugin {
    boolean check(Map<String, String> params);
}
