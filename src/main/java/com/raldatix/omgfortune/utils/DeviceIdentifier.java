/*
 * Finds the device's first IPv4 address that is not loopback by walking every network interface,
 * and each interface's addresses, in the order the system lists them.
 */
package com.raldatix.omgfortune.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class DeviceIdentifier {

    /**
     * The first IPv4 address of the network interfaces that is not a loopback one, or null.
     */
    public static String getLocalIpAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // An IPv6 address is skipped even when it is listed first, and the first IPv4
                    // address found ends both loops.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
        }
        return null;
    }
}
