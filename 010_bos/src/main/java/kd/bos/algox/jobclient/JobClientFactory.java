package kd.bos.algox.jobclient;

/**
 * The job client: jobs run in this JVM (LocalJobClient).
 */
public class JobClientFactory {

	private static final JobClient client = new LocalJobClient();

	private JobClientFactory() {
	}

	public static JobClient get() {
		return client;
	}
}
