package kd.bos.ksql.shell;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;

/**
 * Opens jdbc:ksql connections; the driver remembers, per url#user, the settings of every connect,
 * the pools' included (conCreatorMap), so a later connect to the same url and user may leave out
 * the password; the monitor's DB speed test goes through every remembered one.
 */
public class KDDriverUtil {
    private static final Map<String, Properties> conCreatorMap = Driver.conCreatorMap;
    private static final Driver driver = new Driver();

    public static Connection connect(String url, Properties info) throws SQLException {
        String key = url + "#" + info.getProperty("user");
        Properties props = info;
        if (info.getProperty("password") == null && conCreatorMap.containsKey(key)) {
            props = conCreatorMap.get(key);
        }
        Connection con = driver.connect(url, props);
        if (con == null) {
            throw new SQLException("Not a ksql url: " + url);
        }
        return con;
    }
}
