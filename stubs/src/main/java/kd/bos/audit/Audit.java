package kd.bos.audit;

/**
 * Stand-in for the audit log: records nothing.
 */
public class Audit {

    private Audit() {
    }

    public static void finallyAudit() {
    }
}
