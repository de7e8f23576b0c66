/*
 * Drives the account wizard end to end under Robolectric: each test first sets up backend accounts
 * through ProxyAccountRequestsTest requests, then enters the wizard through the authenticator
 * binder or a direct intent, and moves through screens by typing, clicking and waiting. A
 * hand-kept back stack, m_lsScreens, does the activity manager's part. Open pushes a screen and
 * pauses its caller. Settle opens the starts recorded on m_objStarts, closes finishing screens,
 * hands their results to the caller and resumes the new top. Await and AwaitScreen repeat Settle
 * through AndroidHost.WaitFor until a condition holds, so assertions always see a settled stack.
 */
package com.melrolia.C2DMProxy.c2dm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.melrolia.C2DMProxy.AndroidHost;
import com.melrolia.C2DMProxy.ProxyAccountRequestsTest;
import com.melrolia.C2DMProxy_Infocus.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The account wizard as Android reaches it: the authenticator's addAccount intent, then each screen
 * the wizard starts, its requests going through ProxyService to the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountWizardTest
{
	/**
	 * Used both to add accounts and to look them up in Kept, so only accounts of this type count.
	 */
	private static final String TYPE = "com.melrolia.account";
	/**
	 * Prefix of the wizard's intent actions (Wizard appends the action name) and of broadcasts
	 * such as AccountRemovalAllowed.
	 */
	private static final String ACTION = "com.melrolia.C2DMProxy.c2dm.intent.";
	/**
	 * Prefix of the proxy's broadcast actions counted by Sent, and of the reply action Request
	 * waits for.
	 */
	private static final String PROXY = "com.melrolia.C2DMProxy.intent.";

	/** A screen on the task's stack, with the screen that gets its result. */
	private static class Screen
	{
		/**
		 * Drives the screen's lifecycle: setup in Open, then pause, resume, stop and destroy from
		 * Settle.
		 */
		ActivityController<? extends Activity> objController;
		/**
		 * The screen that was on top when this one opened; Settle gives it onActivityResult only
		 * while it is still on the stack.
		 */
		Screen objCaller;
		/**
		 * -1 for screens opened by AddAccount or directly by a test; Settle delivers a result only
		 * when this is 0 or more.
		 */
		int iRequest;
		/**
		 * Kept so pause is never called twice on one controller and Settle resumes the top only
		 * after a pause.
		 */
		boolean blPaused;
	}

	/**
	 * Open order, so the last element is the top screen and Settle walks it from bottom to top.
	 */
	private final List<Screen> m_lsScreens = new ArrayList<>();
	/** The activities started by anyone, as the activity manager sees them. */
	private final ShadowActivity m_objStarts = shadowOf(new Activity());
	/**
	 * One response per test: AddAccount reads its first result, and the tests later check its
	 * further results or its error code.
	 */
	private final Response m_objResponse = new Response();

	@Before
	public void setUp() throws Exception
	{
		// Runs before the provider binding below, which names ProviderService explicitly so the
		// IAccountProvider action resolves to it.
		AndroidHost.UseServer();
		AndroidHost.BindDeclared(new Intent("com.melrolia.C2DMProxy.c2dm.intent.IAccountProvider").setClassName(AndroidHost.App(), ProviderService.class.getName()));
	}

	@After
	public void tearDown()
	{
		// JUnit runs @After even when a test fails, so AndroidHost.Reset always ends each test.
		AndroidHost.Reset();
	}

	/** What the authenticator answers AccountManager with. */
	private static class Response extends IAccountAuthenticatorResponse.Stub
	{
		/**
		 * A copy-on-write list, because RemovalAllowed's thread adds results while the test thread
		 * polls size() in Await.
		 */
		final List<Bundle> lsResults = new java.util.concurrent.CopyOnWriteArrayList<>();
		/**
		 * Volatile for the same reason as lsResults; only the last error code is kept.
		 */
		volatile int iError;

		public void onResult(Bundle objResult)
		{
			// Appended in arrival order: index 0 holds addAccount's intent, and the sign-in test
			// waits for index 1, the added account.
			lsResults.add(objResult);
		}

		/**
		 * Nothing to record; the tests look only at results and errors.
		 */
		public void onRequestContinued()
		{
		}

		public void onError(int iCode, String strMessage)
		{
			// The second-add test expects ERROR_CODE_CANCELED here after the one-account dialog is
			// confirmed.
			iError = iCode;
		}
	}

	/** The authenticator's binder, as AccountManager binds it. */
	private static IAccountAuthenticator Authenticator() throws Exception
	{
		// Granted before binding, so the binder is used with the permission AccountManager itself
		// holds.
		shadowOf(AndroidHost.App()).grantPermissions("android.permission.ACCOUNT_MANAGER");
		// AndroidHost.BindDeclared resolves the authenticator action, and asInterface wraps the
		// returned binder.
		return IAccountAuthenticator.Stub.asInterface(AndroidHost.BindDeclared(new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT)));
	}

	/** AccountManager.addAccount as Android runs it: the authenticator's addAccount, then the intent it hands back. */
	private Activity AddAccount() throws Exception
	{
		// Empty options and no required features; the answer arrives through m_objResponse, not as
		// a return value.
		Authenticator().addAccount(m_objResponse, TYPE, null, null, new Bundle());
		// Requires addAccount to have answered at once with a KEY_INTENT, or get(0) throws.
		// Request -1 means the first screen returns no result to anyone.
		return Open(m_objResponse.lsResults.get(0).getParcelable(AccountManager.KEY_INTENT), -1);
	}

	/** Starts a screen on top of the stack, as the activity manager does. */
	private Activity Open(Intent intent, int iRequest) throws Exception
	{
		Screen objScreen = new Screen();
		// The caller is captured before the push, so it is the screen that was on top until now
		// (null for the first screen).
		objScreen.objCaller = Top();
		objScreen.iRequest = iRequest;
		// A caller that is already paused is left alone, so its controller never gets pause twice.
		if (objScreen.objCaller != null && !objScreen.objCaller.blPaused)
		{
			objScreen.objCaller.objController.pause();
			objScreen.objCaller.blPaused = true;
		}
		// Needs an explicit component: the class is loaded from its name. Settle passes only
		// intents that carry one.
		objScreen.objController = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
		m_lsScreens.add(objScreen);
		// setup runs create, start and resume, so the returned activity is already showing its
		// first layout.
		objScreen.objController.setup();
		return objScreen.objController.get();
	}

	private Screen Top()
	{
		// Null on an empty stack, which Settle and TopActivity both check.
		return m_lsScreens.isEmpty() ? null : m_lsScreens.get(m_lsScreens.size() - 1);
	}

	private Activity TopActivity()
	{
		// Null when no screen is open. Layout turns that null into 0, so AwaitScreen keeps waiting
		// instead of failing.
		return Top() == null ? null : Top().objController.get();
	}

	/** Runs the app until it rests: started screens open, finished ones close and hand their result back. */
	private void Settle() throws Exception
	{
		// Repeats whole passes until one changes nothing: opening a screen can start another, and
		// closing one can make its caller finish.
		boolean blWork = true;
		while (blWork)
		{
			// Lets the app's queued work, such as requests and their replies, run before the stack
			// is examined.
			AndroidHost.Run();
			blWork = false;
			ShadowActivity.IntentForResult objStarted;
			// Drains every recorded start. Intents without a component are consumed but not
			// opened, and they still count as work.
			while ((objStarted = m_objStarts.getNextStartedActivityForResult()) != null)
			{
				if (objStarted.intent.getComponent() != null)
				{
					Open(objStarted.intent, objStarted.requestCode);
				}
				blWork = true;
			}
			// Iterates over a copy, because finishing screens are removed from m_lsScreens inside
			// the loop.
			for (Screen objScreen : new ArrayList<>(m_lsScreens))
			{
				Activity objActivity = objScreen.objController.get();
				if (objActivity.isFinishing())
				{
					// Removed before the result step. Screens are walked bottom to top, so a
					// caller that finishes in the same pass is already gone, and its child's
					// result is dropped by the contains check.
					m_lsScreens.remove(objScreen);
					if (!objScreen.blPaused)
					{
						// A screen that finishes while on top has not been paused yet; pause keeps
						// its lifecycle order before stop.
						objScreen.objController.pause();
					}
					if (objScreen.iRequest >= 0 && m_lsScreens.contains(objScreen.objCaller))
					{
						// Passes the finished screen's result code and result intent, as set by
						// its setResult, to the caller's onActivityResult.
						shadowOf(objScreen.objCaller.objController.get()).callOnActivityResult(objScreen.iRequest, shadowOf(objActivity).getResultCode(), shadowOf(objActivity).getResultIntent());
					}
					objScreen.objController.stop().destroy();
					blWork = true;
				}
			}
			// Resumes the new top only when it is paused and not finishing; a finishing top is
			// removed on the next pass instead.
			if (Top() != null && Top().blPaused && !TopActivity().isFinishing())
			{
				Top().blPaused = false;
				Top().objController.resume();
				blWork = true;
			}
		}
	}

	/** Waits, running the app, until the condition holds. */
	private void Await(BooleanSupplier objCondition) throws Exception
	{
		// BooleanSupplier cannot throw checked exceptions, so Settle's are wrapped. A false from
		// WaitFor after the 30000 limit fails the test here.
		assertTrue(AndroidHost.WaitFor(() -> {
			try
			{
				Settle();
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
			return objCondition.getAsBoolean();
		}, 30000));
	}

	/** Waits until the top screen shows this layout. */
	private Activity AwaitScreen(int iLayout) throws Exception
	{
		// The stack is settled before each look, so the screen returned is the one left on top
		// after any chain of starts.
		Await(() -> Layout(TopActivity()) == iLayout);
		return TopActivity();
	}

	private static int Layout(Activity objActivity)
	{
		try
		{
			// The wizard keeps its current layout in the private m_iLayout, read here by
			// reflection. Any other activity, such as NotCompleteActivity, yields 0, which no
			// generated layout id equals.
			Field objField = MelroliaAccountAuthenticatorActivity.class.getDeclaredField("m_iLayout");
			objField.setAccessible(true);
			return objActivity instanceof MelroliaAccountAuthenticatorActivity ? objField.getInt(objActivity) : 0;
		}
		catch (ReflectiveOperationException e)
		{
			throw new RuntimeException(e);
		}
	}

	private static void Click(Activity objActivity, int iID)
	{
		// Throws NullPointerException if the id is not in the screen's current layout, so a click
		// on the wrong screen fails loudly.
		objActivity.findViewById(iID).performClick();
	}

	/**
	 * setText notifies the field's text watchers as typing would, which the sign-in test relies on
	 * for the login button's state.
	 */
	private static void Type(Activity objActivity, int iID, String strText)
	{
		((EditText) objActivity.findViewById(iID)).setText(strText);
	}

	/** How many broadcasts with this action went out. */
	private static int Sent(String strAction)
	{
		// getBroadcastIntents keeps every broadcast the app has sent, so counts grow over a test
		// and the tests assert running totals.
		int iCount = 0;
		for (Intent intent : shadowOf(AndroidHost.App()).getBroadcastIntents())
		{
			if (strAction.equals(intent.getAction()))
			{
				iCount++;
			}
		}
		return iCount;
	}

	private static Account Kept()
	{
		// The first account of TYPE, or null; the tests keep at most one such account at a time.
		Account[] aryAccounts = AccountManager.get(AndroidHost.App()).getAccountsByType(TYPE);
		return aryAccounts.length == 0 ? null : aryAccounts[0];
	}

	/** Sends one of the proxy's account requests, as another app does, and waits for its answer. */
	private static Intent Request(String strAction, String strUser, String strPassword, String strAnswer)
	{
		// No profile: putBundle below stores the null, and the request goes out without one.
		return Request(strAction, strUser, strPassword, null, strAnswer);
	}

	private static Intent Request(String strAction, String strUser, String strPassword, Bundle objProfile, String strAnswer)
	{
		Bundle objExtras = new Bundle();
		objExtras.putBundle("USER_PROFILE", objProfile);
		// The reply action is PROXY plus strAnswer, for example PROXY + "CREATION" for
		// CREATE_ACCOUNT.
		return ProxyAccountRequestsTest.Request(strAction, strUser, strPassword, objExtras, PROXY + strAnswer);
	}

	/** A new backend account whose address is validated. */
	private static String Activated() throws Exception
	{
		// Created, sent its verification mail and then its link followed, so sign-in and
		// activation checks see a validated address with password secret1.
		String strUser = ProxyAccountRequestsTest.NewUser();
		assertEquals("CREATE_ACCOUNT_SUCCESS", ProxyAccountRequestsTest.Code(Request("CREATE_ACCOUNT", strUser, "secret1", "CREATION")));
		assertEquals("VERIFY_EMAIL_SUCCESS", ProxyAccountRequestsTest.Code(Request("VERIFY_EMAIL", strUser, "secret1", "EMAILVERIFY")));
		ProxyAccountRequestsTest.FollowLink(strUser);
		return strUser;
	}

	private static Intent Wizard(String strAction)
	{
		// Names the class explicitly, so Open can build the screen from the intent's component.
		return new Intent(ACTION + strAction).setClassName(AndroidHost.App(), MelroliaAccountAuthenticatorActivity.class.getName());
	}

	private static String Text(Activity objActivity, int iID)
	{
		return ((TextView) objActivity.findViewById(iID)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	private static String Key(Object objEntry)
	{
		// Region spinners hold DictionaryEntry items whose key is the region code, for example
		// CN.SH.XH.
		return ((com.melrolia.C2DMProxy.Services.DictionaryEntry<String, String>) objEntry).GetKey();
	}

	@Test
	public void signInKeepsTheAccountAndAWrongPasswordOrBadInputFails() throws Exception
	{
		String strUser = Activated();
		AddAccount();
		// Reached only through Settle: the first screen starts the next one, which Open then
		// builds.
		Activity objFirst = AwaitScreen(R.layout.authenticator_first);
		Click(objFirst, R.id.button_existing);
		Activity objSign = AwaitScreen(R.layout.authenticator_sign);

		// An empty field keeps the button off, so a click does nothing; an address that is not an
		// e-mail gets the field's error. Neither reaches the backend.
		EditText objAccountField = (EditText) objSign.findViewById(R.id.edit_sign_account);
		Type(objSign, R.id.edit_sign_account, "not-an-address");
		// The password is still empty, so the button stays disabled even with text in the account
		// field.
		assertFalse(objSign.findViewById(R.id.button_login).isEnabled());
		Click(objSign, R.id.button_login);
		// No error proves that the click on the disabled button ran no check.
		assertNull(objAccountField.getError());
		Type(objSign, R.id.edit_sign_password, "wrong");
		Click(objSign, R.id.button_login);
		// With both fields filled the click goes through, and the address check sets the field's
		// error.
		assertEquals(objSign.getString(R.string.input_email_error), objAccountField.getError().toString());
		Settle();
		assertEquals(objSign, TopActivity());
		// Zero VERIFY_ACCOUNT broadcasts: the bad address stopped before any request went out.
		assertEquals(0, Sent(PROXY + "VERIFY_ACCOUNT"));

		// A wrong password: the screen that says the ID or the password is wrong.
		Type(objSign, R.id.edit_sign_account, strUser);
		Click(objSign, R.id.button_login);
		Click(AwaitScreen(R.layout.authenticator_auth_issue), R.id.button_retry);
		// The same instance comes back: closing the auth-issue screen pops the stack back to the
		// sign-in screen, which Settle resumes.
		assertEquals(objSign, AwaitScreen(R.layout.authenticator_sign));
		assertNull(Kept());

		// The right one: the account is kept, the proxy is told, the success screen shows and
		// AccountManager gets the account through the authenticator's response.
		Type(objSign, R.id.edit_sign_password, "secret1");
		Click(objSign, R.id.button_login);
		Activity objSuccess = AwaitScreen(R.layout.authenticator_success);
		Account objAccount = Kept();
		assertEquals(strUser, objAccount.name);
		AccountManager objAM = AccountManager.get(AndroidHost.App());
		assertEquals("secret1", objAM.getPassword(objAccount));
		// The service stored with the account is localhost.
		assertEquals("localhost", objAM.getUserData(objAccount, MelroliaAccountAuthenticatorActivity.ACCOUNT_EXTRA_SERVICE));
		// Kept as not activated; the provider's session check then finds the address validated.
		assertEquals("true", objAM.getUserData(objAccount, MelroliaAccountAuthenticatorActivity.ACCOUNT_EXTRA_ACTIVATED));
		// Exactly one of each: the failed attempt sent neither broadcast.
		assertEquals(1, Sent(PROXY + "ACCOUNTADDED"));
		assertEquals(1, Sent(PROXY + "RETRY"));
		// Result 0 was the intent from addAccount, so the added account arrives as the second
		// result.
		Await(() -> m_objResponse.lsResults.size() == 2);
		assertEquals(strUser, m_objResponse.lsResults.get(1).getString(AccountManager.KEY_ACCOUNT_NAME));
		Click(objSuccess, R.id.button_complete);
		// Completing closes every screen, the first screen included, so the stack ends empty.
		Await(() -> m_lsScreens.isEmpty());
	}

	@Test
	public void createAccountChecksTheIDSavesTheProfileAndActivatesAfterTheLink() throws Exception
	{
		String strTaken = ProxyAccountRequestsTest.NewUser();
		String strUser = ProxyAccountRequestsTest.NewUser();
		// An existing backend account, so choosing its ID on the input screen leads to the
		// exist-issue screen.
		assertEquals("CREATE_ACCOUNT_SUCCESS", ProxyAccountRequestsTest.Code(Request("CREATE_ACCOUNT", strTaken, "secret1", "CREATION")));
		AddAccount();
		Click(AwaitScreen(R.layout.authenticator_first), R.id.button_create);
		Activity objInput = AwaitScreen(R.layout.authenticator_input_account);

		// The password twice: a mismatch is refused before any request.
		Type(objInput, R.id.edit_sign_account, strTaken);
		Type(objInput, R.id.edit_create_password, "secret1");
		Type(objInput, R.id.edit_create_password_again, "secret2");
		Click(objInput, R.id.button_next);
		assertEquals(objInput.getString(R.string.not_match), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// The mismatch alert came before CHECK_ACCOUNT was ever broadcast.
		assertEquals(0, Sent(PROXY + "CHECK_ACCOUNT"));

		// A taken ID: the exist-issue screen, where another ID can be tried.
		Type(objInput, R.id.edit_create_password_again, "secret1");
		Click(objInput, R.id.button_next);
		Activity objTaken = AwaitScreen(R.layout.authenticator_exist_issue);
		// The exist-issue screen names the taken ID, and its own fields take the replacement.
		assertTrue(Text(objTaken, R.id.text_id_not_available).contains(strTaken));
		Type(objTaken, R.id.edit_sign_account, strUser);
		Type(objTaken, R.id.edit_create_password, "secret1");
		Type(objTaken, R.id.edit_create_password_again, "secret1");
		Click(objTaken, R.id.button_retry);

		// The profile: name, birthday from the date picker, sex (the wizard loads no regions while
		// creating, the account not existing yet); then the account is created and the profile saved.
		Activity objProfile = AwaitScreen(R.layout.authenticator_modify);
		Type(objProfile, R.id.edit_modify_name, "Ann Lee");
		Click(objProfile, R.id.edit_modify_birth);
		DatePickerDialog objPicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months start at 0, so 4 is May: the field shows 05/17/1990 and the saved
		// profile holds 1990-05-17.
		objPicker.updateDate(1990, 4, 17);
		objPicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AndroidHost.Run();
		assertEquals("05/17/1990", ((EditText) objProfile.findViewById(R.id.edit_modify_birth)).getText().toString());
		((Spinner) objProfile.findViewById(R.id.spin_modify_sex)).setSelection(2);
		// Counted before saving, so later waits match only the toasts this flow shows.
		int iToasts = ShadowToast.shownToastCount();
		Click(objProfile, R.id.button_save2);
		Activity objActivate = AwaitScreen(R.layout.authenticator_activate);
		assertTrue(Text(objActivate, R.id.text_activate_title).endsWith(strUser));
		// The mail is on its way when the wizard says so; the next request waits for that.
		Await(() -> ShadowToast.shownToastCount() == iToasts + 1);
		assertEquals(objActivate.getString(R.string.have_sent_mail), ShadowToast.getTextOfLatestToast());
		// Creating the account sent exactly one mail so far.
		assertEquals(1, ProxyAccountRequestsTest.Mails(strUser).size());
		assertEquals(strUser, Kept().name);
		// QUERY_PROFILE returns the stored profile in its RETURN_VALUE extra.
		Bundle objSaved = Request("QUERY_PROFILE", strUser, "secret1", "PROFILEQUERY").getBundleExtra("RETURN_VALUE");
		assertEquals("Ann Lee", objSaved.getString("DisplayName"));
		assertEquals("1990-05-17", objSaved.getString("Birth"));
		assertEquals("F", objSaved.getString("Sex"));

		// Resend mails the link again; activation fails until the link is followed.
		Click(objActivate, R.id.button_resend_code);
		// The resend shows a second toast, and the mailbox now holds two mails.
		Await(() -> ShadowToast.shownToastCount() == iToasts + 2);
		assertEquals(2, ProxyAccountRequestsTest.Mails(strUser).size());
		Click(objActivate, R.id.button_activate);
		// A failed activation still closes every screen; only the toast reports the failure.
		Await(() -> m_lsScreens.isEmpty());
		assertEquals(objActivate.getString(R.string.activate_fail), ShadowToast.getTextOfLatestToast());
		// The kept account stays marked false until a later activation passes.
		assertEquals("false", AccountManager.get(AndroidHost.App()).getUserData(Kept(), MelroliaAccountAuthenticatorActivity.ACCOUNT_EXTRA_ACTIVATED));

		// The ongoing notification brings the screen back; after the link, activation passes.
		NotificationManager objNM = (NotificationManager) AndroidHost.App().getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 1 stayed up after the failure, and sending its content intent brings the
		// activation screen back on the stack.
		shadowOf(objNM).getNotification(1).contentIntent.send();
		objActivate = AwaitScreen(R.layout.authenticator_activate);
		ProxyAccountRequestsTest.FollowLink(strUser);
		Click(objActivate, R.id.button_activate);
		Await(() -> m_lsScreens.isEmpty());
		assertEquals(objActivate.getString(R.string.activate_pass), ShadowToast.getTextOfLatestToast());
		assertEquals("true", AccountManager.get(AndroidHost.App()).getUserData(Kept(), MelroliaAccountAuthenticatorActivity.ACCOUNT_EXTRA_ACTIVATED));
		// A passed activation cancels notification 1.
		assertNull(shadowOf(objNM).getNotification(1));
	}

	@Test
	public void aFailedCreationOnTheCreateScreenIsShownAndCanBeTriedAgain() throws Exception
	{
		String strTaken = ProxyAccountRequestsTest.NewUser();
		assertEquals("CREATE_ACCOUNT_SUCCESS", ProxyAccountRequestsTest.Code(Request("CREATE_ACCOUNT", strTaken, "secret1", "CREATION")));
		// Opens the create layout directly for an ID that already exists, with no caller, so the
		// creation request fails.
		Activity objCreate = Open(Wizard("CHECK_RESULT").putExtra(MelroliaAccountAuthenticatorActivity.EXTRA_UI_LAYOUT, R.layout.authenticator_create)
				.putExtra(MelroliaAccountAuthenticatorActivity.EXTRA_LOGIN_ACCOUNT, strTaken), -1);
		Type(objCreate, R.id.edit_create_password, "secret1");
		Type(objCreate, R.id.edit_create_password_again, "secret1");
		Click(objCreate, R.id.button_create);
		Await(() -> objCreate.getString(R.string.create_account_auth_fail).equals(ShadowToast.getTextOfLatestToast()));
		// The button is enabled again after the failure, so the user can try once more.
		assertTrue(objCreate.findViewById(R.id.button_create).isEnabled());
	}

	@Test
	public void activateOnItsOwnScreenMarksTheAccountOnceTheLinkWasFollowed() throws Exception
	{
		String strUser = Activated();
		Bundle objExtras = new Bundle();
		// Stored as not activated, though the backend address is already validated.
		objExtras.putString(MelroliaAccountAuthenticatorActivity.ACCOUNT_EXTRA_ACTIVATED, "false");
		AccountManager.get(AndroidHost.App()).addAccountExplicitly(new Account(strUser, TYPE), "secret1", objExtras);
		// ACTIVATE with no layout extra: the wizard checks and closes by itself, leaving only the
		// toast.
		Open(Wizard("ACTIVATE"), -1);
		Await(() -> m_lsScreens.isEmpty());
		assertEquals(AndroidHost.App().getString(R.string.activate_pass), ShadowToast.getTextOfLatestToast());
		assertEquals("true", AccountManager.get(AndroidHost.App()).getUserData(Kept(), MelroliaAccountAuthenticatorActivity.ACCOUNT_EXTRA_ACTIVATED));
	}

	@Test
	public void forgotPasswordMailsItAndAnUnknownIDShowsTheFailure() throws Exception
	{
		String strUser = ProxyAccountRequestsTest.NewUser();
		assertEquals("CREATE_ACCOUNT_SUCCESS", ProxyAccountRequestsTest.Code(Request("CREATE_ACCOUNT", strUser, "secret1", "CREATION")));
		AddAccount();
		Click(AwaitScreen(R.layout.authenticator_first), R.id.button_existing);
		Activity objSign = AwaitScreen(R.layout.authenticator_sign);
		Type(objSign, R.id.edit_sign_account, strUser);
		// A wrong password leads to the auth-issue screen, which offers the forgot path.
		Type(objSign, R.id.edit_sign_password, "forgotten");
		Click(objSign, R.id.button_login);
		Click(AwaitScreen(R.layout.authenticator_auth_issue), R.id.button_forgot);
		Activity objForgot = AwaitScreen(R.layout.authenticator_forgot);
		assertTrue(Text(objForgot, R.id.text_forgot_account_title).contains(strUser));
		Click(objForgot, R.id.button_get);
		Activity objSent = AwaitScreen(R.layout.authenticator_password_success);
		assertTrue(Text(objSent, R.id.text_get_success).contains(strUser));
		List<String> lsMails = ProxyAccountRequestsTest.Mails(strUser);
		// The last mail to the user carries the stored password.
		assertTrue(lsMails.get(lsMails.size() - 1).contains("secret1"));

		// Back on the sign-in screen, an ID the backend does not know.
		Click(objSent, R.id.button_ok);
		assertEquals(objSign, AwaitScreen(R.layout.authenticator_sign));
		// Only the account changes; the password field still holds forgotten from before.
		Type(objSign, R.id.edit_sign_account, ProxyAccountRequestsTest.NewUser());
		Click(objSign, R.id.button_login);
		Click(AwaitScreen(R.layout.authenticator_auth_issue), R.id.button_forgot);
		// An unknown ID sends the forgot request to the failure screen.
		AwaitScreen(R.layout.authenticator_password_fail);
	}

	@Test
	public void modifyLoadsAndSavesTheProfileAndANewEMailIsSavedAndVerified() throws Exception
	{
		String strUser = Activated();
		Bundle objProfile = new Bundle();
		objProfile.putString("DisplayName", "Ann Lee");
		objProfile.putString("Sex", "F");
		// The profile is saved through the proxy before the wizard opens, so loading has something
		// to show.
		objProfile.putString("Birth", "05/17/1990");
		objProfile.putString("Region", "CN.SH.XH");
		assertEquals("MODIFY_PROFILE_SUCCESS", ProxyAccountRequestsTest.Code(Request("SAVE_PROFILE", strUser, "secret1", objProfile, "MODIFICATION")));
		// Null user data, so the account carries no activated flag.
		AccountManager.get(AndroidHost.App()).addAccountExplicitly(new Account(strUser, TYPE), "secret1", null);

		// MODIFY_ACCOUNT, as the account settings send it: the session is checked, then the
		// profile loads, the regions of the first and second level with it.
		Open(Wizard("MODIFY_ACCOUNT"), -1);
		Activity objModify = AwaitScreen(R.layout.authenticator_modify);
		Spinner objRegion1 = (Spinner) objModify.findViewById(R.id.spin_modify_region1);
		Spinner objRegion2 = (Spinner) objModify.findViewById(R.id.spin_modify_region2);
		// The second-level spinner fills only after its region list loads, so the test waits for
		// both the adapter and its selection.
		Await(() -> objRegion2.getAdapter() != null && "CN.SH.XH".equals(Key(objRegion2.getSelectedItem())));
		assertEquals("CN.SH", Key(objRegion1.getSelectedItem()));
		assertEquals(strUser, Text(objModify, R.id.text_modify_email));
		assertEquals("Ann Lee", Text(objModify, R.id.edit_modify_name));
		assertEquals("05/17/1990", Text(objModify, R.id.edit_modify_birth));
		assertEquals("Female", ((Spinner) objModify.findViewById(R.id.spin_modify_sex)).getSelectedItem());

		Type(objModify, R.id.edit_modify_name, "Ann Wu");
		// Starts at position 1, skipping position 0; if several items match, the last one stays
		// selected.
		for (int i = 1; i < objRegion2.getCount(); i++)
		{
			if ("CN.SH.PD".equals(Key(objRegion2.getItemAtPosition(i))))
			{
				objRegion2.setSelection(i);
			}
		}
		// layout_save is the save control on this screen; the stack empties once the profile is
		// stored.
		Click(objModify, R.id.layout_save);
		Await(() -> m_lsScreens.isEmpty());
		Bundle objSaved = Request("QUERY_PROFILE", strUser, "secret1", "PROFILEQUERY").getBundleExtra("RETURN_VALUE");
		assertEquals("Ann Wu", objSaved.getString("DisplayName"));
		assertEquals("CN.SH.PD", objSaved.getString("Region"));

		// MODIFY_EMAIL: the new address is saved, mailed and verified by its link.
		String strEMail = ProxyAccountRequestsTest.NewUser();
		Activity objEMail = Open(Wizard("MODIFY_EMAIL"), -1);
		Type(objEMail, R.id.edit_change_email, strEMail);
		Click(objEMail, R.id.button_save);
		Activity objActivate = AwaitScreen(R.layout.authenticator_activate);
		// The activation screen now names the new address rather than the account ID.
		assertTrue(Text(objActivate, R.id.text_activate_title).endsWith(strEMail));
		int iToasts = ShadowToast.shownToastCount();
		Click(objActivate, R.id.button_resend_code);
		Await(() -> ShadowToast.shownToastCount() == iToasts + 1);
		assertEquals(objActivate.getString(R.string.have_sent_mail), ShadowToast.getTextOfLatestToast());
		assertEquals(1, ProxyAccountRequestsTest.Mails(strEMail).size());
		ProxyAccountRequestsTest.FollowLink(strEMail);
		Click(objActivate, R.id.button_activate);
		Await(() -> m_lsScreens.isEmpty());
		assertEquals(objActivate.getString(R.string.activate_pass), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withAnAccountOnTheDeviceASecondAddIsRefusedAndTheDebugAccountCannotBeModified() throws Exception
	{
		AccountManager objAM = AccountManager.get(AndroidHost.App());
		Account objAccount = new Account(ProxyAccountRequestsTest.NewUser(), TYPE);
		// One account of TYPE already exists, so the wizard must refuse a second one.
		objAM.addAccountExplicitly(objAccount, "secret1", null);
		Activity objWizard = AddAccount();
		Await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog objDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(objWizard.getString(R.string.support_one_account), shadowOf(objDialog).getMessage().toString());
		objDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Await(() -> m_lsScreens.isEmpty());
		// Confirming the refusal cancels the request, which AccountManager sees as
		// ERROR_CODE_CANCELED.
		assertEquals(AccountManager.ERROR_CODE_CANCELED, m_objResponse.iError);

		objAM.removeAccountExplicitly(objAccount);
		// With the first account gone, listener1 is the only account of TYPE.
		objAM.addAccountExplicitly(new Account("listener1", TYPE), "listener1", null);
		// The wizard finishes during setup for this account, so it never reaches a layout.
		assertTrue(Open(Wizard("MODIFY_ACCOUNT"), -1).isFinishing());
		assertEquals(objWizard.getString(R.string.modify_test_account_fail), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bootWithAnAccountNotActivatedPutsUpTheNotificationThatOpensPreVerify() throws Exception
	{
		String strUser = ProxyAccountRequestsTest.NewUser();
		assertEquals("CREATE_ACCOUNT_SUCCESS", ProxyAccountRequestsTest.Code(Request("CREATE_ACCOUNT", strUser, "secret1", "CREATION")));
		Bundle objExtras = new Bundle();
		objExtras.putString(MelroliaAccountAuthenticatorActivity.ACCOUNT_EXTRA_ACTIVATED, "false");
		AccountManager.get(AndroidHost.App()).addAccountExplicitly(new Account(strUser, TYPE), "secret1", objExtras);
		// BOOT_COMPLETED as ProxyReceiver gets it (the c2dm receiver's boot handling, which sleeps
		// 5 s before registering, has no part in the notification).
		new com.melrolia.C2DMProxy.ProxyReceiver().onReceive(AndroidHost.App(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Runs the work the receiver queued, so the notification exists before it is read.
		AndroidHost.Run();

		NotificationManager objNM = (NotificationManager) AndroidHost.App().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification objNotification = shadowOf(objNM).getNotification(1);
		// Ongoing, so the user cannot swipe it away while the account is not activated.
		assertTrue((objNotification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The pending intent's saved intent shows where a tap leads without sending it.
		Intent intent = shadowOf(objNotification.contentIntent).getSavedIntent();
		assertEquals(ACTION + "PRE_VERIFY_EMAIL", intent.getAction());
		assertEquals(strUser, intent.getStringExtra(MelroliaAccountAuthenticatorActivity.EXTRA_LOGIN_ACCOUNT));

		// The address is not validated yet, so the check leads to the activation screen.
		objNotification.contentIntent.send();
		Activity objActivate = AwaitScreen(R.layout.authenticator_activate);
		assertTrue(Text(objActivate, R.id.text_activate_title).endsWith(strUser));
	}

	@Test
	public void notCompleteOpensWithItsTextAndClosesOnOK() throws Exception
	{
		// Built directly, outside the stack, since no other screen starts it here.
		Activity objActivity = Robolectric.buildActivity(NotCompleteActivity.class).setup().get();
		assertEquals(objActivity.getString(R.string.header_interrupt), Text(objActivity, R.id.text_complete_title));
		assertEquals(objActivity.getString(R.string.interrupt_detail), Text(objActivity, R.id.text_complete_detail));
		assertEquals(objActivity.getString(R.string.button_ok), Text(objActivity, R.id.button_complete));
		Click(objActivity, R.id.button_complete);
		assertTrue(objActivity.isFinishing());
	}

	/** Another app's checker, which refuses the removal. */
	public static class RefusingChecker extends Service
	{
		/**
		 * Static, because the binder object is created inside onBind. Volatile, because the calls
		 * come from RemovalAllowed's thread while the test reads the count; the test resets it
		 * before use.
		 */
		static volatile int s_iAsked;

		@Override
		public IBinder onBind(Intent intent)
		{
			return new IRemovalChecker.Stub()
			{
				public boolean CanRemoveAccount()
				{
					// Counted before refusing, so the test can tell that the checker was asked
					// exactly once.
					s_iAsked++;
					return false;
				}
			};
		}
	}

	/** getAccountRemovalAllowed as AccountManager calls it, from a binder thread; the answer or null. */
	private static Bundle RemovalAllowed(Account objAccount) throws Exception
	{
		IAccountAuthenticator objAuthenticator = Authenticator();
		Response objResponse = new Response();
		// A separate thread stands in for AccountManager's binder thread, so the authenticator is
		// not called on the main looper.
		Thread objBinderThread = new Thread(() -> {
			try
			{
				objAuthenticator.getAccountRemovalAllowed(objResponse, objAccount);
			}
			catch (android.os.RemoteException e)
			{
				throw new RuntimeException(e);
			}
		});
		objBinderThread.start();
		// Waits up to 10000 for the call to return. A result that never arrived gives null below.
		assertTrue(AndroidHost.WaitFor(() -> !objBinderThread.isAlive(), 10000));
		return objResponse.lsResults.isEmpty() ? null : objResponse.lsResults.get(0);
	}

	@Test
	public void removalAsksEveryCheckerAndOneThatRefusesKeepsTheAccount() throws Exception
	{
		Account objAccount = new Account(ProxyAccountRequestsTest.NewUser(), TYPE);
		AccountManager.get(AndroidHost.App()).addAccountExplicitly(objAccount, "secret1", null);

		// No checker installed: removal is allowed and announced.
		assertTrue(RemovalAllowed(objAccount).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
		// One AccountRemovalAllowed broadcast so far, for the allowed removal.
		assertEquals(1, Sent(ACTION + "AccountRemovalAllowed"));

		// A checker that refuses: the answer is no, so AccountManager keeps the account.
		ComponentName objChecker = new ComponentName(AndroidHost.App(), RefusingChecker.class);
		Intent intent = new Intent("com.melrolia.C2DMProxy.c2dm.intent.IRemovalChecker");
		// Registers the checker and a filter for the IRemovalChecker action, so lookups by that
		// action resolve to it before it is bound.
		shadowOf(AndroidHost.App().getPackageManager()).addServiceIfNotPresent(objChecker);
		shadowOf(AndroidHost.App().getPackageManager()).addIntentFilterForService(objChecker, new IntentFilter(intent.getAction()));
		AndroidHost.BindDeclared(intent.setComponent(objChecker));
		// Reset, because the static count would otherwise carry over between runs in one JVM.
		RefusingChecker.s_iAsked = 0;
		assertFalse(RemovalAllowed(objAccount).getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
		assertEquals(1, RefusingChecker.s_iAsked);
		// Still one: the refused removal sent no further AccountRemovalAllowed broadcast.
		assertEquals(1, Sent(ACTION + "AccountRemovalAllowed"));
		// The account is still on the device after the refusal.
		assertEquals(objAccount, Kept());
	}

	@Test
	public void everyScreenOpensWithItsViewsAndEveryDialogWithItsTexts() throws Exception
	{
		// Goes through every generated layout constant by reflection, so a newly added
		// authenticator_ layout is covered without changing this code.
		for (Field objField : R.layout.class.getFields())
		{
			if (objField.getName().startsWith("authenticator_"))
			{
				// With the out-of-box and not-complete variants, which show views of their own.
				Intent intent = Wizard("CHECK_RESULT").putExtra(MelroliaAccountAuthenticatorActivity.EXTRA_UI_LAYOUT, objField.getInt(null))
						.putExtra(MelroliaAccountAuthenticatorActivity.EXTRA_IS_OOB, true).putExtra(MelroliaAccountAuthenticatorActivity.EXTRA_NOT_COMPLETE, true);
				// Each screen is built alone, outside the stack. The field name labels the
				// assertion, which shows which layout failed to open.
				assertEquals(objField.getName(), objField.getInt(null), Layout(Robolectric.buildActivity(MelroliaAccountAuthenticatorActivity.class, intent).setup().get()));
			}
		}
		Activity objProfile = Robolectric.buildActivity(MelroliaAccountAuthenticatorActivity.class,
				Wizard("CHECK_RESULT").putExtra(MelroliaAccountAuthenticatorActivity.EXTRA_UI_LAYOUT, R.layout.authenticator_modify)).setup().get();
		// Dialog ids 1 to 10 are shown one by one on the profile screen; each must be showing
		// before it is dismissed.
		for (int iDialog = 1; iDialog <= 10; iDialog++)
		{
			objProfile.showDialog(iDialog);
			Dialog objDialog = ShadowDialog.getLatestDialog();
			assertTrue("dialog " + iDialog, objDialog.isShowing());
			objDialog.dismiss();
		}
	}
}
