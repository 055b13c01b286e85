/*
 * Lists the interfaces once and stops at the first one that is both up and not loopback. A
 * SocketException while listing counts as no connection. Only interface state is checked, not
 * whether a server can be reached.
 */
package com.lanvirel.pigeonringtones.sounds;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

// Tells whether the device has a network to download over.
public class ConnectivityChecker {

    // True when a network interface other than loopback is up.
    static boolean isConnected() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback())
                    return true;
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
