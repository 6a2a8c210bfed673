package kd.bos.rocketmq;

/**
 * A RocketMQ server's settings: the name server address, the vhost its topics and groups are named
 * under, and the ACL user and password.
 */
public class RocketInfo {
    private final String host;
    private final String vhost;
    private final String username;
    private final String password;

    public RocketInfo(String host, String vhost, String username, String password) {
        this.host = host;
        this.vhost = vhost;
        this.username = username;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public String getVhost() {
        return vhost;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
