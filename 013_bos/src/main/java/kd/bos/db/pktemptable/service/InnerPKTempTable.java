/*
 * Contract for a primary-key temp table: its name, request context, route and type, versioned
 * insert and clear, validity checks, and close paths that either hand it back for reuse or drop it
 * asynchronously.
 */
package kd.bos.db.pktemptable.service;

import java.util.Collection;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.PKTempTableType;
import kd.bos.db.pktemptable.utils.OnlyUseFor;

@OnlyUseFor("inner")
public interface InnerPKTempTable extends AutoCloseable {
    
    String getName();
    
    RequestContextInfo getContext();
    
    DBRoute getRoute();
    
    PKTempTableType getType();
    
    void clear(int excludeVersion);
    
    @Override
    void close();
    
    int getVersion();
    
    boolean valid();
    
    void onUsing();
    
    default String getPKFieldName() {
        return "FID";
    }

    default String getVersionFieldName() {
        return "FVERSION";
    }
    
    void asyncDrop();
    
    void reuseImmediate();

    void insert(Collection<?> pks, int version);

    void close(int version);
}
