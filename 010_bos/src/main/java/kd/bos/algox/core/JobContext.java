package kd.bos.algox.core;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Output;
import kd.bos.algo.util.Tuple2;
import kd.bos.algox.ConfigKeys;
import kd.bos.algox.DataSetX;

/**
 * One job: its name, title, region, whether it runs in this JVM (local model, the default) and
 * the outputs its DataSetXs are written to.
 */
public class JobContext {

	private String jobName;
	private String title;
	private String region = ConfigKeys.DEFAULT_REGION;
	private boolean localModel = true;
	private final List<Tuple2<DataSetX, Output>> outputs = new ArrayList<>();

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public boolean isLocalModel() {
		return localModel;
	}

	public void disableLocalModel() {
		this.localModel = false;
	}

	public void addOutput(DataSetX dataSet, Output output) {
		outputs.add(new Tuple2<>(dataSet, output));
	}

	public List<Tuple2<DataSetX, Output>> getOutputs() {
		return outputs;
	}
}
