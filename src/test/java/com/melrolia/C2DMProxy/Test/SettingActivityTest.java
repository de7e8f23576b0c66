/*
 * Drives the two test screens through their real widgets and checks what lands in the result pane,
 * the stored preferences and the outgoing broadcasts. Launch resolves a screen through the
 * manifest's launcher entries before building it. Click and Dialog perform their action and then
 * call AndroidHost.Run before anything is checked. Shows polls the pane for up to a minute because
 * results arrive asynchronously. Tests that reach the backend call AndroidHost.UseServer before
 * launching, and tearDown calls AndroidHost.Reset after every test, pass or fail.
 */
package com.melrolia.C2DMProxy.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolia.C2DMProxy.AndroidHost;
import com.melrolia.C2DMProxy.C2DMessaging;
import com.melrolia.C2DMProxy.Prefs;
import com.melrolia.C2DMProxy.ProxyReceiver;
import com.melrolia.C2DMProxy.WebService.ServerProperty;
import com.melrolia.C2DMProxy.XMPP.XMPPServerProperty;
import com.melrolia.C2DMProxy.XMPPPushTest;
import com.melrolia.C2DMProxy.c2dm.MelroliaAccountAuthenticatorActivity;
import com.melrolia.C2DMProxy_Infocus.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The test screens, each control clicked as a person would, against stubs/run. */
@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest
{
	@After
	public void tearDown()
	{
		AndroidHost.Reset();
	}

	/**
	 * Each use wraps this in new Intent before calling setPackage, so the shared constant itself
	 * is never modified.
	 */
	private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

	/** The app's entries in the launcher, as the manifest declares them. */
	private static List<ResolveInfo> Entries()
	{
		return AndroidHost.App().getPackageManager().queryIntentActivities(new Intent(LAUNCHER).setPackage(AndroidHost.App().getPackageName()), 0);
	}

	private static Activity Launch()
	{
		return Launch(SettingActivity.class);
	}

	/** Opens the launcher entry of objScreen. */
	private static Activity Launch(Class<? extends Activity> objScreen)
	{
		// Fails the test when the manifest has no launcher entry for the screen, so a screen is
		// only opened the way a user could reach it.
		assertTrue(Entries().stream().anyMatch(objEntry -> objEntry.activityInfo.name.equals(objScreen.getName())));
		return Robolectric.buildActivity(objScreen, new Intent(LAUNCHER)).setup().get();
	}

	private static void Click(Activity objActivity, int iID)
	{
		objActivity.findViewById(iID).performClick();
		AndroidHost.Run();
	}

	/** Waits until the result pane shows strText. */
	private static void Shows(Activity objActivity, String strText)
	{
		TextView objPane = (TextView) objActivity.findViewById(R.id.txtResult);
		// The failure message carries the whole pane text, and with the 60000 ms limit a missing
		// line costs a full minute before the test fails.
		assertTrue(objPane.getText() + " lacks " + strText, AndroidHost.WaitFor(() -> objPane.getText().toString().contains(strText), 60000));
	}

	/** Opens a menu's dialog, types into its field and presses one of its buttons. */
	private static void Dialog(Activity objActivity, int iMenu, String strTyped, int iButton)
	{
		shadowOf(objActivity).clickMenuItem(iMenu);
		// Assumes the dialog's custom view is the EditText itself; a dialog with a wrapped layout
		// would make the cast below fail.
		AlertDialog objDialog = ShadowAlertDialog.getLatestAlertDialog();
		// A null strTyped leaves the field untouched, which is what the reset buttons need.
		if (strTyped != null)
		{
			((EditText) shadowOf(objDialog).getView()).setText(strTyped);
		}
		objDialog.getButton(iButton).performClick();
		AndroidHost.Run();
	}

	@Test
	public void launcherOpensWithItsButtonsAndTheDeviceID() throws Exception
	{
		// Each test screen has its own entry and label.
		PackageManager objPM = AndroidHost.App().getPackageManager();
		Map<String, String> mapEntries = new HashMap<>();
		for (ResolveInfo objEntry : Entries())
		{
			mapEntries.put(objEntry.activityInfo.name, objEntry.loadLabel(objPM).toString());
		}
		// The map must hold exactly these two entries, so a third launcher activity or a changed
		// label fails here.
		assertEquals(Map.of(SettingActivity.class.getName(), AndroidHost.App().getString(R.string.app_name),
				DemoActivity.class.getName(), AndroidHost.App().getString(R.string.demo_name)), mapEntries);
		Activity objActivity = Launch();
		assertEquals(SettingActivity.class, objActivity.getClass());
		assertEquals(objActivity.getString(R.string.register), ((Button) objActivity.findViewById(R.id.btnRegister)).getText().toString());
		assertEquals(objActivity.getString(R.string.send_test_message), ((Button) objActivity.findViewById(R.id.btnSendTestMessage)).getText().toString());
		String strID = Settings.Secure.getString(objActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		TextView objDeviceID = (TextView) objActivity.findViewById(R.id.txtDeviceID);
		// A null ANDROID_ID is expected to show as nothing after the colon; otherwise the ID
		// appears upper-cased.
		assertEquals(objActivity.getString(R.string.android_id) + ": " + (strID == null ? "" : strID.toUpperCase()), objDeviceID.getText().toString());
	}

	@Test
	public void radioButtonsStoreTheModeTheProxyUses() throws Exception
	{
		Activity objActivity = Launch();
		Click(objActivity, R.id.rdoAC2DM);
		// Choosing AC2DM must also store XMPP as disabled: the default true passed to getBoolean
		// means the check passes only if false was actually written.
		assertEquals("AC2DM", C2DMessaging.GetClientType(objActivity));
		assertEquals(false, Prefs.get(objActivity).getBoolean(Prefs.XMPP_IS_ENABLE, true));
		Click(objActivity, R.id.rdoXC2DM);
		assertEquals("XC2DM", C2DMessaging.GetClientType(objActivity));
		// Switching to XC2DM must also select the app's own account type.
		assertEquals("com.melrolia.account", C2DMessaging.GetAccountType(objActivity));
	}

	@Test
	public void registerAndUnregisterShowTheirResultsAndUnregisterC2DMClearsTheID() throws Exception
	{
		AndroidHost.UseServer();
		Activity objActivity = Launch();
		Click(objActivity, R.id.btnRegister);
		Shows(objActivity, "[Registration]: REGISTER_SUCCESS");
		Click(objActivity, R.id.btnUnRegister);
		Shows(objActivity, "[Registration]: UNREGISTER_SUCCESS");
		// After the proxy unregisters, the C2DM registration ID still starts with the device ID;
		// only the separate C2DM unregister button clears it, which is polled for up to 30 s.
		assertTrue(com.melrolia.C2DMProxy.c2dm.C2DMessaging.getRegistrationId(objActivity).startsWith(AndroidHost.DEVICE_ID));
		Click(objActivity, R.id.btnUnRegisterC2DM);
		assertTrue(AndroidHost.WaitFor(() -> com.melrolia.C2DMProxy.c2dm.C2DMessaging.getRegistrationId(objActivity).isEmpty(), 30000));
	}

	@Test
	public void sendAndHolePunchingShowTheirResultsKeepTheSessionAndComeBack() throws Exception
	{
		AndroidHost.UseServer();
		Activity objActivity = Launch();
		Click(objActivity, R.id.btnRegister);
		Shows(objActivity, "[Registration]: REGISTER_SUCCESS");
		Click(objActivity, R.id.btnSendTestMessage);
		Shows(objActivity, "[Result]: PUSH_SUCCESS, clients: 1");
		Shows(objActivity, "[Receive]: Test message");
		// The session cookie stored by the push must come back unchanged in the punching
		// broadcast.
		String strSession = Prefs.get(objActivity).getString("SessionID", "");
		assertTrue(strSession.startsWith("ASP.NET_SessionId="));

		// The broadcast count taken before the click is the index Await searches from, so a
		// punching broadcast from earlier cannot match.
		int iFrom = XMPPPushTest.Sent();
		Click(objActivity, R.id.btnHolePunching);
		Intent objPunching = XMPPPushTest.Await(iFrom, intent -> ProxyReceiver.ACTION_PUNCHING.equals(intent.getAction()));
		assertEquals(strSession, objPunching.getStringExtra("SESSION_ID"));
		Shows(objActivity, "[Result]: PUNCHING_SUCCESS, clients: 1");
		// Only the prefix is checked, because the text after it is not fixed.
		Shows(objActivity, "[HolePunching]: ");
	}

	@Test
	public void clearEmptiesThePane() throws Exception
	{
		Activity objActivity = Launch();
		// Adds a line through the static entry point instead of a request, so this test needs no
		// server.
		SettingActivity.AddResult("line");
		Click(objActivity, R.id.btnClearResult);
		assertEquals("", ((TextView) objActivity.findViewById(R.id.txtResult)).getText().toString());
	}

	@Test
	public void menuURLIsUsedByTheNextLoginAndEmptyOrResetGoesBackToTheDefault() throws Exception
	{
		AndroidHost.UseServer();
		Activity objActivity = Launch();
		String strDefault = ServerProperty.GetDefaultEnrtyServerURL(objActivity);
		// The check is expected to fail against this URL, which proves the next login used the
		// stored value.
		Dialog(objActivity, R.id.menu_url, "http://localhost:9/c2dm/Login.asmx", DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://localhost:9/c2dm/Login.asmx", ServerProperty.GetEnrtyServerURL(objActivity, false));
		assertEquals("CHECK_ACCOUNT_FAIL", Check());

		// A bare scheme counts as empty and restores the default, after which the same check finds
		// the account again.
		Dialog(objActivity, R.id.menu_url, "http://", DialogInterface.BUTTON_POSITIVE);
		assertEquals(strDefault, ServerProperty.GetEnrtyServerURL(objActivity, false));
		assertEquals("CHECK_ACCOUNT_EXIST", Check());

		Dialog(objActivity, R.id.menu_url, "http://localhost:9/c2dm/Login.asmx", DialogInterface.BUTTON_POSITIVE);
		// The neutral button resets without any typing; the URL is first moved off the default so
		// the reset has something to undo.
		Dialog(objActivity, R.id.menu_url, null, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(strDefault, ServerProperty.GetEnrtyServerURL(objActivity, false));
	}

	/** Asks the proxy whether the pusher's ID is taken: a login comes first. */
	private static String Check()
	{
		// Sends the CHECK_ACCOUNT request for pusher1 through ProxyAccountRequestsTest and returns
		// only its result code.
		return com.melrolia.C2DMProxy.ProxyAccountRequestsTest.Code(
				com.melrolia.C2DMProxy.ProxyAccountRequestsTest.Request("CHECK_ACCOUNT", "pusher1", null, null, "com.melrolia.C2DMProxy.intent.ACCOUNTCHECK"));
	}

	@Test
	public void menuIntervalIsStoredAndResetRestoresTheDefault() throws Exception
	{
		Activity objActivity = Launch();
		Dialog(objActivity, R.id.menu_interval, "120", DialogInterface.BUTTON_POSITIVE);
		assertEquals(120, XMPPServerProperty.GetKeepAliveInterval(objActivity));
		// An emptied field keeps the stored interval.
		Dialog(objActivity, R.id.menu_interval, "", DialogInterface.BUTTON_POSITIVE);
		assertEquals(120, XMPPServerProperty.GetKeepAliveInterval(objActivity));
		Dialog(objActivity, R.id.menu_interval, null, DialogInterface.BUTTON_NEUTRAL);
		// The neutral button restores the default interval whatever was stored before.
		assertEquals(XMPPServerProperty.GetDefaultKeepAliveInterval(objActivity), XMPPServerProperty.GetKeepAliveInterval(objActivity));
	}

	@Test
	public void menuAccountOpensTheSignInScreen() throws Exception
	{
		Activity objActivity = Launch();
		shadowOf(objActivity).clickMenuItem(R.id.menu_account);
		Intent intent = shadowOf(objActivity).getNextStartedActivity();
		assertEquals(MelroliaAccountAuthenticatorActivity.class.getName(), intent.getComponent().getClassName());
		// The sign-in layout travels as the ui_layout extra; building the activity from this very
		// intent shows that this layout is the one inflated.
		assertEquals(R.layout.authenticator_sign, intent.getIntExtra("ui_layout", 0));
		Activity objSignIn = Robolectric.buildActivity(MelroliaAccountAuthenticatorActivity.class, intent).setup().get();
		assertTrue(objSignIn.findViewById(R.id.edit_sign_account).isShown());
	}

	@Test
	public void demoSendsToTheTypedTargetAndClearEmptiesTheFieldsAndPane() throws Exception
	{
		AndroidHost.UseServer();
		// Booted registers the device first, so the typed target, the host's client ID, has a
		// registered app to receive the message.
		XMPPPushTest.Booted();
		Activity objDemo = Launch(DemoActivity.class);
		((EditText) objDemo.findViewById(R.id.editTarget)).setText(AndroidHost.ClientID());
		((EditText) objDemo.findViewById(R.id.editMessage)).setText("hi demo");
		Click(objDemo, R.id.btnSendTestMessage);
		Shows(objDemo, "[Send]: hi demo");
		Shows(objDemo, "[Result]: PUSH_SUCCESS, clients: 1");
		Shows(objDemo, "[Receive]: hi demo");

		Click(objDemo, R.id.btnClearResult);
		// Clear must empty both the target field and the pane; the message field is not checked.
		assertEquals("", ((EditText) objDemo.findViewById(R.id.editTarget)).getText().toString());
		assertEquals("", ((TextView) objDemo.findViewById(R.id.txtResult)).getText().toString());
	}
}
