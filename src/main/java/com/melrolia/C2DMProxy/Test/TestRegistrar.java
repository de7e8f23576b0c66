/*
 * Drives the proxy's registration from the test screens and reports each answer to
 * SettingActivity. Register adds a condition holding this device's ID, so pushes addressed to that
 * ID match. A RETRY from the proxy makes it register again, and any other broadcast is shown as a
 * registration result with its RESULT_CODE.
 */
package com.melrolia.C2DMProxy.Test;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Test client of the proxy for registration. Register and UnRegister broadcast the proxy's
 * REGISTER and UNREGISTER actions; as a receiver it gets the REGISTRATION results (through the
 * SENDER PendingIntent, or broadcast) and the proxy's RETRY, which it answers by registering again.
 */
public class TestRegistrar extends BroadcastReceiver
{
	/** The push ID this test client listens to. */
	public static final String PUSH_ID = "Test";

	public static void Register(Context context)
	{
		Intent intent = GetIntent(context, "com.melrolia.C2DMProxy.intent.REGISTER");
		// The proxy sends a push to every listener whose conditions match, so TestSender
		// reaches this device by its ID.
		Bundle objCondition = new Bundle();
		objCondition.putString("DeviceID", GetClientID(context));
		intent.putExtra("PUSH_CONDITION", objCondition);
		context.sendBroadcast(intent);
	}

	public static void UnRegister(Context context)
	{
		context.sendBroadcast(GetIntent(context, "com.melrolia.C2DMProxy.intent.UNREGISTER"));
	}

	/**
	 * The ID shown by the test screens: ANDROID_ID upper-cased, or "" when there is none.
	 */
	private static String GetClientID(Context context)
	{
		String strClientID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return strClientID == null? "": strClientID.toUpperCase();
	}

	private static Intent GetIntent(Context context, String strAction)
	{
		Intent intent = new Intent(strAction);
		// Limits the broadcast to receivers in this app's package.
		intent.setPackage(context.getPackageName());
		// The proxy fills in the action of its answer, so the base intent names only this class.
		intent.putExtra("SENDER", PendingIntent.getBroadcast(context, 0, new Intent(context, TestRegistrar.class), 0));
		intent.putExtra("PUSH_ID", PUSH_ID);
		return intent;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Compared through the constant, so a null action falls to the result branch instead of
		// throwing.
		if ("com.melrolia.C2DMProxy.intent.RETRY".equals(intent.getAction()))
		{
			SettingActivity.AddResult("[Retry]");
			// Each RETRY sends a fresh REGISTER carrying the same device condition.
			Register(context);
		}
		else
		{
			SettingActivity.AddResult("[Registration]: " + intent.getStringExtra("RESULT_CODE"));
		}
	}
}
