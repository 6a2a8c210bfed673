/*
 * Three values in public final fields, set once by the constructor.
 */
package kd.bos.dataentity;

/**
 * 三元组数据结构
 */
public class ThreeTuple<S1, S2, S3> {
    public final S1 item1;
    public final S2 item2;
    public final S3 item3;

    public ThreeTuple(S1 item1, S2 item2, S3 item3) {
        this.item1 = item1;
        this.item2 = item2;
        this.item3 = item3;
    }
}
