package com.zalvabex.anime_berserk.utils;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The lockscreen service that LockscreenServiceReceiver_lockscreen starts; it runs started, not
 * bound, and the system restarts it (the default START_STICKY).
 */
public class LockscreenServiceStart_lockscreen extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
