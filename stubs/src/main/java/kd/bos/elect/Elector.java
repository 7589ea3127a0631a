package kd.bos.elect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.util.NetAddressUtils;
import kd.bos.util.WebPortUtil;

/**
 * Stand-in for the election service's elector, electing within this JVM: the first started elector
 * of a cluster is master; when it closes, the next started one takes over. Its node is this
 * instance's ip and web port.
 */
public class Elector {

    private static final Map<String, List<Elector>> members = new ConcurrentHashMap<>();

    private final String cluster;
    private final Node node;
    private final List<ElectorListener> listeners = new CopyOnWriteArrayList<>();

    Elector(String cluster) {
        this.cluster = cluster;
        this.node = new Node(NetAddressUtils.getLocalIpAddress() + ":" + WebPortUtil.getWebPort(WebPortUtil.getServerPort()));
    }

    public void registerListener(ElectorListener listener) {
        listeners.add(listener);
    }

    public void start() {
        boolean master;
        synchronized (members) {
            List<Elector> electors = members.computeIfAbsent(cluster, c -> new ArrayList<>());
            if (electors.contains(this)) {
                return;
            }
            electors.add(this);
            master = electors.get(0) == this;
        }
        if (master) {
            listeners.forEach(ElectorListener::notifyMaster);
        }
    }

    public void close() {
        Elector next = null;
        synchronized (members) {
            List<Elector> electors = members.getOrDefault(cluster, new ArrayList<>());
            int index = electors.indexOf(this);
            if (index < 0) {
                return;
            }
            electors.remove(index);
            if (index > 0) {
                return;
            }
            if (!electors.isEmpty()) {
                next = electors.get(0);
            }
        }
        listeners.forEach(ElectorListener::notifyLostMaster);
        if (next != null) {
            next.listeners.forEach(ElectorListener::notifyMaster);
        }
    }

    public Node getMaster() {
        synchronized (members) {
            List<Elector> electors = members.get(cluster);
            return electors == null || electors.isEmpty() ? null : electors.get(0).node;
        }
    }
}
