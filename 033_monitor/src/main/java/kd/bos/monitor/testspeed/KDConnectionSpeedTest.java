/*
 * Measures one round trip through the KD driver: opening a connection, preparing and running a
 * constant query, then closing. Each phase's elapsed milliseconds is kept as a DetailSpeedItem,
 * and the list's text becomes the last detail info.
 */
package kd.bos.monitor.testspeed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import kd.bos.ksql.shell.KDDriverUtil;

public class KDConnectionSpeedTest implements SpeedTest {

	private String url;
	private String user;

	private String lastDetailTestInfo = "";

	public KDConnectionSpeedTest(String url, String user) {
		super();
		this.url = url;
		this.user = user;
	}

	@Override
	public void doTest() {
		try {
			Properties p = new Properties();
			p.setProperty("user", user);

			List<DetailSpeedItem> steps = new ArrayList<DetailSpeedItem>(2);
			long stepStart = System.currentTimeMillis();

			// "getConnection" times only the driver connect call, measured from the first
			// stepStart.
			try (Connection con = KDDriverUtil.connect(url, p)) {
				steps.add(new DetailSpeedItem("getConnection", System.currentTimeMillis() - stepStart));
				stepStart = System.currentTimeMillis();

				// prepare statement
				try (PreparedStatement st = con.prepareStatement("select 'helloConnection' from dual");) {
					steps.add(new DetailSpeedItem("prepareStatement", System.currentTimeMillis() - stepStart));
					stepStart = System.currentTimeMillis();

					try (ResultSet rs = st.executeQuery();) {
						if (rs.next()) {
							rs.getString(1);
						}
						steps.add(new DetailSpeedItem("executeQuery", System.currentTimeMillis() - stepStart));

						// stepStart is reset inside the innermost block, so "closeCon" covers
						// closing the result set, statement and connection.
						stepStart = System.currentTimeMillis();
					}
				}
			}
			steps.add(new DetailSpeedItem("closeCon", System.currentTimeMillis() - stepStart));
			stepStart = System.currentTimeMillis();

			this.lastDetailTestInfo = steps.toString();

		} catch (Exception e) {
			// The failure text is kept for getLastDetailTestInfo before the exception is rethrown
			// to the caller.
			this.lastDetailTestInfo = "failed: " + e;
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getName() {
		String name = this.url.substring(this.url.indexOf(":jdbc:") + ":jdbc:".length());
		if (name.startsWith("oracle")) {
			return name.split("\\?")[0] + "$" + this.user;
		}
		return name.split("\\?")[0];
	}

	@Override
	public String getDes() {
		return "Connection (select 1 from dual)";
	}

	@Override
	public String getLastDetailTestInfo() {
		return lastDetailTestInfo;
	}

}
