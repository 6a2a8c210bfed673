/*
 * Builds a DataSet with no rows whose columns match a list of select fields, for when a query is
 * already known to return nothing but callers still need correctly shaped columns. Each column
 * takes its field's alias. It gets a data type when a property type can be found on the field
 * itself or through a segment expression of exactly one property. Complex properties are typed by
 * their primary key. The peeking variant wraps the same empty set.
 */
package kd.bos.orm.query.multi;

import java.util.ArrayList;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowMetaFactory;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.DataSetDataType;
import kd.bos.db.PeekingDataSet;

/**
 * 常用于当业务逻辑直接可以确定数据集为空时，返回的空数据集对象
 *
 */
class EmptyDataSet {

	public static DataSet createEmptyDataSet(String algoKey, PropertyField[] selectFields) {
		String[] columns = new String[selectFields.length];
		DataType[] dataTypes = new DataType[selectFields.length];
		int i = 0;
		for (PropertyField field : selectFields) {
			columns[i] = selectFields[i].getAlias();

			IDataEntityProperty dp = field.getPeropertyType();
			if (dp == null && !field.getPropertySegExpress().isEmpty()) {
				// 如果是在 PropertySegExpress 中，有需要提取一下
				PropertySegExpress pse = field.getPropertySegExpress();
				// Borrows a type only when the expression names exactly one property and its text
				// matches the full name after the first dot; for example, full name "a.b" is
				// compared with expression text "b". A name without a dot is compared whole.
				if (pse.getFullPropertyNames().size() == 1
						&& field.getFullName().substring(field.getFullName().indexOf('.') + 1).equalsIgnoreCase(pse.toString())) {
					PropertyField pf = pse.getFieldMap(field.getFullName());
					if (pf != null) {
						dp = pf.getPeropertyType();
					}
				}
			}

			// 表达式内部再找不到的，就直接不指定类型，保留Column
			if (dp != null) {
				if (dp instanceof IComplexProperty) {
					dp = ((IComplexProperty) dp).getComplexType().getPrimaryKey();
				}
				DataType dt = DataSetDataType.getDataType(dp.getPropertyType());
				dataTypes[i] = dt;
			}

			i++;
		}
		RowMeta rm = RowMetaFactory.createRowMeta(columns, dataTypes);
		return Algo.create(algoKey).createDataSet(new ArrayList<>(), rm);
	}

	public static PeekingDataSet createEmptyPeekingDataSet(String algoKey, PropertyField[] selectFields) {
		return new PeekingDataSet(algoKey, new ArrayList<>(), createEmptyDataSet(algoKey, selectFields));
	}
	
}
