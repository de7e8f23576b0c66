/*
 * Exercises the XC2DM proxy end to end against the running backend by sending the broadcasts that
 * other apps and the system would send, then watching what the app broadcasts back. Sent returns
 * how many broadcasts have gone out so far. A test takes that count before acting and passes it to
 * Await, which polls the recorded list from that index for up to a minute, so only broadcasts
 * caused by the action count. Push, Return and Registration build the request intents, Result and
 * Received build the matchers, and Alarm and AlarmIn read scheduled alarms to check retry timing.
 * setUp calls AndroidHost.UseServer and tearDown calls AndroidHost.Reset.
 */
package com.melrolia.C2DMProxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.melrolia.C2DMProxy.XMPP.XMPPConnectionExtend;
import com.melrolia.C2DMProxy.XMPP.XMPPService;
import com.melrolia.C2DMProxy.c2dm.C2DMBaseReceiver;

import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The XC2DM path against stubs/run: registration, pushes and their failures. */
@RunWith(RobolectricTestRunner.class)
public class XMPPPushTest
{
	@Before
	public void setUp()
	{
		AndroidHost.UseServer();
	}

	@After
	public void tearDown()
	{
		AndroidHost.Reset();
	}

	/** Waits for a broadcast, sent from index iFrom on, that matches. */
	public static Intent Await(int iFrom, Predicate<Intent> objMatch)
	{
		// A one-element array is used because the lambda may only capture effectively final locals
		// yet must hand the match back out.
		Intent[] objFound = new Intent[1];
		AndroidHost.WaitFor(() -> {
			List<Intent> lsSent = shadowOf(AndroidHost.App()).getBroadcastIntents();
			// Rescans from iFrom on every poll, so a match that arrived between polls is still
			// found; the first match in send order wins.
			for (int i = iFrom; i < lsSent.size(); i++)
			{
				if (objMatch.test(lsSent.get(i)))
				{
					objFound[0] = lsSent.get(i);
					return true;
				}
			}
			return false;
		}, 60000);
		// WaitFor's return value is ignored here, so a timeout shows up as a null match and fails
		// at this assertion.
		assertNotNull("no such broadcast", objFound[0]);
		return objFound[0];
	}

	public static int Sent()
	{
		return shadowOf(AndroidHost.App()).getBroadcastIntents().size();
	}

	static Predicate<Intent> Result(String strAction, ResultCode objCode)
	{
		// RESULT_CODE is compared with the enum's string form: Result("X", ResultCode.PUSH_FAIL)
		// matches only intents whose action is X and whose extra is "PUSH_FAIL".
		return intent -> strAction.equals(intent.getAction()) && objCode.toString().equals(intent.getStringExtra("RESULT_CODE"));
	}

	/** Boots a device with no account and waits until the test registrar is registered. */
	public static Intent Booted()
	{
		// Taken before the boot broadcast, so an earlier registration cannot satisfy the wait.
		int iFrom = Sent();
		AndroidHost.Broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		return Await(iFrom, Result(DeviceRegistrar.ACTION_REGISTRATION, ResultCode.REGISTER_SUCCESS));
	}

	@Test
	public void bootWithNoAccountRegistersThroughTheDevicesOwnXMPPAccount()
	{
		Intent objResult = Booted();
		// Only the ending of the endpoint URL in the registration reply is checked.
		assertTrue(objResult.getStringExtra("URL").endsWith("ServerPush.asmx"));
		assertTrue(Prefs.get(AndroidHost.App()).getString(Prefs.XMPP_ACCOUNT, "").endsWith("@localhost"));
		String strRegID = Prefs.get(AndroidHost.App()).getString(Prefs.REG_ID, "");
		// The preference copy of the registration ID must equal the C2DM one.
		assertEquals(com.melrolia.C2DMProxy.c2dm.C2DMessaging.getRegistrationId(AndroidHost.App()), strRegID);
		assertTrue(strRegID.contains("@localhost"));
	}

	/** Sends SEND as another app does: the pusher's account and the conditions given. */
	static Intent Push(String strAction, String strPassword, String strDeviceID, String strMessage)
	{
		return Push(strAction, "pusher1", strPassword, strDeviceID, strMessage);
	}

	static Intent Push(String strAction, String strUser, String strPassword, String strDeviceID, String strMessage)
	{
		Intent intent = new Intent(ProxyReceiver.ACTION_PREFIX + "." + strAction);
		// SENDER identifies the caller; request code 0 with an empty intent makes every call here
		// yield the same PendingIntent.
		intent.putExtra("SENDER", PendingIntent.getBroadcast(AndroidHost.App(), 0, new Intent(), 0));
		intent.putExtra("PUSH_ID", "Test");
		Bundle objCondition = new Bundle();
		// The DeviceID condition chooses the receivers: the host's client ID reaches this device,
		// while any other value, such as NOBODY, reaches none.
		objCondition.putString("DeviceID", strDeviceID);
		intent.putExtra("PUSH_CONDITION", objCondition);
		intent.putExtra("PUSH_USER", strUser);
		intent.putExtra("PUSH_PASSWORD", strPassword);
		intent.putExtra("PUSH_CMD", "Message");
		Bundle objMessage = new Bundle();
		objMessage.putString("Message", strMessage);
		intent.putExtra("PUSH_MESSAGE", objMessage);
		int iFrom = Sent();
		AndroidHost.Broadcast(intent);
		// The CLIENT broadcast is the proxy's answer and carries RESULT_CODE, CLIENT_COUNT and
		// SESSION_ID.
		return Await(iFrom, objIntent -> "com.melrolia.C2DMProxy.intent.CLIENT".equals(objIntent.getAction()));
	}

	static final String RECEIVED = "com.melrolia.C2DMProxy.intent.Test.Message";

	static Predicate<Intent> Received(String strMessage)
	{
		return intent -> RECEIVED.equals(intent.getAction()) && strMessage.equals(intent.getStringExtra("Message"));
	}

	@Test
	public void requestsWithoutSenderAreRefusedAndTheProxyGoesOn()
	{
		// None of these requests carries SENDER; the valid push afterwards must still succeed,
		// showing the refused requests left the proxy working.
		for (String strAction : new String[] {"REGISTER", "SEND", "RETURN", "CREATE_ACCOUNT"})
		{
			AndroidHost.Broadcast(new Intent(ProxyReceiver.ACTION_PREFIX + "." + strAction).putExtra("PUSH_ID", "Test").putExtra("RETURN_ID", "1"));
		}
		assertEquals(ResultCode.PUSH_SUCCESS.toString(), Push("SEND", "pusher1", AndroidHost.ClientID(), "answered").getStringExtra("RESULT_CODE"));
	}

	@Test
	public void sendReachesTheRegisteredAppOnlyWhereTheConditionsMatch()
	{
		Booted();
		int iFrom = Sent();
		Intent objResult = Push("SEND", "pusher1", AndroidHost.ClientID(), "hello");
		assertEquals(ResultCode.PUSH_SUCCESS.toString(), objResult.getStringExtra("RESULT_CODE"));
		assertEquals("1", objResult.getStringExtra("CLIENT_COUNT"));
		// The session comes back as an ASP.NET cookie string, the same form SettingActivityTest
		// expects.
		assertTrue(objResult.getStringExtra("SESSION_ID").startsWith("ASP.NET_SessionId="));
		Await(iFrom, Received("hello"));

		assertEquals("0", Push("SEND", "pusher1", "NOBODY", "lost").getStringExtra("CLIENT_COUNT"));
		assertEquals(ResultCode.PUSH_FAIL.toString(), Push("SEND", "wrong", AndroidHost.ClientID(), "refused").getStringExtra("RESULT_CODE"));
		// The app's own account may listen but not push.
		String strListener = com.melrolia.C2DMProxy.WebService.ServerProperty.GetUserID();
		// The app's own credentials must be refused when used to push.
		assertEquals(ResultCode.PUSH_FAIL.toString(), Push("SEND", strListener, com.melrolia.C2DMProxy.WebService.ServerProperty.GetPassword(), AndroidHost.ClientID(), "no right").getStringExtra("RESULT_CODE"));
	}

	@Test
	public void punchingSendsThisDevicesAddressAndRegistrationID()
	{
		Booted();
		int iFrom = Sent();
		assertEquals(ResultCode.PUNCHING_SUCCESS.toString(), Push("PUNCHING", "pusher1", AndroidHost.ClientID(), "").getStringExtra("RESULT_CODE"));
		Intent objPunch = Await(iFrom, intent -> "com.melrolia.C2DMProxy.intent.Test.HolePunching".equals(intent.getAction()));
		// The value must be a host, a colon and digits: "host:1234" matches, while a value without
		// a port does not.
		assertTrue(objPunch.getStringExtra("IP:PORT").matches(".+:\\d+"));
		assertEquals(Prefs.get(AndroidHost.App()).getString(Prefs.REG_ID, ""), objPunch.getStringExtra("REG_ID"));
	}

	static Intent Return(String strReturnID)
	{
		Intent intent = new Intent(ProxyReceiver.ACTION_RETURN);
		// Every return sent here sets RUN_ONCE to true.
		intent.putExtra("SENDER", PendingIntent.getBroadcast(AndroidHost.App(), 0, new Intent(), 0));
		intent.putExtra("RETURN_ID", strReturnID);
		intent.putExtra("RETURN_VALUE", "done");
		intent.putExtra("RUN_ONCE", true);
		int iFrom = Sent();
		AndroidHost.Broadcast(intent);
		return Await(iFrom, objIntent -> "com.melrolia.C2DMProxy.intent.RETURN_RESULT".equals(objIntent.getAction()));
	}

	@Test
	public void returnIsAcceptedForAReturnIDTheBackendKnows()
	{
		Booted();
		int iFrom = Sent();
		Push("SEND", "pusher1", AndroidHost.ClientID(), "answer me");
		// The RETURN_ID is taken from the message the registered app received, so it is one the
		// backend issued.
		String strReturnID = Await(iFrom, Received("answer me")).getStringExtra("RETURN_ID");
		assertEquals(ResultCode.SEND_RETURN_SUCCESS.toString(), Return(strReturnID).getStringExtra("RESULT_CODE"));
		// An ID the backend never issued must fail.
		assertEquals(ResultCode.SEND_RETURN_FAIL.toString(), Return("no-such-id").getStringExtra("RESULT_CODE"));
	}

	@Test
	public void unregisterStopsTheAppsPushes()
	{
		Booted();
		int iFrom = Sent();
		// Unregisters through the test registrar directly; AndroidHost.Run is called before
		// waiting for the result.
		com.melrolia.C2DMProxy.Test.TestRegistrar.UnRegister(AndroidHost.App());
		AndroidHost.Run();
		Await(iFrom, Result(DeviceRegistrar.ACTION_REGISTRATION, ResultCode.UNREGISTER_SUCCESS));
		// After unregistering, the same push must reach no client.
		assertEquals("0", Push("SEND", "pusher1", AndroidHost.ClientID(), "gone").getStringExtra("CLIENT_COUNT"));
	}

	@Test
	public void registerWaitsInTheQueueWhileTheBackendIsDown()
	{
		Booted();
		String strLive = com.melrolia.C2DMProxy.WebService.ServerProperty.GetEnrtyServerURL(AndroidHost.App(), false);
		// The live URL is saved for restoring later; the broken one makes the register fail so
		// that it gets queued.
		com.melrolia.C2DMProxy.WebService.ServerProperty.SetEnrtyServerURL(AndroidHost.App(), "http://localhost:9/c2dm/Login.asmx", false);
		int iFrom = Sent();
		com.melrolia.C2DMProxy.Test.TestRegistrar.Register(AndroidHost.App());
		// The first queue check is 30000 ms away, while the stored backoff already holds the next
		// step, 60000 ms, doubled.
		assertTrue(AndroidHost.WaitFor(() -> AlarmIn(ProxyReceiver.ACTION_CHECK_QUEUE) == 30000, 30000));
		assertEquals(60000, Prefs.get(AndroidHost.App()).getLong(Prefs.REG_QUEUE_BACKOFF, 0));

		com.melrolia.C2DMProxy.WebService.ServerProperty.SetEnrtyServerURL(AndroidHost.App(), strLive, false);
		// With the URL restored, advancing 30000 ms reaches the queue check, which replays the
		// waiting register.
		AndroidHost.AdvanceBy(30000);
		Await(iFrom, Result(DeviceRegistrar.ACTION_REGISTRATION, ResultCode.REGISTER_SUCCESS));
	}

	@Test
	public void anUnregisterQueuedAgainKeepsItsAppsPackage()
	{
		Booted();
		com.melrolia.C2DMProxy.WebService.ServerProperty.SetEnrtyServerURL(AndroidHost.App(), "http://localhost:9/c2dm/Login.asmx", false);
		// Request code 1 keeps this PendingIntent apart from the code-0 one that Push uses, so its
		// creator package can be set on its own.
		PendingIntent objSender = PendingIntent.getBroadcast(AndroidHost.App(), 1, new Intent(), 0);
		shadowOf(objSender).setCreatorPackage("com.example.client");
		AndroidHost.Broadcast(new Intent(ProxyReceiver.ACTION_UNREGISTER).putExtra("SENDER", objSender).putExtra("PUSH_ID", "Test"));
		assertTrue(AndroidHost.WaitFor(() -> AlarmIn(ProxyReceiver.ACTION_CHECK_QUEUE) == 30000, 30000));
		// The check replays it while the backend is still down, so it is queued again.
		AndroidHost.AdvanceBy(30000);
		// A second failure re-queues the request with the delay doubled to 60000 ms.
		assertTrue(AndroidHost.WaitFor(() -> AlarmIn(ProxyReceiver.ACTION_CHECK_QUEUE) == 60000, 30000));
		// Reads the proxy's database directly: the re-queued row for PushID Test must still name
		// the original sender's package.
		android.database.sqlite.SQLiteDatabase objDB = android.database.sqlite.SQLiteDatabase.openDatabase(AndroidHost.App().getDatabasePath("Common.db").getPath(), null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY);
		android.database.Cursor objRow = objDB.rawQuery("SELECT Package FROM RegUnits WHERE PushID = ?", new String[] {"Test"});
		assertTrue(objRow.moveToFirst());
		assertEquals("com.example.client", objRow.getString(0));
		objRow.close();
		objDB.close();
	}

	@Test
	public void tempLoginAndLogoutSwitchTheTemporaryAccount()
	{
		// A fresh user name for each run; the account is created before the login.
		String strUser = "t" + java.util.UUID.randomUUID().toString().substring(0, 8);
		ProxyAccountRequestsTest.Created(strUser);
		Intent intent = new Intent(ProxyReceiver.ACTION_TEMP_LOGIN);
		// The temporary login takes a full ID at localhost.
		intent.putExtra("USER_ID", strUser + "@localhost");
		intent.putExtra("USER_PASSWORD", "secret1");
		int iFrom = Sent();
		AndroidHost.Broadcast(intent);
		Await(iFrom, Result(DeviceRegistrar.ACTION_REGISTRATION, ResultCode.REGISTER_SUCCESS));
		assertTrue(Prefs.get(AndroidHost.App()).getString(Prefs.REG_ID, "").startsWith(strUser + "@localhost"));

		iFrom = Sent();
		AndroidHost.Broadcast(new Intent(ProxyReceiver.ACTION_TEMP_LOGOUT));
		Await(iFrom, Result(DeviceRegistrar.ACTION_REGISTRATION, ResultCode.UNREGISTER_SUCCESS));
		// Logging out must remove the stored XMPP account and empty the registration ID.
		assertFalse(Prefs.get(AndroidHost.App()).contains(Prefs.XMPP_ACCOUNT));
		assertEquals("", com.melrolia.C2DMProxy.c2dm.C2DMessaging.getRegistrationId(AndroidHost.App()));
	}

	static void Registration(String strExtra, String strValue)
	{
		// Sent to the app's own package as if the C2DM service were answering.
		Intent intent = new Intent(C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT).setPackage(AndroidHost.App().getPackageName());
		AndroidHost.Broadcast(intent.putExtra(strExtra, strValue));
	}

	static ShadowAlarmManager Alarms()
	{
		return shadowOf((AlarmManager) AndroidHost.App().getSystemService(Context.ALARM_SERVICE));
	}

	/** The alarm that broadcasts strAction, or null. */
	static ShadowAlarmManager.ScheduledAlarm Alarm(String strAction)
	{
		for (ShadowAlarmManager.ScheduledAlarm objAlarm : Alarms().getScheduledAlarms())
		{
			// Matches on the action saved in the alarm's PendingIntent, and the first alarm found
			// wins.
			if (strAction.equals(shadowOf(objAlarm.operation).getSavedIntent().getAction()))
			{
				return objAlarm;
			}
		}
		return null;
	}

	/** How long until the elapsed-time alarm that broadcasts strAction, or -1 without one. */
	static long AlarmIn(String strAction)
	{
		ShadowAlarmManager.ScheduledAlarm objAlarm = Alarm(strAction);
		// Only meaningful for elapsed-time alarms: a trigger at elapsed 130000 with the clock at
		// 100000 gives 30000. RTC alarms need the wall clock instead, as the lifetime test uses.
		return objAlarm == null ? -1 : objAlarm.triggerAtTime - SystemClock.elapsedRealtime();
	}

	@Test
	public void registrationErrorsRetryWithBackoffAndUnregisteredClearsTheID()
	{
		Booted();
		// A SERVICE_NOT_AVAILABLE error clears the ID and schedules the retry 30000 ms out; a
		// second error before any success doubles the delay to 60000 ms.
		Registration(C2DMBaseReceiver.EXTRA_ERROR, C2DMBaseReceiver.ERR_SERVICE_NOT_AVAILABLE);
		assertEquals(30000, AlarmIn(C2DMBaseReceiver.C2DM_RETRY));
		assertEquals("", com.melrolia.C2DMProxy.c2dm.C2DMessaging.getRegistrationId(AndroidHost.App()));
		Registration(C2DMBaseReceiver.EXTRA_ERROR, C2DMBaseReceiver.ERR_SERVICE_NOT_AVAILABLE);
		assertEquals(60000, AlarmIn(C2DMBaseReceiver.C2DM_RETRY));

		// The retry alarm and an overdue registration both register again; success resets the backoff.
		for (String strAction : new String[] {C2DMBaseReceiver.C2DM_RETRY, C2DMBaseReceiver.REG_OVER_DUE})
		{
			int iFrom = Sent();
			AndroidHost.Broadcast(new Intent(strAction).setPackage(AndroidHost.App().getPackageName()));
			Await(iFrom, Result(DeviceRegistrar.ACTION_REGISTRATION, ResultCode.REGISTER_SUCCESS));
			assertTrue(com.melrolia.C2DMProxy.c2dm.C2DMessaging.getRegistrationId(AndroidHost.App()).startsWith(AndroidHost.DEVICE_ID));
			assertEquals(-1, AlarmIn(C2DMBaseReceiver.C2DM_RETRY));
			Registration(C2DMBaseReceiver.EXTRA_ERROR, C2DMBaseReceiver.ERR_SERVICE_NOT_AVAILABLE);
			assertEquals(30000, AlarmIn(C2DMBaseReceiver.C2DM_RETRY));
		}

		int iFrom = Sent();
		// An unregistered callback naming this package must end in UNREGISTER_SUCCESS and an empty
		// ID.
		Registration(C2DMBaseReceiver.EXTRA_UNREGISTERED, AndroidHost.App().getPackageName());
		Await(iFrom, Result(DeviceRegistrar.ACTION_REGISTRATION, ResultCode.UNREGISTER_SUCCESS));
		assertEquals("", com.melrolia.C2DMProxy.c2dm.C2DMessaging.getRegistrationId(AndroidHost.App()));
	}

	@Test
	public void accountGoneUnregistersThenRegistersAgainByAutoLogin()
	{
		Booted();
		int iFrom = Sent();
		AndroidHost.Broadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
		int iUnregistered = Sent();
		// Both awaits scan from iFrom, so the order of unregister and register is not checked;
		// afterwards the account must be the device's own again.
		Await(iFrom, Result(DeviceRegistrar.ACTION_REGISTRATION, ResultCode.UNREGISTER_SUCCESS));
		Await(iFrom, Result(DeviceRegistrar.ACTION_REGISTRATION, ResultCode.REGISTER_SUCCESS));
		assertTrue(Prefs.get(AndroidHost.App()).getString(Prefs.XMPP_ACCOUNT, "").startsWith(AndroidHost.DEVICE_ID));
	}

	@Test
	public void aDroppedConnectionComesBackAndPushesArriveAgain() throws Exception
	{
		Booted();
		// Reaches into Smack's private socket field and closes it under the connection, producing
		// a drop the library did not initiate.
		java.lang.reflect.Field objSocket = org.jivesoftware.smack.XMPPConnection.class.getDeclaredField("socket");
		objSocket.setAccessible(true);
		((java.net.Socket) objSocket.get(XMPPConnectionExtend.GetInstance())).close();
		// Waits up to 30 s for the service to notice the loss, then up to 60 s for it to
		// reconnect.
		assertTrue(AndroidHost.WaitFor(() -> !XMPPService.IsConnected(), 30000));
		assertTrue(AndroidHost.WaitFor(XMPPService::IsConnected, 60000));

		int iFrom = Sent();
		assertEquals("1", Push("SEND", "pusher1", AndroidHost.ClientID(), "again").getStringExtra("CLIENT_COUNT"));
		Await(iFrom, Received("again"));
	}

	/**
	 * One day in milliseconds, 86,400,000.
	 */
	static final long DAY = 24 * 60 * 60 * 1000L;

	@Test
	public void theRegistrationsLifetimeFromTheServerSetsTheOverdueAlarmThatRegistersAgain()
	{
		Booted();
		// The lifetime in days stored from the server must be positive.
		int iDays = Prefs.get(AndroidHost.App()).getInt(Prefs.REG_DUE_DURATION, 0);
		assertTrue(iDays > 0);
		ShadowAlarmManager.ScheduledAlarm objAlarm = Alarm(C2DMBaseReceiver.REG_OVER_DUE);
		assertEquals(AlarmManager.RTC, objAlarm.type);
		// RTC uses wall-clock time, so the gap is measured from currentTimeMillis: with 7 days
		// stored it is about 604,800,000 ms, give or take a minute.
		assertEquals(iDays * DAY, objAlarm.triggerAtTime - System.currentTimeMillis(), 60000);
		// The trigger time is also stored in preferences, which is the value the time-change test
		// edits.
		assertEquals(objAlarm.triggerAtTime, Prefs.get(AndroidHost.App()).getLong(Prefs.REG_DUR_ALARM, 0));

		int iFrom = Sent();
		// fireAlarm delivers the alarm's broadcast, and AndroidHost.Run is called before waiting
		// for the registration.
		Alarms().fireAlarm(objAlarm);
		AndroidHost.Run();
		Await(iFrom, Result(DeviceRegistrar.ACTION_REGISTRATION, ResultCode.REGISTER_SUCCESS));
	}

	@Test
	public void aTimeChangeRegistersAgainOnlyWhenTheDueDateLiesBeyondTheLifetime()
	{
		Booted();
		int iFrom = Sent();
		// The clock unchanged: the due date lies within the lifetime.
		AndroidHost.Broadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		// The clock set back a day: the due date now lies a day beyond it.
		long lDue = Prefs.get(AndroidHost.App()).getLong(Prefs.REG_DUR_ALARM, 0);
		// Moving the stored due date a day later has the same effect on the check as setting the
		// clock back a day.
		Prefs.get(AndroidHost.App()).edit().putLong(Prefs.REG_DUR_ALARM, lDue + DAY).commit();
		AndroidHost.Broadcast(new Intent(Intent.ACTION_TIME_CHANGED));
		Await(iFrom, Result(DeviceRegistrar.ACTION_REGISTRATION, ResultCode.REGISTER_SUCCESS));
		List<Intent> lsSent = shadowOf(AndroidHost.App()).getBroadcastIntents();
		// Exactly one registration callback since iFrom shows that the time-zone change registered
		// nothing and the time change registered once.
		assertEquals(1, lsSent.subList(iFrom, lsSent.size()).stream().filter(intent -> C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT.equals(intent.getAction())).count());
	}
}
