/*
 * Service that no client can bind to, since onBind returns null; it exposes the DUMMY_AUTHORITY
 * constant.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class SyncService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static final String DUMMY_AUTHORITY = "com.melrolia.C2DMProxy.dummy";
}
