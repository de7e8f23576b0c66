/*
 * Concrete service started by runIntentInService. It fills in each C2DMBaseReceiver hook by
 * passing the same arguments to the matching static method of C2DMReceiverBase.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.content.Context;
import android.content.Intent;

import com.melrolia.C2DMProxy.C2DMReceiverBase;

public class C2DMReceiver extends C2DMBaseReceiver {
	
	@Override
	public void onRegistrered(Context context, String registration) {
		C2DMReceiverBase.onRegistrered(context, registration);
	}

	@Override
	public void onUnregistered(Context context) {
		C2DMReceiverBase.onUnregistered(context);
	}

	@Override
	public void onError(Context context, String errorId) {
		C2DMReceiverBase.onError(context, errorId);
	}

	@Override
	public void onMessage(Context context, Intent intent) {
		C2DMReceiverBase.onMessage(context, intent);
	}

}
