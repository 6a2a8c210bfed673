/*
 * Parses the mq.server system property once, in the constructor, as Java properties text; the
 * getters then read from that parsed copy, so later changes to the property are not seen.
 */
package kd.bos.eye.api.mq.rabbit;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import kd.bos.encrypt.Encrypters;

/**
 * The RabbitMQ server of the setting mq.server (properties text: host, user, password, and
 * web.port, the management port, default 15672).
 */
public class ConfigPicker {
    private final Properties prop = new Properties();

    public ConfigPicker() {
        String text = System.getProperty("mq.server");
        // With no mq.server set, the properties stay empty, so host, user and password read null
        // and the web port reads its default.
        if (text != null) {
            try {
                prop.load(new StringReader(text));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public String getHost() {
        return prop.getProperty("host");
    }

    public String getUser() {
        return prop.getProperty("user");
    }

    public String getPassword() {
        String pwd = prop.getProperty("password");
        // Only a present password is passed to Encrypters.decode; a missing one returns null
        // without calling it.
        return pwd == null ? null : Encrypters.decode(pwd);
    }

    public String getWebPort() {
        return prop.getProperty("web.port", "15672");
    }
}
