/*
 * Static callbacks that turn push-registration events and incoming push messages into actions.
 * Registration and unregistration are passed to DeviceRegistrar for the server, and errors are
 * reported through DeviceRegistrar.SendResult. Messages carrying both SP_PUSH_ID and SP_CMD_ID are
 * rebroadcast as intents whose action is built from those two IDs.
 */
package com.melrolia.C2DMProxy;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.melrolia.C2DMProxy_Infocus.Manifest;

import java.util.Iterator;
import java.util.Set;

public class C2DMReceiverBase{
    private static final String TAG = "C2DMProxy";
	public static void onRegistrered(
			Context context,
			String registrationId
			) {
		DeviceRegistrar.GetInstance(context)
		.registerWithServer(registrationId);
	}
	
	public static void onUnregistered(Context context) {
		final SharedPreferences prefs = Prefs.get(context);
        // The stored ID may be null if none was ever saved under Prefs.REG_ID; it is passed on
        // unchanged.
        String deviceRegistrationID = prefs.getString(Prefs.REG_ID, null);
        DeviceRegistrar.GetInstance(context).unregisterWithServer(deviceRegistrationID);
	}
	
	public static void onError(Context context, String errorId) {
		Log.d(TAG, "onError - errorId: " + errorId);
        DeviceRegistrar.GetInstance(context).SendResult(errorId);
	}
	
	public static void onMessage(Context context, Intent intent) {
		Log.d(TAG, "onMessage");
        Bundle extras = intent.getExtras();
        // A message without extras is silently ignored; one with extras but missing either ID is
        // only logged.
        if (extras != null) {
            if(extras.containsKey("SP_PUSH_ID") && extras.containsKey("SP_CMD_ID")){
                String strPushID = extras.getString("SP_PUSH_ID");
                String strCommandID = extras.getString("SP_CMD_ID");
                Log.i(TAG, "strPushID: " + strPushID + ", strCommandID: " + strCommandID);
                
                // Example: SP_PUSH_ID "a" and SP_CMD_ID "b" give action
                // com.melrolia.C2DMProxy.intent.a.b, so each receiving app listens on its own
                // action.
                Intent objSendIntent = new Intent("com.melrolia.C2DMProxy.intent." + strPushID + "." + strCommandID);
                // Lets receivers in packages that are stopped, or have never been launched, still
                // get the broadcast.
                objSendIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                Set<String> objKeys = extras.keySet();
                Iterator<String> objCurrent = objKeys.iterator();
                while(objCurrent.hasNext()) {
                    String strKey = objCurrent.next();
                    // Every other SP_-prefixed extra is forwarded with the prefix cut off, so
                    // SP_title becomes title; values are read as strings, and keys without the
                    // prefix are dropped.
                    if(strKey.startsWith("SP_") && (!strKey.equals("SP_PUSH_ID")) && (!strKey.equals("SP_CMD_ID"))) {
                        String strFieldName = strKey.substring(3);
                        objSendIntent.putExtra(strFieldName, extras.getString(strKey));
                    }
                }
                
                // Only receivers holding the C2D_MESSAGE permission are delivered this broadcast.
                context.sendBroadcast(objSendIntent, Manifest.permission.C2D_MESSAGE);
            } else {
                Log.e(TAG, "!!No Push ID or Command ID!!");
            }
        }
	}
}
