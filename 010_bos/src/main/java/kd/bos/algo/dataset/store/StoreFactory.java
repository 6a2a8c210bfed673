/*
 * Picks and builds Store implementations. Sequence stores keep rows in write order, and order
 * stores sort them. Every method except createRawSequenceStore wraps its result in StoreWrapper,
 * whose copy can drain a store that cannot copy itself.
 */
package kd.bos.algo.dataset.store;

import java.util.ArrayList;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algo.dataset.store.impl.SequenceStore;
import kd.bos.algo.dataset.store.impl.TashaOrderStore;
import kd.bos.algo.datatype.NullType;

public class StoreFactory {

    public static Store createRawSequenceStore(RowMeta rowMeta) {
        return new SequenceStore(rowMeta);
    }

    public static Store createSequenceStore(RowMeta rowMeta) {
        return new StoreWrapper(new SequenceStore(rowMeta));
    }

    /**
     * Sort items whose field has NullType are dropped before sorting. For example, items on a
     * NullType field and an integer field keep only the integer one. If every item is dropped, an
     * unsorted SequenceStore is returned instead.
     */
    public static Store createOrderStore(RowMeta rowMeta, OrderItem[] orderItems) {
        ArrayList<OrderItem> notNullOrderItems = new ArrayList<>();
        for (int i = 0; i < orderItems.length; i++) {
            DataType dataType = rowMeta.getField(orderItems[i].expr).getDataType();
            if (!(dataType instanceof NullType)) {
                notNullOrderItems.add(orderItems[i]);
            }
        }

        if (notNullOrderItems.size() > 0) {
            orderItems = notNullOrderItems.toArray(new OrderItem[notNullOrderItems.size()]);
            return new StoreWrapper(new TashaOrderStore(rowMeta, orderItems));
        }

        return new StoreWrapper(new SequenceStore(rowMeta));
    }
}
