/*
 * Joins the election named after the group. start registers a listener that only logs gaining or
 * losing mastership and then starts the elector, and stop closes the elector. The elector is
 * obtained at construction, so each instance is bound to one group.
 */
package kd.bos.xcache.starter.elect;

import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.ElectorListener;
import kd.bos.xcache.starter.Constants;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 选举服务。
 *
 * 参与到对应的 XCache 集群选举中。
 */
public class ElectorService {

    private static final Logger log = LoggerFactory.getLogger(ElectorService.class);

    private final Elector elector;

    public ElectorService(String groupName) {
        this.elector = ElectFactory.getElector(String.format(Constants.ELECT_CLUSTER_NAME_FORMAT, groupName));
    }

    /**
     * 启动选举服务。
     */
    public void start() {
        // The listener is registered before elector.start(), so it is already in place when this
        // node begins taking part in the election.
        elector.registerListener(new ElectorListener() {
            @Override
            public void notifyMaster() {
                log.info("This XCache service node become master");
            }

            @Override
            public void notifyLostMaster() {
                log.info("This XCache service node lost master");
            }
        });
        elector.start();
    }

    /**
     * 停止选举服务。
     */
    public void stop() {
        elector.close();
    }

}
