package kd.bos.elect;

/**
 * Stand-in for the election service: electors that elect within this JVM.
 */
public class ElectFactory {

    private ElectFactory() {
    }

    public static Elector getElector(String cluster) {
        return new Elector(cluster);
    }
}
