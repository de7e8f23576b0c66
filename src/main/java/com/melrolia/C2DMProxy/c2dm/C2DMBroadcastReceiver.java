/*
 * Passes each received broadcast unchanged to C2DMBaseReceiver.runIntentInService, which takes the
 * wake lock and starts C2DMReceiver.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class C2DMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {

		// To keep things in one place.
		C2DMBaseReceiver.runIntentInService(context, intent);

	}
}
