/*
 * Contract for a row container: rows are written singly or from an iterator and read back through
 * an iterator, with row count, row metadata, copying and closing.
 */
package kd.bos.algo.dataset.store;

import java.io.Closeable;
import java.util.Iterator;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public interface Store extends Closeable {
    /**
     * 遍历数据使用完毕后,需要关闭该流和流对应的存储空间
     */
    Iterator<Row> getRowIterator();

    /**
     * 写入数据
     * 
     * @param iter
     */

    void write(Iterator<Row> iter);

    void write(Row row);

    /**
     * 拷贝出一个存储
     */
    Store copy();

    @Override
    void close();

    RowMeta getRowMeta();

    int size();
}
