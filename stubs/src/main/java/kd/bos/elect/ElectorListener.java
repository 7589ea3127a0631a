package kd.bos.elect;

/**
 * Stand-in for the election service's listener: told when its elector becomes or stops being master.
 */
public interface ElectorListener {

    void notifyMaster();

    void notifyLostMaster();
}
