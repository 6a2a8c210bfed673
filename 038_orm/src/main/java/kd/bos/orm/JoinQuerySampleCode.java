/*
 * Builds a join query rooted at entity A, joins B on orgId and C on userId with an extra condition
 * each, and runs it through ORM.queryJoinDataSet.
 */
package kd.bos.orm;

import kd.bos.orm.query.QFilter;

public class JoinQuerySampleCode {

    public static void main(String[] args) {

        JoinQueryParameter qp = new JoinQueryParameter("A");

        JoinQueryParameter.JoinQuery B = new JoinQueryParameter.JoinQuery("B");
        B.property("B.orgId").joinProperty("A.orgId").andExp("B.xxx=10");
        qp.addJoinQuery(B);

        JoinQueryParameter.JoinQuery C = new JoinQueryParameter.JoinQuery("C");
        C.property("C.userId").joinProperty("A.userId").andExp("C.xxx=?");
        qp.addJoinQuery(C);

        // Select, filter and order-by are chained on the same parameter before the query runs.
        qp.select("...").filter(new QFilter[] {}).orderBy("...");

        ORM.create().queryJoinDataSet("algoKey", qp);
    }
}
