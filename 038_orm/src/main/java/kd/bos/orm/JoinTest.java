/*
 * Queries gl_balance for id and period.number, joining period to ai_vchtemplate.id under an enable
 * and id condition, adds an id filter, and dumps at most 10 rows.
 */
package kd.bos.orm;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;

@SuppressWarnings("unused")
public class JoinTest {

    public static void test() {
        ORM orm = ORM.create();

        IDataEntityType et_balance = orm.getDataEntityType("gl_balance");
        IDataEntityType et_entryentity = orm.getDataEntityType("ai_vchtemplate");

        QFilter on = new QFilter("id", "=", 0);
        QFilter join = QFilter.join("period", "ai_vchtemplate.id",
            QFilter.of("ai_vchtemplate.enable=? and ai_vchtemplate.id>?", 2018, 0));

        // Try-with-resources closes the DataSet after dumping, even if dumping throws.
        try (DataSet rs = orm.queryDataSet("", "gl_balance", "id,period.number", new QFilter[] {join, on}, null, 10)) {
            ORMUtil.dumpDataSet(rs);
        }

    }
}
