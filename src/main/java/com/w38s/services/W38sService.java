package com.w38s.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started when the config enables "custom_contact_list"; not restarted after being killed.
 */
public class W38sService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
