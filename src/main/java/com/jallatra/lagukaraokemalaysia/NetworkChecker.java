package com.jallatra.lagukaraokemalaysia;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/** Tells whether the device has a network to download over, without a Context. */
final class NetworkChecker {

    private NetworkChecker() {
    }

    /** True when an interface other than loopback is up and has an address. */
    static boolean isAvailable() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp() && !ni.isLoopback() && ni.getInetAddresses().hasMoreElements()) return true;
            }
        } catch (SocketException e) {
            // no interface could be read
        }
        return false;
    }
}
