/*
 * Forwards every C2DM broadcast to runIntentInService, which holds a wake lock and hands the
 * intent to the service that handles it.
 */
package com.google.android.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Every broadcast goes to the service, which takes the wake lock first.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		C2DMBaseReceiver.runIntentInService(context, intent);
	}
}
