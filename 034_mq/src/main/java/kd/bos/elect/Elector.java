package kd.bos.elect;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.apache.curator.framework.recipes.leader.LeaderLatchListener;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.instance.Instance;
import kd.bos.zk.ZKFactory;

/**
 * A master election among the cluster's nodes on ZooKeeper (configUrl), at
 * {@code <root><cluster>/runtime/elect/<name>}: one node at a time is master; the listeners hear
 * when this node gains or loses it.
 */
public class Elector {
    private final String name;
    private final List<ElectorListener> listeners = new CopyOnWriteArrayList<>();
    private LeaderLatch latch;

    Elector(String name) {
        this.name = name;
    }

    public void registerListener(ElectorListener listener) {
        listeners.add(listener);
    }

    /**
     * This node holds the election (false before start).
     */
    public boolean isMaster() {
        LeaderLatch l = latch;
        return l != null && l.hasLeadership();
    }

    /**
     * The election's current master (its instance id, the latch participant's id).
     */
    public ElectMember getMaster() {
        try {
            return new ElectMember(latch.getLeader().getId());
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.zookeepConfiguration, "can't read master of elector " + name);
        }
    }

    public synchronized void start() {
        if (latch != null) {
            return;
        }
        String url = System.getProperty("configUrl");
        String path = ZKFactory.getZkRootPath(url) + Instance.getClusterName() + "/runtime/elect/" + name;
        latch = new LeaderLatch(ZKFactory.getZKClient(url), path, Instance.getInstanceId());
        latch.addListener(new LeaderLatchListener() {
            @Override
            public void isLeader() {
                listeners.forEach(ElectorListener::notifyMaster);
            }

            @Override
            public void notLeader() {
                listeners.forEach(ElectorListener::notifyLostMaster);
            }
        });
        try {
            latch.start();
        } catch (Exception e) {
            throw new KDException(e, BosErrorCode.zookeepConfiguration, "can't start elector " + name);
        }
    }
}
