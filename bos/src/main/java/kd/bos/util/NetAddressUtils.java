/*
 * Gives this host's IP address as text, or the loopback address when the local host name cannot be
 * resolved.
 */
package kd.bos.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class NetAddressUtils {

    private NetAddressUtils() {
    }

    public static String getLocalIpAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException e) {
            return InetAddress.getLoopbackAddress().getHostAddress();
        }
    }
}
