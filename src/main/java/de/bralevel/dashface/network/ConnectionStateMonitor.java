/*
 * Follows network availability through ConnectivityManager callbacks and reports reachable or
 * unreachable to the root activity. enable() registers this callback and disable() unregisters it,
 * so disable() needs a prior enable(); Android rejects unregistering a callback that isn't
 * registered. A set of currently available networks lets a loss be reported only once no matching
 * network remains.
 */
package de.bralevel.dashface.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import de.bralevel.dashface.DashfaceApplication;

public class ConnectionStateMonitor extends ConnectivityManager.NetworkCallback {

    /**
     * A request with several transport types matches a network that has any one of them, and the
     * network must also have internet capability.
     */
    final NetworkRequest networkRequest;

    /**
     * Holds the networks reported available and not yet lost. Each add, remove, clear and isEmpty
     * locks on the set.
     */
    private final Set<Network> availableNetworks = Collections.synchronizedSet(new HashSet<Network>());

    public ConnectionStateMonitor() {
        networkRequest = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build();
    }

    public void enable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Cleared before registering, so networks left over from an earlier registration cannot
        // hold off a later loss report.
        availableNetworks.clear();
        connectivityManager.registerNetworkCallback(networkRequest, this);
    }

    public void disable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        connectivityManager.unregisterNetworkCallback(this);
    }

    @Override
    public void onAvailable(Network network) {
        // Reports reachable for every available network, even when another one was already up.
        availableNetworks.add(network);
        try {
            if (DashfaceApplication.getInstance() != null && DashfaceApplication.getInstance().getRootActivity() != null) {
                DashfaceApplication.getInstance().getRootActivity().reachabilityChanged(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUnavailable() {
        try {
            if (DashfaceApplication.getInstance() != null && DashfaceApplication.getInstance().getRootActivity() != null) {
                DashfaceApplication.getInstance().getRootActivity().reachabilityChanged(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLost(Network network) {
        availableNetworks.remove(network);
        // Example: with Wi-Fi and cellular both up, losing Wi-Fi leaves cellular in the set and
        // returns here with no report. Losing cellular afterwards empties the set and reports
        // false.
        if (!availableNetworks.isEmpty()) {
            return;
        }
        try {
            if (DashfaceApplication.getInstance() != null && DashfaceApplication.getInstance().getRootActivity() != null) {
                DashfaceApplication.getInstance().getRootActivity().reachabilityChanged(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
