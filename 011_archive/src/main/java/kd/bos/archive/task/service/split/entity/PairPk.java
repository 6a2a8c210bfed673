/*
 * Holds two primary-key values, a head and a tail, which are set and read through plain accessors
 * with no checks.
 */
package kd.bos.archive.task.service.split.entity;

/**
 * 成对的复合主键
 */
public class PairPk {

	private Object headPk;

	private Object tailPk;

	public Object getHeadPk() {
		return headPk;
	}

	public void setHeadPk(Object headPk) {
		this.headPk = headPk;
	}

	public Object getTailPk() {
		return tailPk;
	}

	public void setTailPk(Object tailPk) {
		this.tailPk = tailPk;
	}

}
