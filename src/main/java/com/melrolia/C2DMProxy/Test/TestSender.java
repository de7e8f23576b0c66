/*
 * Test client for the proxy's send side. Each request carries the target device ID as its
 * condition, a session id and the pusher account. Replies come back through the SENDER
 * PendingIntent to onReceive, which stores a returned session id for the next request and reports
 * to both SettingActivity and DemoActivity. Pushes for the Test push ID arrive with actions made
 * of the prefix plus a command name.
 */
package com.melrolia.C2DMProxy.Test;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Test client of the proxy for pushing. SendMessage and HolePunching broadcast the proxy's SEND
 * and PUNCHING actions with the pusher account, aimed at the device whose ID is given; as a
 * receiver it gets their results (through the SENDER PendingIntent) and the pushes of
 * TestRegistrar.PUSH_ID that reach this device.
 */
public class TestSender extends BroadcastReceiver
{
	private static final String PUSH_USER = "pusher1";
	private static final String PUSH_PASSWORD = "pusher1";
	private static final String PUSH_CMD = "Message";
	/**
	 * Evaluates to "com.melrolia.C2DMProxy.intent.Test.", so a Message push arrives as that prefix
	 * followed by "Message".
	 */
	private static final String ACTION_PUSH_PREFIX = "com.melrolia.C2DMProxy.intent." + TestRegistrar.PUSH_ID + ".";

	public static void SendMessage(Context context, String strSessionID, String strClientID)
	{
		// Uses a fixed text when the caller gives none.
		SendMessage(context, strSessionID, strClientID, "Test message");
	}

	public static void SendMessage(Context context, String strSessionID, String strClientID, String strMessage)
	{
		Intent intent = GetIntent(context, "com.melrolia.C2DMProxy.intent.SEND", strSessionID, strClientID);
		intent.putExtra("PUSH_CMD", PUSH_CMD);
		Bundle objMessage = new Bundle();
		// The text travels under the key "Message", the same key onReceive reads from a received
		// push.
		objMessage.putString("Message", strMessage);
		intent.putExtra("PUSH_MESSAGE", objMessage);
		context.sendBroadcast(intent);
	}

	/**
	 * Asks the proxy to send this device's public IP:PORT and registration ID to the given device,
	 * which then punches a hole back (see onReceive).
	 */
	public static void HolePunching(Context context, String strSessionID, String strClientID)
	{
		context.sendBroadcast(GetIntent(context, "com.melrolia.C2DMProxy.intent.PUNCHING", strSessionID, strClientID));
	}

	private static Intent GetIntent(Context context, String strAction, String strSessionID, String strClientID)
	{
		Intent intent = new Intent(strAction);
		intent.setPackage(context.getPackageName());
		// The proxy fills in the action of its answer, so the base intent names only this class.
		intent.putExtra("SENDER", PendingIntent.getBroadcast(context, 0, new Intent(context, TestSender.class), 0));
		intent.putExtra("PUSH_ID", TestRegistrar.PUSH_ID);
		Bundle objCondition = new Bundle();
		objCondition.putString("DeviceID", strClientID);
		intent.putExtra("PUSH_CONDITION", objCondition);
		intent.putExtra("SESSION_ID", strSessionID);
		intent.putExtra("PUSH_USER", PUSH_USER);
		intent.putExtra("PUSH_PASSWORD", PUSH_PASSWORD);
		return intent;
	}

	/**
	 * Every result shows on both screens.
	 */
	private static void AddResult(String strMessage)
	{
		SettingActivity.AddResult(strMessage);
		DemoActivity.AddResult(strMessage);
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String strAction = intent.getAction();
		if (strAction.equals(ACTION_PUSH_PREFIX + PUSH_CMD))
		{
			AddResult("[Receive]: " + intent.getStringExtra("Message"));
		}
		else if (strAction.equals(ACTION_PUSH_PREFIX + "HolePunching"))
		{
			// The sender's public address and registration ID: listen here, tell the sender where,
			// and connect to it.
			String strAddress = intent.getStringExtra("IP:PORT");
			// The host is the first part and the port is the last: "host:5000" gives "host" and
			// "5000", and a value without a colon yields the same string for both.
			String[] aryAddress = strAddress.split(":");
			String strLocal = PunchingSocket.StartServer();
			// The string from StartServer goes to TriggerClient together with the registration id
			// from the push; both outcomes are only reported, not acted on.
			boolean blTriggered = PunchingSocket.TriggerClient(intent.getStringExtra("REG_ID"), strLocal);
			boolean blConnected = PunchingSocket.ConnectTo(aryAddress[0], aryAddress[aryAddress.length - 1]);
			AddResult("[HolePunching]: " + strAddress + ", triggered: " + blTriggered + ", connected: " + blConnected);
		}
		else
		{
			// The result of SEND or PUNCHING; the session is kept for the next push.
			if (intent.hasExtra("SESSION_ID"))
			{
				SettingActivity.SetSessionID(context, intent.getStringExtra("SESSION_ID"));
			}
			AddResult("[Result]: " + intent.getStringExtra("RESULT_CODE") + ", clients: " + intent.getStringExtra("CLIENT_COUNT"));
		}
	}
}
