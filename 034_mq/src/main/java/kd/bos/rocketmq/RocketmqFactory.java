/*
 * Builds a RocketInfo from the properties text held in the system property named by the server
 * key, and caches it per key, so each key's text is parsed once. A build that fails throws and
 * caches nothing, so the next call tries again.
 */
package kd.bos.rocketmq;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

/**
 * The RocketMQ server of a server key: the system property of that name holds properties text
 * (host, optional port, user, password (encrypted), vhost), as for RabbitMQ.
 */
public class RocketmqFactory {
    private static final Map<String, RocketInfo> infos = new ConcurrentHashMap<>();

    public static RocketInfo getRocketInfo(String serverKey) {
        return infos.computeIfAbsent(serverKey, RocketmqFactory::createRocketInfo);
    }

    private static RocketInfo createRocketInfo(String serverKey) {
        String serverInfo = System.getProperty(serverKey);
        if (serverInfo == null) {
            throw new KDException(BosErrorCode.mqServerConfiguration, "rocketmq server not config for " + serverKey);
        }
        Properties prop = new Properties();
        try {
            prop.load(new StringReader(serverInfo));
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.rocketmqConfiguration, e.getMessage());
        }
        // Host is trimmed, and a non-blank port is trimmed and appended after a colon: host "mq"
        // with port " 9876 " gives "mq:9876". A blank or absent port leaves host as it is.
        String host = Objects.requireNonNull(prop.getProperty("host"), "host can't be empty.").trim();
        String port = prop.getProperty("port");
        if (port != null && port.trim().length() > 0) {
            host = host + ':' + port.trim();
        }
        // A missing user, password or vhost fails with a NullPointerException carrying the
        // message, and unlike host these values are not trimmed.
        String user = Objects.requireNonNull(prop.getProperty("user"), "user can't be empty.");
        String password = Encrypters.decode(Objects.requireNonNull(prop.getProperty("password"), "password can't be empty."));
        String vhost = Objects.requireNonNull(prop.getProperty("vhost"), "vhost can't be empty.");
        return new RocketInfo(host, vhost, user, password);
    }
}
