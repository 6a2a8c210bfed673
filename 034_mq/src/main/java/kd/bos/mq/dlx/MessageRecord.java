/*
 * Stores dead-letter messages in t_dlx_message on the basedata route, keyed by message id, with a
 * status, timestamps, region, queue and a failure counter.
 */
package kd.bos.mq.dlx;

import java.sql.ResultSet;
import java.util.Date;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class MessageRecord {

    private static final String INSERT_SQL = "insert into t_dlx_message(fid,fstatus,fcreatetime,fupdatetime,fmessage,fregion,fqueue) values(?,?,?,?,?,?,?)";

    private static final String EXIST_SQL = "select fid,fcount from t_dlx_message where fid = ?";

    private static final String UPDATE_COUNT_SQL = "update t_dlx_message set fupdatetime = ?,fcount = ? where fid = ?";

    private static final String UPDATE_SQL = "update t_dlx_message set fstatus = ?,fupdatetime = ? where fid = ?";

    /**
     * Returns the failure count after this call. It reads fcount for the id, treating a missing
     * row as 0. A count at or above SEND_ERROR_COUNT is returned unchanged. A positive count is
     * incremented and saved, and otherwise a new row is inserted with status 0. For example, with
     * a limit of 3 and a stored count of 2, the row is updated to 3 and 3 is returned.
     */
    public static int insert(long fid,byte[] body,String region,String queueName){
        Date date = new Date();
        int errorCount  = DB.query(DBRoute.basedata, EXIST_SQL, new Object[]{fid}, (ResultSet r)->{
            if(r.next()){
                return r.getInt("fcount");
            }
            return 0;
        });
        if(errorCount >= DLXConfig.SEND_ERROR_COUNT){
            return errorCount;
        }
        if(errorCount > 0){
            DB.execute(DBRoute.basedata,UPDATE_COUNT_SQL,new Object[]{date,++errorCount,fid});
        }else{
            DB.execute(DBRoute.basedata,INSERT_SQL,new Object[]{fid,0,date,date,body,region,queueName});
        }
        return errorCount;
    }
    /**
     * Inserts a new row with status 0 without checking whether the id already exists, and returns
     * the boolean result of DB.execute.
     */
    public static boolean onlyInsert(long fid,byte[] body,String region,String queueName){
        Date date = new Date();
        return DB.execute(DBRoute.basedata,INSERT_SQL,new Object[]{fid,0,date,date,body,region,queueName});
    }
    /**
     * Sets the status and refreshes fupdatetime for one id.
     */
    public static boolean update(int status,long fid){
        Object[] param = new Object[]{status,new Date(),fid};
        return DB.execute(DBRoute.basedata,UPDATE_SQL,param);
    }
}
