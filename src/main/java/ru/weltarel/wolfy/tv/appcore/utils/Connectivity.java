package ru.weltarel.wolfy.tv.appcore.utils;

import android.content.Context;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.Collections;

/**
 * Network helpers: the device's own address and a reachability probe of a stream server.
 */
public final class Connectivity {

    private static final int PROBE_TIMEOUT_MILLIS = 5 * 1000;

    private Connectivity() {
    }

    /**
     * First non-loopback address of the device, IPv4 when asked for, else IPv6; an empty string
     * when there is none.
     */
    public static String getIPAddress(boolean useIPv4) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address.isLoopbackAddress()) {
                        continue;
                    }
                    if (useIPv4 && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                    if (!useIPv4 && address instanceof Inet6Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Logger.captureException(e, Logger.ErrorLevel.WARNING);
        }
        return "";
    }

    /**
     * Blocks while it asks the server of the URL for the stream's headers; true when the server
     * answers without an error status. Must not run on the main thread.
     */
    public static boolean isServerReachable(Context context, String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(PROBE_TIMEOUT_MILLIS);
            connection.setReadTimeout(PROBE_TIMEOUT_MILLIS);
            connection.setRequestMethod("HEAD");
            return connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST;
        } catch (IOException | RuntimeException e) {
            Logger.captureException(e, Logger.ErrorLevel.WARNING);
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
