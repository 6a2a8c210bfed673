/*
 * Groups four values: ThreeTuple keeps the first three and the final field item4 keeps the fourth.
 */
package kd.bos.dataentity;

/**
 * 四元组数据结构
 */
public class FourTuple<S1, S2, S3, S4> extends ThreeTuple<S1, S2, S3> {

	public FourTuple(S1 item1, S2 item2, S3 item3, S4 item4) {
		super(item1, item2, item3);
		this.item4 = item4;
	}

	public final S4 item4;
}
