/*
 * Broadcast receiver that starts LockscreenServiceStart_lockscreen when an intent carries the
 * extra Service equal to ServiceStart, ignoring case, and that service is not already running.
 * isMyServiceRunning scans the running services by class name.
 */
package com.zalvabex.anime_berserk.utils;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LockscreenServiceReceiver_lockscreen extends BroadcastReceiver {

    Context mContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Stored so isMyServiceRunning can reach the system service, so it must be set before that
        // check runs.
        mContext = context;
        if (intent.hasExtra("Service") && intent.getStringExtra("Service").equalsIgnoreCase("ServiceStart") && !isMyServiceRunning(LockscreenServiceStart_lockscreen.class)) {
            context.startService(new Intent(context, LockscreenServiceStart_lockscreen.class));
        }
    }

    //Check is Service is Running or not
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the system will report.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
