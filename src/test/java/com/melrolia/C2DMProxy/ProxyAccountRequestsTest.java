package com.melrolia.C2DMProxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.melrolia.C2DMProxy.c2dm.IAccountProvider;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account requests that other apps broadcast to ProxyReceiver, run against stubs/run. */
@RunWith(RobolectricTestRunner.class)
public class ProxyAccountRequestsTest
{
	private static final File OUTBOX = new File(System.getenv().getOrDefault("C2DM_STUB_DIR", "target/stubs"), "outbox");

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

	/** Broadcasts the request with a SENDER PendingIntent, as another app does, and returns the answer. */
	public static Intent Request(String strAction, String strUser, String strPassword, Bundle objExtras, String strAnswer)
	{
		Intent intent = new Intent(ProxyReceiver.ACTION_PREFIX + "." + strAction);
		// An empty broadcast PendingIntent fills the SENDER extra in place of a calling app's own.
		intent.putExtra("SENDER", PendingIntent.getBroadcast(AndroidHost.App(), 0, new Intent(), 0));
		intent.putExtra("USER_ID", strUser);
		intent.putExtra("USER_PASSWORD", strPassword);
		if (objExtras != null)
		{
			intent.putExtras(objExtras);
		}
		// Counted before broadcasting, so only answers to this request are considered.
		int iSent = shadowOf(AndroidHost.App()).getBroadcastIntents().size();
		AndroidHost.Broadcast(intent);
		Intent[] objAnswer = new Intent[1];
		// Polls for up to 30 s, running AndroidHost between polls; the first intent after iSent
		// with the answer action wins.
		AndroidHost.WaitFor(() -> {
			List<Intent> lsSent = shadowOf(AndroidHost.App()).getBroadcastIntents();
			for (int i = iSent; i < lsSent.size(); i++)
			{
				if (strAnswer.equals(lsSent.get(i).getAction()))
				{
					objAnswer[0] = lsSent.get(i);
					return true;
				}
			}
			return false;
		}, 30000);
		// A null answer means the wait timed out.
		assertNotNull(strAnswer + " never came", objAnswer[0]);
		return objAnswer[0];
	}

	public static String Code(Intent intent)
	{
		// The code comes as the ResultCode's toString text, so tests compare against toString().
		return intent.getStringExtra("RESULT_CODE");
	}

	public static String NewUser()
	{
		// Eight characters of a random UUID give a new id on every call, so runs don't collide
		// with accounts left on the backend.
		return "u" + UUID.randomUUID().toString().substring(0, 8) + "@mail.example";
	}

	private static Bundle Profile(String... aryPairs)
	{
		Bundle objProfile = new Bundle();
		// Arguments come as key and value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last key.
		for (int i = 0; i < aryPairs.length; i += 2)
		{
			objProfile.putString(aryPairs[i], aryPairs[i + 1]);
		}
		Bundle objExtras = new Bundle();
		// The profile is nested under USER_PROFILE, the key that the profile and e-mail requests
		// here send.
		objExtras.putBundle("USER_PROFILE", objProfile);
		return objExtras;
	}

	/** The mails in the stand-in's outbox addressed to strTo, oldest first. */
	public static List<String> Mails(String strTo) throws Exception
	{
		List<String> lsMails = new ArrayList<>();
		File[] aryFiles = OUTBOX.listFiles();
		// listFiles gives null when the directory doesn't exist, which yields an empty list.
		if (aryFiles != null)
		{
			// Sorted by modification time, oldest first, so the last element is the newest mail.
			Arrays.sort(aryFiles, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
			for (File objFile : aryFiles)
			{
				String strMail = new String(Files.readAllBytes(objFile.toPath()), "UTF-8");
				// A mail matches only if its first line is exactly "To: " plus the address.
				if (strMail.startsWith("To: " + strTo + "\n"))
				{
					lsMails.add(strMail);
				}
			}
		}
		return lsMails;
	}

	/** Follows the activation link of the newest mail to strTo, as its reader would. */
	public static void FollowLink(String strTo) throws Exception
	{
		List<String> lsMails = Mails(strTo);
		// The newest mail must hold an Activate.aspx link whose code is made of word characters.
		Matcher objLink = Pattern.compile("http\\S*Activate\\.aspx\\?code=\\w+").matcher(lsMails.get(lsMails.size() - 1));
		assertTrue(objLink.find());
		try (InputStream objIn = new URL(objLink.group()).openStream())
		{
			// Reading the whole response makes sure the request completes.
			objIn.readAllBytes();
		}
	}

	static String Created(String strUser)
	{
		Intent objAnswer = Request("CREATE_ACCOUNT", strUser, "secret1", null, DeviceRegistrar.ACTION_CREATION);
		assertEquals(ResultCode.CREATE_ACCOUNT_SUCCESS.toString(), Code(objAnswer));
		// SERVICE_NAME is the service the account lives on; the tests expect "localhost".
		return objAnswer.getStringExtra("SERVICE_NAME");
	}

	@Test
	public void createAccountAnswersWithTheServiceAndRefusesATakenID()
	{
		String strUser = NewUser();
		assertEquals("localhost", Created(strUser));
		// The same id with another password is refused as an auth issue.
		assertEquals(ResultCode.CREATE_ACCOUNT_AUTH_ISSUE.toString(),
				Code(Request("CREATE_ACCOUNT", strUser, "other", null, DeviceRegistrar.ACTION_CREATION)));
	}

	@Test
	public void verifyAccountMakesTheMissingXMPPAccountAndRefusesAWrongPassword()
	{
		// The pusher has a backend account and, on a fresh stand-in, no XMPP account yet.
		Intent objAnswer = Request("VERIFY_ACCOUNT", "pusher1", "pusher1", null, DeviceRegistrar.ACTION_VERIFICATION);
		assertEquals(ResultCode.VERIFY_ACCOUNT_SUCCESS.toString(), Code(objAnswer));
		assertEquals("localhost", objAnswer.getStringExtra("SERVICE_NAME"));
		// A wrong password for an existing account gives the auth issue code, not a general
		// failure.
		assertEquals(ResultCode.VERIFY_ACCOUNT_AUTH_ISSUE.toString(),
				Code(Request("VERIFY_ACCOUNT", "pusher1", "wrong", null, DeviceRegistrar.ACTION_VERIFICATION)));
	}

	@Test
	public void checkAccountTellsAFreeIDFromATakenOne()
	{
		String strFree = NewUser();
		assertEquals(ResultCode.CHECK_ACCOUNT_SUCCESS.toString(), Code(Request("CHECK_ACCOUNT", strFree, null, null, DeviceRegistrar.ACTION_ACCOUNTCHECK)));
		assertEquals(ResultCode.CHECK_ACCOUNT_EXIST.toString(), Code(Request("CHECK_ACCOUNT", "pusher1", null, null, DeviceRegistrar.ACTION_ACCOUNTCHECK)));
		// The password check wants an ID that exists.
		assertEquals(ResultCode.CHECK_ACCOUNT_FAIL.toString(), Code(Request("PW_CHECK_ACCOUNT", strFree, null, null, DeviceRegistrar.ACTION_PWACCOUNTCHECK)));
		assertEquals(ResultCode.CHECK_ACCOUNT_SUCCESS.toString(), Code(Request("PW_CHECK_ACCOUNT", "pusher1", null, null, DeviceRegistrar.ACTION_PWACCOUNTCHECK)));
	}

	@Test
	public void savedProfileComesBackFromQueryProfile()
	{
		String strUser = NewUser();
		Created(strUser);
		// Region takes a second-level code, the kind that the region test lists under CN.SH.
		assertEquals(ResultCode.MODIFY_PROFILE_SUCCESS.toString(), Code(Request("SAVE_PROFILE", strUser, "secret1",
				Profile("DisplayName", "Ann Lee", "Sex", "F", "Region", "CN.SH.XH"), DeviceRegistrar.ACTION_MODIFICATION)));

		Intent objAnswer = Request("QUERY_PROFILE", strUser, "secret1", null, DeviceRegistrar.ACTION_PROFILEQUERY);
		assertEquals(ResultCode.QUERY_PROFILE_SUCCESS.toString(), Code(objAnswer));
		Bundle objProfile = objAnswer.getBundleExtra("RETURN_VALUE");
		assertEquals("Ann Lee", objProfile.getString("DisplayName"));
		assertEquals("F", objProfile.getString("Sex"));
		assertEquals("CN.SH.XH", objProfile.getString("Region"));
	}

	@Test
	public void queryRegionGivesTheFirstLevelThenTheSecondUnderOneOfItsNames()
	{
		Bundle objExtras = new Bundle();
		objExtras.putInt("ADMIN_LEVEL", 1);
		objExtras.putString("ADMIN_NAME", "CN");
		Intent objAnswer = Request("QUERY_REGION", "listener1", "listener1", objExtras, DeviceRegistrar.ACTION_REGIONQUERY);
		assertEquals(ResultCode.QUERY_REGION_SUCCESS.toString(), Code(objAnswer));
		// Level 1 under CN returns codes such as CN.SH as keys, with display names as values.
		assertEquals("Shanghai", objAnswer.getBundleExtra("RETURN_VALUE").getString("CN.SH"));

		objExtras.putInt("ADMIN_LEVEL", 2);
		objExtras.putString("ADMIN_NAME", "CN.SH");
		Bundle objSecond = Request("QUERY_REGION", "listener1", "listener1", objExtras, DeviceRegistrar.ACTION_REGIONQUERY).getBundleExtra("RETURN_VALUE");
		assertEquals("Xuhui", objSecond.getString("CN.SH.XH"));
		// Only children of the named region come back.
		assertNull(objSecond.getString("CN.BJ.DC"));
	}

	@Test
	public void emailIsSavedVerifiedAndActivatedOnlyAfterTheMailsLink() throws Exception
	{
		String strUser = NewUser();
		String strEMail = NewUser();
		Created(strUser);
		Intent objSaved = Request("SAVE_EMAIL", strUser, "secret1", Profile("EMail", strEMail), DeviceRegistrar.ACTION_EMAILSAVE);
		assertEquals(ResultCode.SAVE_EMAIL_SUCCESS.toString(), Code(objSaved));
		assertEquals(strEMail, objSaved.getStringExtra("RETURN_VALUE"));

		Intent objQueried = Request("QUERY_EMAIL", strUser, "secret1", null, DeviceRegistrar.ACTION_EMAILQUERY);
		assertEquals(ResultCode.QUERY_EMAIL_SUCCESS.toString(), Code(objQueried));
		assertEquals(strEMail, objQueried.getBundleExtra("RETURN_VALUE").getString("EMail"));

		assertEquals(ResultCode.VERIFY_EMAIL_SUCCESS.toString(), Code(Request("VERIFY_EMAIL", strUser, "secret1", null, DeviceRegistrar.ACTION_EMAILVERIFY)));
		// VERIFY_EMAIL sends exactly one mail to the saved address.
		assertEquals(1, Mails(strEMail).size());
		// Activation fails until the mailed link has been followed.
		assertEquals(ResultCode.ACTIVATE_EMAIL_FAIL.toString(), Code(Request("ACTIVATE_EMAIL", strUser, "secret1", null, DeviceRegistrar.ACTION_EMAILACTIVATE)));

		FollowLink(strEMail);
		assertEquals(ResultCode.ACTIVATE_EMAIL_SUCCESS.toString(), Code(Request("ACTIVATE_EMAIL", strUser, "secret1", null, DeviceRegistrar.ACTION_EMAILACTIVATE)));
	}

	@Test
	public void getPasswordMailsTheAccountAndRefusesAnUnknownID() throws Exception
	{
		String strUser = NewUser();
		Created(strUser);
		// GET_PASSWORD sends the user id in the password field as well.
		assertEquals(ResultCode.GET_PASSWORD_SUCCESS.toString(), Code(Request("GET_PASSWORD", strUser, strUser, null, DeviceRegistrar.ACTION_PASSWORDGET)));
		// The mail goes to the user id, which NewUser makes an address, and it carries the
		// account's password.
		assertTrue(Mails(strUser).get(0).contains("secret1"));
		String strUnknown = NewUser();
		assertEquals(ResultCode.GET_PASSWORD_AUTH_ISSUE.toString(), Code(Request("GET_PASSWORD", strUnknown, strUnknown, null, DeviceRegistrar.ACTION_PASSWORDGET)));
	}

	@Test
	public void anEmptyUserIDIsRefusedBeforeTheBackend()
	{
		// No backend: the answer comes all the same, before any call.
		org.robolectric.shadows.ShadowSystemProperties.override("ro.c2dm.server.url", "http://localhost:9/");
		for (String[] aryRequest : new String[][] {{"CREATE_ACCOUNT", DeviceRegistrar.ACTION_CREATION}, {"QUERY_PROFILE", DeviceRegistrar.ACTION_PROFILEQUERY},
				{"CHECK_ACCOUNT", DeviceRegistrar.ACTION_ACCOUNTCHECK}, {"GET_PASSWORD", DeviceRegistrar.ACTION_PASSWORDGET}})
		{
			// An empty USER_ID must be refused for every kind of request.
			assertEquals(ResultCode.PARAMETER_INCORRECT.toString(), Code(Request(aryRequest[0], "", "x", null, aryRequest[1])));
		}
	}

	@Test
	public void providerServiceAnswersThroughItsBinder() throws Exception
	{
		String strUser = NewUser();
		Created(strUser);
		AccountManager objAM = AccountManager.get(AndroidHost.App());
		Account objAccount = new Account(strUser, "com.melrolia.account");
		// The provider reads this account of type com.melrolia.account, whose stored password is
		// secret1.
		objAM.addAccountExplicitly(objAccount, "secret1", null);

		// Binds the service that the manifest declares for this action, as bindService would.
		IAccountProvider objProvider = IAccountProvider.Stub.asInterface(AndroidHost.BindDeclared(new Intent("com.melrolia.C2DMProxy.c2dm.intent.IAccountProvider")));
		String strDefault = objProvider.GetDefaultCookieContainer();
		// Both values are session cookies before any user login.
		assertTrue(strDefault.startsWith("ASP.NET_SessionId="));
		assertTrue(objProvider.GetDefaultSessionID().startsWith("ASP.NET_SessionId="));

		// Not activated yet: no session, and the wizard is sent to verify the e-mail.
		assertFalse(objProvider.IsUserActivated());
		assertNull(objProvider.GetUserSessionID());
		// The provider started an activity with the VERIFY_EMAIL action.
		assertEquals("com.melrolia.C2DMProxy.c2dm.intent.VERIFY_EMAIL", shadowOf(AndroidHost.App()).getNextStartedActivity().getAction());
		// IsUserActivated follows the account_activated user data.
		objAM.setUserData(objAccount, "account_activated", "true");
		assertTrue(objProvider.IsUserActivated());

		String strUserCookie = objProvider.GetUserSessionID();
		// The access token is the session value between the equals sign and the first semicolon.
		assertEquals(strUserCookie.substring("ASP.NET_SessionId=".length(), strUserCookie.indexOf(';')), objProvider.GetAccessToken(strUserCookie));
		assertTrue(objProvider.GetEntryURL(strUserCookie).endsWith("Login.asmx"));
		assertTrue(objProvider.GetServerURL(strUserCookie, "ServerPush").endsWith("ServerPush.asmx"));
		// EMailValidated is false because no mail link was followed.
		assertEquals("false", objProvider.GetUserProfile(strUserCookie, "EMailValidated"));
		// The created user's e-mail is the user id itself.
		assertEquals(strUser, objProvider.GetProfile(objProvider.GetEntryURL(strUserCookie), strUserCookie, "EMail"));

		// Without the GET_PASSWORD permission the password reads as null and updates leave the
		// stored one alone.
		assertNull(objProvider.GetUserPassword());
		objProvider.UpdateUserPassword("changed");
		assertEquals("secret1", objAM.getPassword(objAccount));
		// Once the permission is granted, both reading and updating the password work.
		shadowOf(AndroidHost.App()).grantPermissions("com.melrolia.C2DMProxy.permission.GET_PASSWORD");
		objProvider.UpdateUserPassword("changed");
		assertEquals("changed", objProvider.GetUserPassword());
	}
}
