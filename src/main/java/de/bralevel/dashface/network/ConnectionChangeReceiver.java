/*
 * On each broadcast, checks whether the device is connected and passes the result to the root
 * activity's reachabilityChanged().
 */
package de.bralevel.dashface.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.bralevel.dashface.DashfaceApplication;
import de.bralevel.dashface.helper.Connectivity;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive( final Context context, final Intent intent )
    {
        try {
            // Skipped when the application instance or its root activity is absent. Any exception
            // from the check or the callback is printed and dropped.
            if (DashfaceApplication.getInstance() != null && DashfaceApplication.getInstance().getRootActivity() != null) {
                DashfaceApplication.getInstance().getRootActivity().reachabilityChanged(Connectivity.isConnected(context));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
