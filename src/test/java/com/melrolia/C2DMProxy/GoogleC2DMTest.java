/*
 * Tests the proxy's Google C2DM mode, with stubs/gsf's C2DMService in place of Google's service.
 * Each test starts from UseServer and ends in Reset, so process state and running services don't
 * carry over. Every step records XMPPPushTest.Sent() before acting and hands that mark to Await
 * with the expected result intent. The tests also set system properties through
 * ShadowSystemProperties to steer which server, path, account and heartbeat the proxy picks.
 */
package com.melrolia.C2DMProxy;

import static com.melrolia.C2DMProxy.XMPPPushTest.Await;
import static com.melrolia.C2DMProxy.XMPPPushTest.Result;
import static com.melrolia.C2DMProxy.XMPPPushTest.Sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.gsf.C2DMService;
import com.melrolia.C2DMProxy.Test.TestRegistrar;
import com.melrolia.C2DMProxy.XMPP.XMPPConnectionExtend;
import com.melrolia.C2DMProxy.XMPP.XMPPServerProperty;
import com.melrolia.C2DMProxy_Infocus.R;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

/** Google's C2DM mode through stubs/gsf, the add-account screens, the debug boot and the settings that CDAHandler reads. */
@RunWith(RobolectricTestRunner.class)
public class GoogleC2DMTest
{
	/**
	 * com.google is the account type that Google mode needs; the name is only test data.
	 */
	private static final Account GOOGLE = new Account("someone@gmail.com", "com.google");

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

	/** The test registrar registers; waits for the answer with objCode. */
	private static Intent Registered(ResultCode objCode)
	{
		// Recorded before registering, so the awaited result comes from this call.
		int iFrom = Sent();
		TestRegistrar.Register(AndroidHost.App());
		return Await(iFrom, Result(DeviceRegistrar.ACTION_REGISTRATION, objCode));
	}

	@Test
	public void googleModeRegistersThroughGSFReceivesAndUnregistersWhenTheAccountGoes()
	{
		// The mode that SettingActivity's radio stores, and the Google account that it needs.
		XMPPServerProperty.SetEnable(AndroidHost.App(), false);
		AccountManager.get(AndroidHost.App()).addAccountExplicitly(GOOGLE, null, null);
		Registered(ResultCode.REGISTER_SUCCESS);
		String strRegID = com.google.android.c2dm.C2DMessaging.getRegistrationId(AndroidHost.App());
		assertFalse(strRegID.isEmpty());
		// The proxy copies Google's registration id into its own Prefs.REG_ID.
		assertEquals(strRegID, Prefs.get(AndroidHost.App()).getString(Prefs.REG_ID, ""));
		// An AC2DM listener: the backend pushes nothing to it over XMPP; Google's service delivers.
		assertEquals("0", XMPPPushTest.Push("SEND", "pusher1", AndroidHost.ClientID(), "not here").getStringExtra("CLIENT_COUNT"));
		Bundle objMessage = new Bundle();
		objMessage.putString("SP_PUSH_ID", "Test");
		objMessage.putString("SP_CMD_ID", "Message");
		objMessage.putString("SP_Message", "hello");
		int iFrom = Sent();
		// Delivered through the stub service by registration id; the wait is for the proxy to pass
		// on the SP_Message text.
		C2DMService.Send(AndroidHost.App(), strRegID, objMessage);
		Await(iFrom, XMPPPushTest.Received("hello"));

		// The account goes: the proxy unregisters, and registering again finds no account.
		AccountManager.get(AndroidHost.App()).removeAccountExplicitly(GOOGLE);
		iFrom = Sent();
		// This one broadcast must produce both UNREGISTER_SUCCESS and ACCOUNT_MISSING, and both
		// are awaited from the same mark.
		AndroidHost.Broadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
		Await(iFrom, Result(DeviceRegistrar.ACTION_REGISTRATION, ResultCode.UNREGISTER_SUCCESS));
		Await(iFrom, Result(DeviceRegistrar.ACTION_REGISTRATION, ResultCode.ACCOUNT_MISSING));
		assertEquals("", com.google.android.c2dm.C2DMessaging.getRegistrationId(AndroidHost.App()));
		// The key is removed, not just emptied.
		assertFalse(Prefs.get(AndroidHost.App()).contains(Prefs.REG_ID));

		// The retry alarm registers with Google's service itself, whose error reaches the apps.
		iFrom = Sent();
		// Broadcasting C2DM_RETRY directly stands in for the retry alarm going off.
		AndroidHost.Broadcast(new Intent(com.google.android.c2dm.C2DMBaseReceiver.C2DM_RETRY));
		Await(iFrom, Result(DeviceRegistrar.ACTION_REGISTRATION, ResultCode.ACCOUNT_MISSING));
	}

	/** Opens the add-account screen; AccountManager adds strAccount, or the user cancels (null). */
	@SuppressWarnings("unchecked")
	private static int Finished(Intent intent, String strType, String strAccount) throws Exception
	{
		// setup() runs create, start and resume; the pause/resume check in the caller shows that
		// one add-account request goes out during it.
		Activity objActivity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		if (strAccount != null)
		{
			// With a name, the account is added through the shadow; whether the screen then
			// reports success depends on the authenticator the caller has or hasn't added.
			shadowOf(AccountManager.get(AndroidHost.App())).addAccount(new Account(strAccount, strType));
		}
		else
		{
			// For a cancel, the screen's own m_fnCallback gets a future whose every method throws
			// OperationCanceledException, the way AccountManager reports that the user cancelled.
			Field objCallback = objActivity.getClass().getDeclaredField("m_fnCallback");
			objCallback.setAccessible(true);
			((AccountManagerCallback<Bundle>) objCallback.get(objActivity)).run((AccountManagerFuture<Bundle>) Proxy.newProxyInstance(
					GoogleC2DMTest.class.getClassLoader(), new Class<?>[] {AccountManagerFuture.class}, (objProxy, objMethod, aryArgs) -> {
						throw new OperationCanceledException();
					}));
		}
		// Lets the work the callback posted finish the activity.
		AndroidHost.Run();
		assertTrue(objActivity.isFinishing());
		return shadowOf(objActivity).getResultCode();
	}

	@Test
	public void showAddAccountOpensTheScreenOfTheModeThatFinishesAsAccountManagerAnswers() throws Exception
	{
		// true is XMPP mode with the com.melrolia.account type; false is Google mode with
		// com.google.
		for (boolean blXMPP : new boolean[] {true, false})
		{
			XMPPServerProperty.SetEnable(AndroidHost.App(), blXMPP);
			AndroidHost.Broadcast(new Intent(ProxyReceiver.ACTION_SHOW_ADD_ACCOUNT));
			Intent intent = shadowOf(AndroidHost.App()).getNextStartedActivity();
			Class<?> objScreen = blXMPP ? com.melrolia.C2DMProxy.c2dm.AddAccountActivity.class : com.google.android.c2dm.AddAccountActivity.class;
			assertEquals(objScreen.getName(), intent.getComponent().getClassName());
			String strType = blXMPP ? "com.melrolia.account" : "com.google";
			// Coming back to the screen, as when the account setup screen closes, asks no second time.
			java.util.List<?> lsRequests = org.robolectric.util.ReflectionHelpers.getField(shadowOf(AccountManager.get(AndroidHost.App())), "addAccountOptionsList");
			int iRequests = lsRequests.size();
			Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().pause().resume();
			// Exactly one new request, from setup; pause and resume add none.
			assertEquals(iRequests + 1, lsRequests.size());
			// Without an authenticator for the type the request fails (2).
			assertEquals(2, Finished(intent, strType, "first"));
			// The authenticator is added only after the first call, so that call sees none and the
			// later ones do.
			shadowOf(AccountManager.get(AndroidHost.App())).addAuthenticator(strType);
			assertEquals(Activity.RESULT_OK, Finished(intent, strType, "second"));
			// Cancelling after success still yields RESULT_CANCELED.
			assertEquals(Activity.RESULT_CANCELED, Finished(intent, strType, null));
		}
	}

	@Test
	public void bootWithTheDebugAccountPostsTheDebugNotificationAndRegistersIt()
	{
		// Boot reads this property, so it must be set before the broadcast.
		ShadowSystemProperties.override("ro.c2dm.use.debug.account", "true");
		int iFrom = Sent();
		AndroidHost.Broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The debug notification is posted under id 0.
		Notification objNotification = shadowOf((NotificationManager) AndroidHost.App().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals(R.drawable.bug, objNotification.icon);
		assertEquals(AndroidHost.App().getText(R.string.debug_version), objNotification.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals(AndroidHost.App().getText(R.string.remove_from_user), objNotification.extras.getCharSequence(Notification.EXTRA_TEXT));

		Await(iFrom, Result(DeviceRegistrar.ACTION_REGISTRATION, ResultCode.REGISTER_SUCCESS));
		// The registration id starts with the debug account at localhost followed by a slash; the
		// part after the slash varies.
		assertTrue(Prefs.get(AndroidHost.App()).getString(Prefs.REG_ID, "").startsWith(XMPPServerProperty.DEFAULT_TEST_ACCOUNT + "@localhost/"));
		iFrom = Sent();
		// Pushing to ClientID must reach the device over XMPP under the debug account.
		XMPPPushTest.Push("SEND", "pusher1", AndroidHost.ClientID(), "to the debug account");
		Await(iFrom, XMPPPushTest.Received("to the debug account"));
	}

	@Test
	public void systemPropertiesChooseTheServerThePathTheAccountAndTheHeartbeat()
	{
		// The server URL without http:// and the trailing slash; Google's service installed but not used.
		String strURL = CDAHandler.GetSystemProperty("ro.c2dm.server.url");
		// Reads back the URL that UseServer set and overrides it with the shortened form, which
		// must still lead to the same server.
		ShadowSystemProperties.override("ro.c2dm.server.url", strURL.substring("http://".length(), strURL.length() - 1));
		PackageInfo objGSF = new PackageInfo();
		objGSF.packageName = C2DMService.PACKAGE;
		// GSF is installed but use.gsf is false, so the proxy must stay on XC2DM.
		shadowOf(AndroidHost.App().getPackageManager()).installPackage(objGSF);
		ShadowSystemProperties.override("ro.c2dm.use.gsf", "false");
		// A Google account exists, so the ACCOUNT_MISSING below concerns XC2DM's own account.
		AccountManager.get(AndroidHost.App()).addAccountExplicitly(GOOGLE, null, null);

		// XC2DM wants an account of its own when auto-login is off.
		ShadowSystemProperties.override("ro.c2dm.no.need.account", "false");
		Registered(ResultCode.ACCOUNT_MISSING);

		// The debug account logs in instead, with the keep-alive interval as heartbeat; no account
		// of the device is made.
		ShadowSystemProperties.override("ro.c2dm.use.debug.account", "true");
		// The interval is in seconds: 30 becomes the 30000 ms heartbeat asserted below.
		ShadowSystemProperties.override("ro.c2dm.keep.alive.interval", "30");
		int iFrom = Sent();
		TestRegistrar.Register(AndroidHost.App());
		// Waits for the raw registration callback rather than DeviceRegistrar's result.
		Intent objRegistration = Await(iFrom, intent -> com.melrolia.C2DMProxy.c2dm.C2DMBaseReceiver.REGISTRATION_CALLBACK_INTENT.equals(intent.getAction()));
		assertTrue(objRegistration.getStringExtra("registration_id").startsWith(XMPPServerProperty.DEFAULT_TEST_ACCOUNT + "@localhost/"));
		assertEquals(30000, XMPPConnectionExtend.GetHeartbeatInterval());
		assertFalse(Prefs.get(AndroidHost.App()).contains(Prefs.XMPP_ACCOUNT));

		// With use-gsf the proxy, started again, registers through Google's service at that server.
		AndroidHost.Reset();
		ShadowSystemProperties.override("ro.c2dm.use.gsf", "true");
		// With a Google account and use.gsf true, registration goes through Google's service.
		Registered(ResultCode.REGISTER_SUCCESS);
		assertEquals(com.google.android.c2dm.C2DMessaging.getRegistrationId(AndroidHost.App()), Prefs.get(AndroidHost.App()).getString(Prefs.REG_ID, ""));
	}
}
