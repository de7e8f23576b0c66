// Stand-in for Google's C2DM service in the package com.google.android.gsf, which cannot be had: a
// small replacement written from this project's callers (com.google.android.c2dm.C2DMessaging and
// C2DMBaseReceiver). A plain class, not the app's code: AndroidHost hands it the intents that are
// started for that package.
package com.google.android.gsf;

import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.Map;
import java.util.UUID;

/**
 * Answers REGISTER and UNREGISTER with a REGISTRATION broadcast to the package that the "app"
 * PendingIntent names: its registration id (ACCOUNT_MISSING without a Google account on the
 * device), or "unregistered". Send delivers a message to a registration id as a RECEIVE broadcast.
 * The registrations are kept on the device.
 */
public final class C2DMService
{
	public static final String PACKAGE = "com.google.android.gsf";
	private static final String REGISTRATIONS = "com.google.android.gsf.c2dm";

	private C2DMService()
	{
	}

	/** Handles com.google.android.c2dm.intent.REGISTER or UNREGISTER, started as a service of this package. */
	public static void Handle(Context context, Intent intent)
	{
		String strPackage = ((PendingIntent) intent.getParcelableExtra("app")).getCreatorPackage();
		SharedPreferences objStore = context.getSharedPreferences(REGISTRATIONS, Context.MODE_PRIVATE);
		Intent objAnswer = new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(strPackage);
		if (intent.getAction().equals("com.google.android.c2dm.intent.UNREGISTER"))
		{
			objStore.edit().remove(strPackage).commit();
			objAnswer.putExtra("unregistered", strPackage);
		}
		else if (AccountManager.get(context).getAccountsByType("com.google").length == 0)
		{
			objAnswer.putExtra("error", "ACCOUNT_MISSING");
		}
		else
		{
			// The id is a random UUID kept in preferences and handed back again on a later
			// REGISTER from the same package, unlike Google's service, which gets the id from
			// Google's servers for the sender the request names; the sender extra is not read
			// here.
			String strRegID = objStore.getString(strPackage, UUID.randomUUID().toString());
			objStore.edit().putString(strPackage, strRegID).commit();
			objAnswer.putExtra("registration_id", strRegID);
		}
		context.sendBroadcast(objAnswer);
	}

	/** Sends the extras to the package registered with strRegID as a RECEIVE; an unknown id gets nothing. */
	public static void Send(Context context, String strRegID, Bundle objExtras)
	{
		for (Map.Entry<String, ?> objEntry : context.getSharedPreferences(REGISTRATIONS, Context.MODE_PRIVATE).getAll().entrySet())
		{
			if (objEntry.getValue().equals(strRegID))
			{
				context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(objEntry.getKey()).putExtras(objExtras));
			}
		}
	}
}
