/*
 * The commons-pool factory behind a pool of one table kind on one route. Each create, drop and
 * check runs with the pool's RequestContextInfo set on the calling thread, and try-with-resources
 * restores the thread's context after. makeObject names and creates a table, then registers it;
 * destroyObject drops it, then unregisters it. validateObject reports whether the table still
 * exists, and activate and passivate do nothing.
 */
package kd.bos.db.temptable.pk.pool;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.PooledObjectFactory;
import org.apache.commons.pool2.impl.DefaultPooledObject;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.temptable.pk.PKTempTableUtil;
import kd.bos.db.temptable.pk.registry.PKTempTableRegistry;
import kd.bos.db.temptable.pk.table.PKTempTableType;

/**
 * Creates PK temp tables of one kind on one route (registered with the registry, so a crashed
 * node's tables can be found) and drops them; all as the tenant and account of the pool.
 */
public class PKTempTablePooledObjectFactory implements PooledObjectFactory<PKTempTablePooledObject> {
    private final RequestContextInfo rc;
    private final DBRoute route;
    private final PKTempTableType type;

    public PKTempTablePooledObjectFactory(RequestContextInfo rc, DBRoute route, PKTempTableType type) {
        this.rc = rc;
        this.route = route;
        this.type = type;
    }

    @Override
    public PooledObject<PKTempTablePooledObject> makeObject() throws Exception {
        try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
            String table = PKTempTableUtil.genPKTableName(type);
            PKTempTableUtil.createPKTable(route, type, table);
            PKTempTablePooledObject obj = new PKTempTablePooledObject(rc, route, table);
            // Registration comes after creation. If createPKTable throws, nothing is registered
            // and no object reaches the pool.
            PKTempTableRegistry.get().regist(obj);
            return new DefaultPooledObject<>(obj);
        }
    }

    @Override
    public void destroyObject(PooledObject<PKTempTablePooledObject> p) throws Exception {
        // Unwraps the pool's holder and uses the package-level overload, which also accepts a bare
        // object.
        destroyObject(p.getObject());
    }

    void destroyObject(PKTempTablePooledObject obj) throws Exception {
        try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
            PKTempTableUtil.dropPKTable(obj.getTable(), route);
            // Drop comes before unregister: if the drop throws, the registration stays, and the
            // cleaners that drop registered tables can still find it.
            PKTempTableRegistry.get().unRegist(obj);
        }
    }

    @Override
    public boolean validateObject(PooledObject<PKTempTablePooledObject> p) {
        try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
            return PKTempTableUtil.existsPKTable(p.getObject().getTable(), route);
        } catch (Exception e) {
            // Any error, including a failure to set up the context, counts as invalid. With
            // test-on-borrow, commons-pool then destroys the object instead of lending it.
            return false;
        }
    }

    @Override
    public void activateObject(PooledObject<PKTempTablePooledObject> p) {
    }

    @Override
    public void passivateObject(PooledObject<PKTempTablePooledObject> p) {
    }
}
