package kd.bos.elect;

/**
 * Stand-in for the election service's node: its host as "ip:port".
 */
public class Node {

    private final String host;

    public Node(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }
}
