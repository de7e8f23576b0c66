/*
 * Runs a multi-screen wizard for this app's single device account: signing in, creating an
 * account, editing the profile, saving and verifying an e-mail address, and recovering a password.
 * Each screen is a new instance of this same activity. onCreate picks the layout from the intent
 * action and the EXTRA_UI_LAYOUT extra, and InitUI wires that layout. Screens usually open the
 * next one with startActivityForResult. A screen closes back by returning EXTRA_PROCESS_COMPLETE
 * with a target layout, and onActivityResult in each parent either stops there or finishes too,
 * unwinding the stack. Server work goes through AuthenticatorThread, which broadcasts a request
 * inside the package, gets the reply in its own receiver, and hands the outcome to ProcessFinish
 * through shared fields such as m_aryProfile, m_aryRegion and m_strService.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.melrolia.C2DMProxy.CDAHandler;
import com.melrolia.C2DMProxy.Prefs;
import com.melrolia.C2DMProxy.ResultCode;
import com.melrolia.C2DMProxy.Services.DictionaryEntry;
import com.melrolia.C2DMProxy_Infocus.Manifest;
import com.melrolia.C2DMProxy_Infocus.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

import org.xbill.DNS.utils.base16;

/**
 * Besides the wizard screens, the class hides and re-adds its own window decor view around child
 * launches, so only the top screen of the stack is drawn over the dimmed background.
 */
public class MelroliaAccountAuthenticatorActivity extends AccountAuthenticatorActivity {	
	/**
	 * Key of the account user data that KeepAccountOnDevice fills with the SERVICE_NAME returned
	 * by the login or creation reply.
	 */
	public static final String ACCOUNT_EXTRA_SERVICE =		"account_service";
	/**
	 * Key of the account user data that holds "false" when the account is added and becomes "true"
	 * once ProcessFinish sees a successful e-mail activation.
	 */
	public static final String ACCOUNT_EXTRA_ACTIVATED =	"account_activated";
	public static final String EXTRA_LOGIN_ACCOUNT =		"login_account";
	public static final String EXTRA_LOGIN_ACCOUNT_PW =		"login_account_pw";
	public static final String EXTRA_EMAIL =				"email";
	public static final String EXTRA_CREATING =				"creating";
	/**
	 * Carries a layout resource id. On a launch intent it picks the screen InitUI builds. On a
	 * result intent it names the screen where unwinding stops, and -1 matches no screen built by
	 * InitUI, so every such screen closes.
	 */
	public static final String EXTRA_UI_LAYOUT =			"ui_layout";	
	public static final String EXTRA_IS_OOB =				"is_oob";
	public static final String EXTRA_NOT_COMPLETE =			"not_complete";
	/**
	 * Set to true on every result made by CloseAllActivity. onActivityResult treats only results
	 * carrying it as a request to unwind.
	 */
	public static final String EXTRA_PROCESS_COMPLETE =		"process_complete";
		
	private static final String TAG = "C2DM";
	
	/**
	 * Ids for showDialog and onCreateDialog. onDestroy dismisses every id from DIALOG_CHECKING up
	 * to DIALOG_MAX - 1, so new ids must stay contiguous and below DIALOG_MAX.
	 */
	private static final int DIALOG_CHECKING =		1;
	private static final int DIALOG_CREATING =		2;
	private static final int DIALOG_SAVING =		3;
	private static final int DIALOG_DATE_PICKER =	4;
	private static final int DIALOG_ONLY_ONE_ACCOUNT = 5;
	private static final int DIALOG_LOADING = 		6;
	private static final int DIALOG_SENDING = 		7;
	private static final int DIALOG_VERIFY_FAIL = 	8;
	private static final int DIALOG_NOT_MATCH = 	9;
	private static final int DIALOG_CAN_NOT_SAVE = 	10;
	private static final int DIALOG_MAX = 			11;
	
	private static final int TYPE_WIMAX = 6;
	
	/**
	 * Only REQUEST_CODE_DEFAULT launches hide this screen's window. REQUEST_CODE_WIFI results go
	 * to the pending network callback, and REQUEST_CODE_INTERRUPT results close the whole stack.
	 */
	private static final int REQUEST_CODE_DEFAULT = 0;
	private static final int REQUEST_CODE_WIFI = 1;
	private static final int REQUEST_CODE_INTERRUPT = 2;
	
	/**
	 * Layout id passed to InitUI, or -1 when this instance never built a screen. onResume,
	 * onKeyDown, onUserLeaveHint and onActivityResult all branch on it.
	 */
	private int				m_iLayout = -1;
	/**
	 * True while the decor view is detached from the window manager. onResume and onDestroy re-add
	 * it and clear the flag, so an add is never done twice.
	 */
	private boolean			m_blHide = false;
	/**
	 * Set only when the sign screen gets both credentials as extras and starts logging in from
	 * InitUI. startActivityForResult then leaves that sign screen visible.
	 */
	private boolean			m_blAutoLogin = false;
	/**
	 * Set by every startActivityForResult and cleared in onPause and at the end of onResume. It is
	 * still true in onResume only when a child was launched before this instance's first resume,
	 * and then onResume does not re-add the window.
	 */
	private boolean			m_blStartForResult = false;
	/**
	 * Set when KeepAccountOnDevice has added the account. finish() reads it and clears it so the
	 * account result is reported once.
	 */
	private boolean 		m_blAcocuntAdded = false;
	/**
	 * Set in onRestoreInstanceState. The empty root screen then opens NotCompleteActivity on
	 * resume instead of starting the wizard again.
	 */
	private boolean 		m_blInterrupt = false;
	
	/**
	 * The current background request. Handlers replace it with a new thread. Some start it at
	 * once; the rest leave it in the NEW state, and onResume starts it.
	 */
	private AuthenticatorThread m_tProcess = null;
	
	/**
	 * Starts from the EXTRA_EMAIL extra. The EMAILSAVE reply overwrites it with the address the
	 * server returns, and it is forwarded to the verify-email screen.
	 */
	private String 					m_strEMail;	
	/**
	 * SERVICE_NAME from a successful login or creation reply, stored as account user data by
	 * KeepAccountOnDevice.
	 */
	private String 			m_strService;
	
	/**
	 * The spinner the last successful region reply was for. The receiver sets it and ProcessFinish
	 * fills it with m_aryRegion.
	 */
	private Spinner	m_spinTargetRegion = null;
	
	/**
	 * Profile bundle from the profile or e-mail query reply, read afterwards by ProcessFinish to
	 * fill the form.
	 */
	private Bundle 	m_aryProfile;		
	/**
	 * Region entries from the last region reply, with keys trimmed by BundleToDictionaryEntry.
	 */
	private DictionaryEntry<String, String>[] m_aryRegion;
	
	LinearLayout 	m_objLayout = null;
	LinearLayout 	m_objLayout_root = null;
	LinearLayout 	m_objLayout_edit1 = null;
	LinearLayout 	m_objLayout_save = null;
	LinearLayout 	m_objLayout_create1 = null;
	LinearLayout 	m_objLayout_create2 = null;
	TextView 		m_txtTitle = null;
	TextView 		m_txtDetail = null;
	TextView 		m_txtEmail = null;
	EditText 		m_editAccount = null;
	EditText 		m_editActivationCode = null;
	EditText 		m_editPassword = null;
	EditText		m_editPassword2 = null;
	EditText 		m_editEmail = null;
	TextView 		m_txtCreateAccount = null;
	TextView 		m_txtForgotPassword = null;
	CheckBox  		m_checkShowPassword = null;
	EditText 		m_editName = null;
	EditText 		m_editBirthday = null;
	Spinner	  		m_spinSex = null;
	Spinner	 	 	m_spinRegion1 = null;
	Spinner  		m_spinRegion2 = null;
	ImageView 		m_imgProgress = null;
	Button			m_btnBack = null;
	Button 			m_btnSignIn = null;
	Button 			m_btnCreate = null;
	Button 			m_btnGetPassword = null;
	Button 			m_btnActivate = null;
	Button 			m_btnSave = null;
	Button 			m_btnSkip = null;
	Button 			m_btnOK = null;
	Button			m_btnResendMail = null;
	
	String 			m_strUserID = null;
	String 			m_strPassword = null;
	/**
	 * Region code from the loaded profile. It guides the automatic selection of the first-level
	 * and then the second-level region spinner, and it is set to null once the second level has
	 * been matched.
	 */
	String 			m_strRegion = null;
	/**
	 * True while a new account is being created rather than an existing profile edited. It changes
	 * the modify and email screens, Back handling and what ProcessFinish does after a save.
	 */
	boolean			m_blCreating = false;	
	boolean	 		m_blIsOOB = false;	
	boolean			m_blNotComplete = false;
	
	/**
	 * Callback waiting for the Wi-Fi picker launched by CheckNetworkAvailable. onActivityResult
	 * calls it for REQUEST_CODE_WIFI. A second check before the picker returns replaces it.
	 */
	CheckNetworkCallback m_fnCallback = null;
	
	/**
	 * Picks the screen in three steps. First, the three result actions and VERIFY_EMAIL always
	 * render a layout. Next, with an account present, other actions use the stored name and
	 * password. Finally, with no account, only MODIFY_MAIN or the empty start screen can run.
	 * Every branch calls super.onCreate exactly once, because the platform throws if a subclass
	 * skips it. Any branch added here must do the same.
	 */
	@Override
	protected void onCreate(Bundle icicle) 
	{
		Log.d(TAG, "onCreate");
		
		Intent intent = null;
		String strAction = null;
		Window window = getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		
		// Dims whatever is behind this window to half brightness. This gives the stacked wizard
		// screens their shaded backdrop.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		lp.dimAmount = 0.5f;
		getWindow().setAttributes(lp);
		
		intent = getIntent();
		if (intent != null)
		{
			strAction = intent.getAction();
			m_strUserID = intent.getStringExtra(EXTRA_LOGIN_ACCOUNT);
			m_strPassword = intent.getStringExtra(EXTRA_LOGIN_ACCOUNT_PW);
			m_strEMail = intent.getStringExtra(EXTRA_EMAIL);
			m_blCreating = intent.getBooleanExtra(EXTRA_CREATING, false);
			m_blIsOOB = intent.getBooleanExtra(EXTRA_IS_OOB, false);
			m_blNotComplete = intent.getBooleanExtra(EXTRA_NOT_COMPLETE, false);
		}			
		// These actions render whether or not an account exists. The three result actions fall
		// back to the first screen when no layout extra is given, while VERIFY_EMAIL always opens
		// the activate screen.
		if (strAction != null)
		{			
			if (strAction.equals("com.melrolia.C2DMProxy.c2dm.intent.LOGIN_RESULT"))
			{
				InitUI(intent.getIntExtra(EXTRA_UI_LAYOUT, R.layout.authenticator_first), intent);
				
				super.onCreate(icicle);
				
				return;
			}
			else if (strAction.equals("com.melrolia.C2DMProxy.c2dm.intent.PASSWORDGET_RESULT"))
			{				
				InitUI(intent.getIntExtra(EXTRA_UI_LAYOUT, R.layout.authenticator_first), intent);
				
				super.onCreate(icicle);
				
				return;
			}
			else if (strAction.equals("com.melrolia.C2DMProxy.c2dm.intent.CHECK_RESULT"))
			{				
				InitUI(intent.getIntExtra(EXTRA_UI_LAYOUT, R.layout.authenticator_first), intent);
				
				super.onCreate(icicle);
				
				return;
			}
			else if (strAction.equals("com.melrolia.C2DMProxy.c2dm.intent.VERIFY_EMAIL"))
			{
				InitUI(R.layout.authenticator_activate, intent);
				
				super.onCreate(icicle);
				
				return;
			}
		}
		
		// Only one account of this type is supported, so every branch below works on
		// aryAccounts[0] alone.
		Account[] aryAccounts = AccountManager.get(this).getAccountsByType("com.melrolia.account");
		if ((aryAccounts.length > 0))
		{
			// With an action and an existing account, the stored account overrides any credentials
			// from the extras. Its name becomes m_strUserID and its stored password becomes
			// m_strPassword.
			if (strAction != null)
			{
				m_strUserID = aryAccounts[0].name;
				// The account named "listener1" can never be modified. This path shows a message
				// and finishes, and still calls super.onCreate, as the lifecycle requires.
				if (m_strUserID.equals("listener1"))
				{
					Toast.makeText(this, getText(R.string.modify_test_account_fail), Toast.LENGTH_LONG).show();
					
					finish();
					
					super.onCreate(icicle);
				}
				else
				{
					m_strPassword = AccountManager.get(this).getPassword(aryAccounts[0]);
					
					// MODIFY_ACCOUNT shows only a loading dialog. Once the network is confirmed,
					// it checks the provider service for a user cookie before it opens the
					// editable profile.
					if (strAction.equals("com.melrolia.C2DMProxy.c2dm.intent.MODIFY_ACCOUNT"))
					{
						// A positive panel theme id replaces the default theme. Zero or a negative
						// value keeps the default.
						int iTheme = ThemeControl.GetPanelTheme(this);
						if (iTheme > 0)
						{
							setTheme(iTheme);
						}
						
						showDialog(DIALOG_LOADING);
						
						//1. Check network available
						CheckNetworkAvailable(new CheckNetworkCallback() 
						{
							public void Connected() 
							{
								// The service check runs on a worker thread because it blocks for
								// up to two seconds waiting for the binding.
								Thread t = new Thread(new Runnable() 
								{
								        @Override
								        public void run() 
								        {
								    		// The lock is taken before bindService.
								    		// onServiceConnected, which also locks svcConn,
								    		// therefore cannot call notify until this thread is
								    		// already in wait, so the wake-up cannot be lost. wait
								    		// releases the lock while it sleeps.
								    		synchronized(svcConn) 
								    		{
								    			objService = null;
								    			bindService(new Intent("com.melrolia.C2DMProxy.c2dm.intent.IAccountProvider").setClassName(getPackageName(), ProviderService.class.getName()), svcConn, Context.BIND_AUTO_CREATE);

								    			try 
								    			{
								    				// Returns on notify or after 2000 ms. If objService
								    				// is still null after that, the bind timed out or
								    				// failed, and the activity just finishes.
								    				svcConn.wait(2000);
										    		Log.d(TAG, "after svcConn.wait()");

										    		if(objService == null) 
										    		{
										    			Log.e(TAG, "no service is bound");
										    		} 
										    		else 
										    		{
										    			final String strCookieContainer = objService.GetUserCookieContainer();
										    			// A null cookie container does nothing visible. An
										    			// empty one reports the failed query. Any other
										    			// value opens a new screen with the empty2 layout,
										    			// which launches the profile editor.
										    			if (strCookieContainer != null) 
										    			{
										    				runOnUiThread(new Runnable() 
									    					{
										    					public void run() 
										    					{
										    						if (strCookieContainer.equals("")) 
										    						{
										    							try
										    							{
										    								dismissDialog(DIALOG_LOADING);
										    							}
										    							catch (IllegalArgumentException e)
										    							{}
										    							
										    							Toast.makeText(MelroliaAccountAuthenticatorActivity.this, R.string.query_profile_fail, Toast.LENGTH_LONG).show();
										    						}
										    						else 
										    						{
										    							Intent intent = new Intent();
												    					intent.setClass(MelroliaAccountAuthenticatorActivity.this, MelroliaAccountAuthenticatorActivity.class);
												    					intent.putExtra(EXTRA_UI_LAYOUT, R.layout.authenticator_empty2);						    				
												    					startActivity(intent);
										    						}
										    					}
										    				});
											    		}
										    		}
							    				} 
								    			catch (Exception e) 
								    			{
								    				e.printStackTrace();
												}
								    			finally
								    			{
								    				// Always unbinds, even when the remote call throws,
								    				// so no service connection is left behind once this
								    				// activity finishes.
								    				unbindService(svcConn);
								    			}
								    			
								    			// Called from the worker thread after the UI
								    			// runnable has been posted. The posted runnable
								    			// still runs after finish.
								    			finish();
								    		}
								        }
								});

								t.start();
							}
							
							// The user backed out of the Wi-Fi picker, so the whole wizard stack
							// closes.
							public void Cancel()
							{
								CloseAllActivity(-1);
							}
						});
					}
					else if (strAction.equals("com.melrolia.C2DMProxy.c2dm.intent.MODIFY_MAIN"))
					{			
						InitUI(R.layout.authenticator_modify, intent);				
					}
					else if (strAction.equals("com.melrolia.C2DMProxy.c2dm.intent.MODIFY_EMAIL"))
					{	
						InitUI(R.layout.authenticator_email, intent);
					}
					else if (strAction.equals("com.melrolia.C2DMProxy.c2dm.intent.PRE_VERIFY_EMAIL"))
					{
						int iTheme = ThemeControl.GetPanelTheme(this);
						if (iTheme > 0)
						{
							setTheme(iTheme);
						}
						
						showDialog(DIALOG_CHECKING);
						
						//1. Check network available
						CheckNetworkAvailable(new CheckNetworkCallback() 
						{
							public void Connected() 
							{
								Thread t = new Thread(new Runnable() 
								{
								        @Override
								        public void run() 
								        {
								    		synchronized(svcConn) 
								    		{
								    			objService = null;
								    			bindService(new Intent("com.melrolia.C2DMProxy.c2dm.intent.IAccountProvider").setClassName(getPackageName(), ProviderService.class.getName()), svcConn, Context.BIND_AUTO_CREATE);

								    			try 
								    			{
								    				svcConn.wait(2000);
										    		Log.d(TAG, "after svcConn.wait()");

										    		if(objService == null) 
										    		{
										    			Log.e(TAG, "no service is bound");
										    		} 
										    		else 
										    		{
										    			final String strCookieContainer = objService.GetUserCookieContainer();
										    			if (strCookieContainer != null) 
										    			{
										    				runOnUiThread(new Runnable() 
									    					{
										    					public void run() 
										    					{
										    						// An empty cookie container means the user query
										    						// failed. The checking dialog is closed, and
										    						// dismissDialog's IllegalArgumentException is
										    						// ignored in case the dialog is already gone.
										    						if (strCookieContainer.equals("")) 
										    						{
										    							try
										    							{
										    								dismissDialog(DIALOG_CHECKING);
										    							}
										    							catch (IllegalArgumentException e)
										    							{}
										    							
										    							Toast.makeText(MelroliaAccountAuthenticatorActivity.this, R.string.query_profile_fail, Toast.LENGTH_LONG).show();
										    						}
										    						else
										    						{										    							
										    							Toast.makeText(MelroliaAccountAuthenticatorActivity.this, R.string.activate_pass, Toast.LENGTH_LONG).show();
										    						}
										    					}
										    				});
											    		}
										    		}
							    				} 
								    			catch (Exception e) 
								    			{
								    				e.printStackTrace();
												}
								    			finally
								    			{
								    				unbindService(svcConn);
								    			}
								    			
								    			finish();
								    		}
								        }
								});

								t.start();
							}
							
							public void Cancel()
							{
								CloseAllActivity(-1);
							}
						});
					}
					else if (strAction.equals("com.melrolia.C2DMProxy.c2dm.intent.VERIFY_EMAIL"))
					{
						InitUI(R.layout.authenticator_activate, intent);						
					}
					else if (strAction.equals("com.melrolia.C2DMProxy.c2dm.intent.COMPLETE"))
					{
						InitUI(R.layout.authenticator_complete, intent);
					}
					else if (strAction.equals("com.melrolia.C2DMProxy.c2dm.intent.ACTIVATE"))
					{
						InitUI(R.layout.authenticator_activating, intent);
					}				
					
					super.onCreate(icicle);
				}
			}
			else
			{
				if (intent.getIntExtra(EXTRA_UI_LAYOUT, R.layout.authenticator_empty) == R.layout.authenticator_empty2)
				{
					InitUI(R.layout.authenticator_empty2, intent);
					
					super.onCreate(icicle);
				}
				else
				{
					int iTheme = ThemeControl.GetPanelTheme(this);
					if (iTheme > 0)
					{
						setTheme(iTheme);
					}
					
					// The thread stays in the NEW state here. onResume starts it once this
					// instance is in the foreground.
					m_tProcess = new AuthenticatorThread(this, AuthenticatorThread.METHOD_SHOW_ONLY_ONE);
					
					super.onCreate(icicle);
				}						
			}
		}
		else 
		{
			// With no account, MODIFY_MAIN is still allowed. It is the profile form the account
			// check opens during creation, with EXTRA_CREATING set.
			if (strAction != null && strAction.equals("com.melrolia.C2DMProxy.c2dm.intent.MODIFY_MAIN"))
			{			
				InitUI(R.layout.authenticator_modify, intent);
				
				super.onCreate(icicle);
			}
			else
			{
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				
				// Removes notification id 1, the ongoing one posted by the activate screen,
				// because a fresh wizard start replaces that pending verification.
				nm.cancel(1);
				
				// The default is the empty root screen, which shows no UI. Its onResume case
				// starts the thread that opens the first screen.
				InitUI(intent.getIntExtra(EXTRA_UI_LAYOUT, R.layout.authenticator_empty), intent);
				
				super.onCreate(icicle);
				
				// Turns off the window animations of the invisible root so it appears and
				// disappears without a transition.
				getWindow().setWindowAnimations(0);
			}
		}
	}
	
	/**
	 * Written by the connection callback on the main thread and read by the worker threads while
	 * holding the svcConn lock. Each check sets it to null before binding, so a stale value from
	 * an earlier bind cannot look like success.
	 */
	private IAccountProvider objService = null;
	/**
	 * One connection object is shared by every service check in this activity. It is also the
	 * monitor the checks wait on.
	 */
	private ServiceConnection svcConn = new ServiceConnection() 
	{
   		public void onServiceConnected(ComponentName className, IBinder binder) 
   		{ 
   			Log.d(TAG, "IAccountProvider onServiceConnected()");
   			synchronized(svcConn) 
   			{
   				objService = IAccountProvider.Stub.asInterface(binder);
   				// Wakes the worker thread that is waiting up to 2000 ms in svcConn.wait.
   				svcConn.notify();
   			}
   		}

   		public void onServiceDisconnected(ComponentName className) 
   		{
   			Log.d(TAG, "IAccountProvider onServiceDisconnected()");
   			objService = null;
   		}
   	};
	   
	/**
	 * When this instance added the account, finish reports the account name and type both as the
	 * authenticator result and as the activity result, so whoever asked AccountManager to add the
	 * account receives it. The flag is cleared first, so repeated finish calls report only once.
	 * overridePendingTransition(0, 0) removes the closing animation.
	 */
	@Override
	public void finish()
	{
		Log.d(TAG, "finish");
		
		Account[] aryAccounts = AccountManager.get(this).getAccountsByType("com.melrolia.account");
		
		if (m_blAcocuntAdded && (aryAccounts.length > 0))
		{
			m_blAcocuntAdded = false;
			
 			Log.i(TAG, "setAccountAuthenticatorResult in finish");
			
 			Intent intent = new Intent();
            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, aryAccounts[0].name);
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.melrolia.account");
	    
            setAccountAuthenticatorResult(intent.getExtras());
            setResult(RESULT_OK, intent);
		}
		
		super.finish();
		
		overridePendingTransition(0, 0);
    }
	
	/**
	 * The first screen detaches its window whenever it pauses, not only when it launches a child.
	 * onResume re-adds it. The start-for-result flag is reset here because a launch is followed by
	 * this pause.
	 */
	@Override
	protected void onPause()
	{
		Log.d(TAG, "onPause - " + GetLayoutName(m_iLayout));
		
		m_blStartForResult = false;
		
		if (!m_blHide && (m_iLayout == R.layout.authenticator_first))
		{
			Log.i(TAG, "onPause - removeViewImmediate, " + GetLayoutName(m_iLayout));
			
			getWindowManager().removeViewImmediate(getWindow().getDecorView());
			
			m_blHide = true;
		}
		
		super.onPause();		
	}
	
	/**
	 * Before launching a child with the default request code, this screen's window is detached so
	 * the child is drawn alone. Some screens stay visible: the two empty roots (which have no UI),
	 * the sign screen during auto-login (it is still visible under the logging screen), and any
	 * Wi-Fi or interrupt launch. For example, a sign screen launching logining with m_blAutoLogin
	 * set is not hidden.
	 */
	@Override
	public void startActivityForResult(Intent intent, int requestCode)
	{
		Log.d(TAG, "startActivityForResult - " + GetLayoutName(m_iLayout) + ", requestCode: " + requestCode);		
		
		if (!m_blHide && 
			(m_iLayout != R.layout.authenticator_empty) && 
			(m_iLayout != R.layout.authenticator_empty2) &&
			(!m_blAutoLogin || m_iLayout != R.layout.authenticator_sign) &&
			(requestCode == REQUEST_CODE_DEFAULT))
		{
			Log.i(TAG, "startActivityForResult - removeViewImmediate, " + GetLayoutName(m_iLayout));
			
			getWindowManager().removeViewImmediate(getWindow().getDecorView());
			
			m_blHide = true;
		}
		
		m_blStartForResult = true;
		
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onResume() 
	{
		Log.d(TAG, "onResume - " + GetLayoutName(m_iLayout) + ", m_blHide: " + m_blHide + ", m_blStartForResult: " + m_blStartForResult);
		
		// The window is re-added only if it was hidden and no child was launched during this same
		// start-up. Otherwise the view would appear under a child that is about to cover it.
		if (m_blHide && !m_blStartForResult)
		{
			Log.i(TAG, "onResume - addView, " + GetLayoutName(m_iLayout));
			getWindowManager().addView(getWindow().getDecorView(), 
									   getWindow().getDecorView().getLayoutParams());
			
			m_blHide = false;
		}
		
		m_blStartForResult = false;
		
		// Returning from a child re-enables the buttons that the click guards disabled. The input
		// and sign screens recompute their buttons from the current field contents.
		switch (m_iLayout)
		{
		case R.layout.authenticator_auth_issue:
			m_btnGetPassword.setEnabled(true);		
			break;
		case R.layout.authenticator_empty:
			// After the process was restored, the root screen shows NotCompleteActivity instead of
			// starting the wizard again. Otherwise it creates the thread that opens the first
			// screen, once per instance.
			if (m_blInterrupt)
			{
				Intent intent = new Intent(this, NotCompleteActivity.class);
				
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(intent, REQUEST_CODE_INTERRUPT);
			}
			else if (m_tProcess == null)
			{
				m_tProcess = new AuthenticatorThread(this, AuthenticatorThread.METHOD_SHOW_FIRST);
			}
			break;		
		case R.layout.authenticator_first:
			m_btnSignIn.setEnabled(true);
			m_btnCreate.setEnabled(true);		
			break;
		case R.layout.authenticator_input_account:
			{
				// Same rule as the text watchers: an account name, a password of at least 5
				// characters, and a confirmation of equal length. For example, "abcde" and "abcdx"
				// enable the button. The contents are compared only on click.
				boolean blEnabled = (m_editAccount.getText().length() > 0) &&
									(m_editPassword.getText().length() >= 5) &&
									(m_editPassword.getText().length() == m_editPassword2.getText().length());
				
				m_btnSignIn.setEnabled(blEnabled);
			}
			break;
		case R.layout.authenticator_login_fail:
			m_btnBack.setEnabled(true);
			break;			
		case R.layout.authenticator_sign:
			{
				boolean blEnabled = (m_editAccount.getText().length() > 0) &&
	        						(m_editPassword.getText().length() > 0);
				
				m_btnSignIn.setEnabled(blEnabled);
			}
    		break;	
		}
		
		// Starts a thread that InitUI or onCreate created but left unstarted. The NEW-state check
		// prevents calling start twice, which Thread would refuse with
		// IllegalThreadStateException.
		if (m_tProcess != null && !m_tProcess.IsRun() && m_tProcess.getState() == Thread.State.NEW)
		{
			m_tProcess.StartThread();
		}
		
		super.onResume();
	}
	
	/**
	 * Sets Back behaviour for each screen. The activate, activating and complete screens, and the
	 * email screen while creating, swallow Back by returning true. Other screens close the stack
	 * back to a named screen. Any other key, and any screen not listed, goes to the default
	 * handling. For example, Back on the create screen returns input_account, so every screen
	 * above input_account finishes and input_account stays.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean blHandled = true;
		
		switch (m_iLayout)
		{
		case R.layout.authenticator_activate:
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{				
			}
			else
			{
	    		blHandled = super.onKeyDown(keyCode, event);
	    	}
			break;
		case R.layout.authenticator_activating:
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{				
			}
			else
			{
	    		blHandled = super.onKeyDown(keyCode, event);
	    	}
			break;
		case R.layout.authenticator_auth_issue:
			if (keyCode == KeyEvent.KEYCODE_BACK)
    		{
    			CloseAllActivity(R.layout.authenticator_sign);
    		}
    		else
    		{
	    		blHandled = super.onKeyDown(keyCode, event);
	    	}
			break;
		case R.layout.authenticator_complete:
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{			
			}
			else
			{
	    		blHandled = super.onKeyDown(keyCode, event);
	    	}
			break;
		case R.layout.authenticator_create:
			if (keyCode == KeyEvent.KEYCODE_BACK)
    		{
    			CloseAllActivity(R.layout.authenticator_input_account);
    		}
    		else
    		{
	    		blHandled = super.onKeyDown(keyCode, event);
	    	}
			break;
		case R.layout.authenticator_email:
			if (m_blCreating)
			{			
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{			
				}
				else
				{
		    		blHandled = super.onKeyDown(keyCode, event);
		    	}
			}
			else
			{
				blHandled = super.onKeyDown(keyCode, event);
			}
			break;
		case R.layout.authenticator_exist_issue:
			if (keyCode == KeyEvent.KEYCODE_BACK)
			{
		        CloseAllActivity(R.layout.authenticator_first);
			}
			else
			{
	    		blHandled = super.onKeyDown(keyCode, event);
	    	}
			break;
		case R.layout.authenticator_first:
			if (keyCode == KeyEvent.KEYCODE_BACK)
    		{
				// During out-of-box setup the first screen ignores Back. The user must sign in,
				// create an account or use the visible skip button.
				if (!m_blIsOOB)
				{					
					CloseAllActivity(-1);
    			}
    		}
    		else
    		{
	    		blHandled = super.onKeyDown(keyCode, event);
	    	}
    		break;
		case R.layout.authenticator_forgot:
			if (keyCode == KeyEvent.KEYCODE_BACK)
    		{
    			CloseAllActivity(R.layout.authenticator_sign);
    		}
    		else
    		{
	    		blHandled = super.onKeyDown(keyCode, event);
	    	}
			break;
		case R.layout.authenticator_login_fail:
			if (keyCode == KeyEvent.KEYCODE_BACK)
    		{
    			CloseAllActivity(R.layout.authenticator_first);
    		}
    		else
    		{
	    		blHandled = super.onKeyDown(keyCode, event);
	    	}
			break;
		case R.layout.authenticator_modify:
			if (keyCode == KeyEvent.KEYCODE_BACK)
	        {      
				// While creating, Back returns to the account input screen. When editing an
				// existing profile, it closes the whole stack.
				if (m_blCreating)
	            {
	            	CloseAllActivity(R.layout.authenticator_input_account);
	            }
	            else
	            {
	            	CloseAllActivity(-1);
	            }
	        }
			else
			{
	    		blHandled = super.onKeyDown(keyCode, event);
	    	}
			break;
		case R.layout.authenticator_password_error:
			if (keyCode == KeyEvent.KEYCODE_BACK)
    		{
    			CloseAllActivity(R.layout.authenticator_first);
    		}
    		else
    		{
	    		blHandled = super.onKeyDown(keyCode, event);
	    	}
			break;
		case R.layout.authenticator_password_fail:
			if (keyCode == KeyEvent.KEYCODE_BACK)
    		{
    			CloseAllActivity(R.layout.authenticator_sign);
    		}
    		else
    		{
	    		blHandled = super.onKeyDown(keyCode, event);
	    	}
			break;
		case R.layout.authenticator_password_success:
			if (keyCode == KeyEvent.KEYCODE_BACK)
    		{
    			CloseAllActivity(R.layout.authenticator_sign);
    		}
    		else
    		{
	    		blHandled = super.onKeyDown(keyCode, event);
	    	}
			break;
    	default:
    		blHandled = super.onKeyDown(keyCode, event);
    		break;
		}
		
		return blHandled;
	}
	
	/**
	 * A configuration change keeps this instance alive, so any open spinner drop-downs are
	 * dismissed here.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.d(TAG, "onConfigurationChanged");
		
		super.onConfigurationChanged(newConfig);
		
		CloseSpinner(m_spinSex);
		CloseSpinner(m_spinRegion1);
		CloseSpinner(m_spinRegion2);
	}
	
	/**
	 * Reaches the private mPopup field of Spinner by reflection and dismisses it when isShowing
	 * reports true. If the field or methods are missing on this platform version, the exception is
	 * printed and the popup stays open. Null or non-visible spinners are skipped.
	 */
	protected void CloseSpinner(Spinner objSpinner)
	{
		if ((objSpinner != null) &&
			(objSpinner.getVisibility() == View.VISIBLE))
		{
			try
			{
				Field objField = Spinner.class.getDeclaredField("mPopup");
				objField.setAccessible(true);
				
				Object objPopup = objField.get(objSpinner); 
				
				if (objPopup != null)
				{
					Method objMethod = objPopup.getClass().getMethod("isShowing");
					objMethod.setAccessible(true);
				
					boolean blShowing = (Boolean)objMethod.invoke(objPopup);
					if (blShowing)
					{
						objMethod = objPopup.getClass().getMethod("dismiss");
						objMethod.setAccessible(true);
				
						objMethod.invoke(objPopup);
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Turns a layout id into its resource entry name for the log lines. It returns "-1" for an
	 * unset layout and "Unknown" when the lookup throws.
	 */
	protected String GetLayoutName(int iLayout)
	{
		String strResult = "Unknown";
		
		if (iLayout == -1)
		{
			strResult = "-1";
		}
		else 
		{
			try
			{
				strResult = getResources().getResourceEntryName(iLayout);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		return strResult;
	}
	
	/**
	 * Records the layout, applies the app theme, inflates the layout and wires the controls for
	 * that screen. It runs before super.onCreate in onCreate. Threads created here are usually
	 * left unstarted for onResume to start. The region, forgot, create and save handlers start
	 * theirs at once instead.
	 */
	protected void InitUI(int iLayout, Intent intent)
	{
		m_iLayout = iLayout;
		
		setTheme(ThemeControl.GetTheme(this));
		
		setContentView(iLayout);
		
		switch (iLayout)
		{
		// Shows the address the code was sent to and posts an ongoing notification with id 1.
		// Tapping it reopens the wizard with the PRE_VERIFY_EMAIL action and the current
		// credentials. onCreate's default path and a successful activation cancel the notification
		// again.
		case R.layout.authenticator_activate:
			{
				final String strEMail = intent.getStringExtra(EXTRA_EMAIL);
				
				m_txtTitle = (TextView) findViewById(R.id.text_activate_title);				
				String strMessage = getString(R.string.verify_account_pre) + strEMail;
				m_txtTitle.setText(strMessage);
				
				m_btnResendMail = (Button) findViewById(R.id.button_resend_code);
				m_btnResendMail.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{	
						HandleResendClick(strEMail, false);
					}
				});
				
				m_btnActivate = (Button) findViewById(R.id.button_activate);
				m_btnActivate.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						// A double-checked guard used by every button in this class. After the
						// first check, the button is re-checked and disabled while holding the
						// activity lock, so two quick taps run the handler only once. The
						// handler's path or onResume must enable it again.
						if (m_btnActivate.isEnabled())
						{
							synchronized (MelroliaAccountAuthenticatorActivity.this)
							{
								if (!m_btnActivate.isEnabled())
								{
									return;
								}
								
								m_btnActivate.setEnabled(false);
							}
											
							HandleActivateClick();
						}
					}
				});
				
				NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				
				Notification nc = new Notification();
				
				nc.icon = R.drawable.icon;
				nc.flags |= Notification.FLAG_ONGOING_EVENT;
				
				Intent i = new Intent();
				        
				i.setClass(this, MelroliaAccountAuthenticatorActivity.class);
				i.setAction("com.melrolia.C2DMProxy.c2dm.intent.PRE_VERIFY_EMAIL");
				// The notification intent carries the user ID and password, so PRE_VERIFY_EMAIL
				// can run even after this screen is gone.
				i.putExtra(EXTRA_LOGIN_ACCOUNT, m_strUserID);
				i.putExtra(EXTRA_LOGIN_ACCOUNT_PW, m_strPassword);
				i.putExtra(EXTRA_EMAIL, m_strEMail);
				i.putExtra(EXTRA_CREATING, m_blCreating);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				
				PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, 0);
				CharSequence contentTitle = getText(R.string.account_type_name);
				CharSequence contentText = getText(R.string.activate_fail);				

				Notification.Builder.recoverBuilder(this, nc).setContentTitle(contentTitle).setContentText(contentText).setContentIntent(contentIntent).build();
				 
				// Id 1 is the same one cancelled in onCreate and after activation, so only one
				// such notification can exist.
				nm.notify(1, nc);
			}
			break;		
		case R.layout.authenticator_activating:
			{
				// The activating screen only sends the activation request. Its thread is built
				// with an EMailValidated "true" profile and started by onResume.
				Bundle objProfile = new Bundle();
        		objProfile.putString("EMailValidated", "true");
        		m_tProcess = new AuthenticatorThread(this, AuthenticatorThread.METHOD_ACTIVATE_EMAIL,
        											 m_strUserID, m_strPassword, objProfile);
			}
			break;
		case R.layout.authenticator_auth_issue:
			m_btnBack = (Button) findViewById(R.id.button_retry);
			m_btnBack.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					if (m_btnBack.isEnabled())
					{
						synchronized (MelroliaAccountAuthenticatorActivity.this)
						{
							if (!m_btnBack.isEnabled())
							{
								return;
							}
							
							m_btnBack.setEnabled(false);
						}
						
						CloseAllActivity(R.layout.authenticator_sign);
					}
				}
			});
			m_btnGetPassword = (Button) findViewById(R.id.button_forgot);
			m_btnGetPassword.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					if (m_btnGetPassword.isEnabled())
					{
						synchronized (MelroliaAccountAuthenticatorActivity.this)
						{
							if (!m_btnGetPassword.isEnabled())
							{
								return;
							}
							
							m_btnGetPassword.setEnabled(false);
						}
							
						HandleForgotPasswordClick();
					}
				}
			});
			m_btnSkip = (Button) findViewById(R.id.button_skip);
			m_btnSkip.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					if (m_btnSkip.isEnabled())
					{
						synchronized (MelroliaAccountAuthenticatorActivity.this)
						{
							if (!m_btnSkip.isEnabled())
							{
								return;
							}
							
							m_btnSkip.setEnabled(false);
						}
						
						CloseAllActivity(-1);
					}
				}
			});
			break;
		case R.layout.authenticator_checking:
			m_btnBack = (Button) findViewById(R.id.button_cancel);
			m_btnBack.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					if (m_btnBack.isEnabled())
					{
						synchronized (MelroliaAccountAuthenticatorActivity.this)
						{
							if (!m_btnBack.isEnabled())
							{
								return;
							}
							
							m_btnBack.setEnabled(false);
						}
												
						CloseAllActivity(R.layout.authenticator_input_account);
					}
				}
			});
			// Any earlier request still running is replaced before a new account check is queued.
			// onResume starts the new one.
			if (m_tProcess != null && m_tProcess.isAlive())
            {
            	m_tProcess.Cancel();
            	m_tProcess = null;
            }
            
            m_tProcess = new AuthenticatorThread(this, AuthenticatorThread.METHOD_CHECKING_ACCOUNT, m_strUserID, m_strPassword);
			break;
		case R.layout.authenticator_complete:
			// The same layout serves as the not-complete notice: with m_blNotComplete the title
			// and detail texts are swapped.
			if (m_blNotComplete)
			{
				m_txtTitle = (TextView) findViewById(R.id.text_complete_title);
				m_txtTitle.setText(R.string.not_create_complete);
				m_txtDetail = (TextView) findViewById(R.id.text_complete_detail);
				m_txtDetail.setText(R.string.not_complete_detail);
			}
			m_btnOK = (Button) findViewById(R.id.button_complete);
			m_btnOK.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					if (m_btnOK.isEnabled())
					{
						synchronized (MelroliaAccountAuthenticatorActivity.this)
						{
							if (!m_btnOK.isEnabled())
							{
								return;
							}
							
							m_btnOK.setEnabled(false);
						}
						
						CloseAllActivity(-1);
					}
				}
			});			
			break;
		case R.layout.authenticator_create:
			m_editPassword = (EditText) findViewById(R.id.edit_create_password);
			m_editPassword.addTextChangedListener(new TextWatcher() 
			{
				public void onTextChanged(CharSequence s, int start, int before, int count) 
				{        
				}
	
				public void beforeTextChanged(CharSequence s, int start, int count, int after) 
				{
				}
	
				public void afterTextChanged(Editable s) 
				{
					// The create button needs a password of at least 5 characters and a
					// confirmation of equal length. For example, "abcd" and "abcd" stay disabled,
					// while "abcde" and "abcdf" enable it, and the contents are compared on click.
					boolean blEnabled = (m_editPassword.getText().length() >= 5) &&
										(m_editPassword.getText().length() == m_editPassword2.getText().length());
					
					m_btnCreate.setEnabled(blEnabled);
				}
			});
			m_editPassword2 = (EditText) findViewById(R.id.edit_create_password_again);
			m_editPassword2.addTextChangedListener(new TextWatcher() 
			{
				public void onTextChanged(CharSequence s, int start, int before, int count) 
				{        
				}
	
				public void beforeTextChanged(CharSequence s, int start, int count, int after) 
				{
				}
	
				public void afterTextChanged(Editable s) 
				{
					boolean blEnabled = (m_editPassword.getText().length() >= 5) &&
										(m_editPassword.getText().length() == m_editPassword2.getText().length());
					
					m_btnCreate.setEnabled(blEnabled);
				}
			});
			m_btnBack = (Button) findViewById(R.id.button_back);
			m_btnBack.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					if (m_btnBack.isEnabled())
					{
						synchronized (MelroliaAccountAuthenticatorActivity.this)
						{
							if (!m_btnBack.isEnabled())
							{
								return;
							}
							
							m_btnBack.setEnabled(false);
						}
							
						CloseAllActivity(R.layout.authenticator_input_account);
					}
				}
			});
			
			m_btnCreate = (Button) findViewById(R.id.button_create);
			m_btnCreate.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					if (m_btnCreate.isEnabled())
					{
						synchronized (MelroliaAccountAuthenticatorActivity.this)
						{
							if (!m_btnCreate.isEnabled())
							{
								return;
							}
							
							m_btnCreate.setEnabled(false);
						}
												
						// The watchers compare only lengths, so the actual strings are compared
						// here. On a mismatch, a dialog appears and the button is enabled again.
						m_strPassword = m_editPassword.getText().toString();
						if (m_strPassword.equals(m_editPassword2.getText().toString()))
						{
							HandleCreateClick();
						}
						else
						{
							showDialog(DIALOG_NOT_MATCH);
							
							m_btnCreate.setEnabled(true);		
						}
					}
				}
			});
			break;
		case R.layout.authenticator_email:
			m_txtTitle = (TextView) findViewById(R.id.text_change_email_title);
			m_txtDetail = (TextView) findViewById(R.id.text_change_email_detail);
			m_editEmail = (EditText) findViewById(R.id.edit_change_email);
			m_editEmail.addTextChangedListener(new TextWatcher() 
			{
				public void onTextChanged(CharSequence s, int start, int before, int count) 
				{        
				}
	
				public void beforeTextChanged(CharSequence s, int start, int count, int after) 
				{
				}
	
				public void afterTextChanged(Editable s) 
				{
					boolean blEnabled = m_editEmail.getText().length() > 0;
					
					m_btnSave.setEnabled(blEnabled);
				}
			});
			// When an address is passed in, the generic title and detail are replaced with text
			// that names that address.
			if (intent.hasExtra(EXTRA_EMAIL))
			{
				m_txtTitle.setText(getText(R.string.input_email_title));
				String strMessage = getString(R.string.input_email_detail_pre) + intent.getStringExtra(EXTRA_EMAIL) + getString(R.string.input_email_detail_post);
				m_txtDetail.setText(strMessage);
			}
			
			m_btnSave = (Button) findViewById(R.id.button_save);
			m_btnSave.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					if (m_btnSave.isEnabled())
					{
						synchronized (MelroliaAccountAuthenticatorActivity.this)
						{
							if (!m_btnSave.isEnabled())
							{
								return;
							}
							
							m_btnSave.setEnabled(false);
						}
												
						// On an invalid address the field shows the error and the save button
						// stays disabled until the text changes again, because the watcher
						// recomputes it then.
						if (CheckInputEmail(m_editEmail, R.string.input_email_error, true))
						{
							HandleSaveEmailClick();
						}
					}
				}
			});			
			break;
		case R.layout.authenticator_empty2:
			// The empty2 screen has no controls. Its thread opens the profile editor (MODIFY_MAIN)
			// as a child once onResume starts it.
			m_tProcess = new AuthenticatorThread(this, AuthenticatorThread.METHOD_SHOW_MODIFY);
			break;
		// Shown when the chosen ID is already taken. It repeats the input_account form with the
		// rejected ID in the title, and here the sign-in button is the retry button.
		case R.layout.authenticator_exist_issue:
			{
				m_txtTitle = (TextView) findViewById(R.id.text_id_not_available);
				String strMessage = getString(R.string.id_not_available_pre) + m_strUserID + getString(R.string.id_not_available_post);
				m_txtTitle.setText(strMessage);
				m_editAccount = (EditText) findViewById(R.id.edit_sign_account);
				m_editAccount.addTextChangedListener(new TextWatcher() 
				{
					public void onTextChanged(CharSequence s, int start, int before, int count) 
					{        
					}
	
					public void beforeTextChanged(CharSequence s, int start, int count, int after) 
					{
					}
	
					public void afterTextChanged(Editable s) 
					{
						// Same enable rule as the input_account screen. All three watchers read
						// the other fields through the member references, so those fields must be
						// looked up before any text changes.
						boolean blEnabled = 
							(m_editAccount.getText().length() > 0) && 
							(m_editPassword.getText().length() >= 5) &&
							(m_editPassword.getText().length() == m_editPassword2.getText().length());						
						m_btnSignIn.setEnabled(blEnabled);
					}
				});
				m_editPassword = (EditText) findViewById(R.id.edit_create_password);
				m_editPassword.addTextChangedListener(new TextWatcher() 
				{
					public void onTextChanged(CharSequence s, int start, int before, int count) 
					{        
					}
	
					public void beforeTextChanged(CharSequence s, int start, int count, int after) 
					{
					}
	
					public void afterTextChanged(Editable s) 
					{
						boolean blEnabled = 
							(m_editAccount.getText().length() > 0) &&
							(m_editPassword.getText().length() >= 5) &&
							(m_editPassword.getText().length() == m_editPassword2.getText().length());
						m_btnSignIn.setEnabled(blEnabled);
					}
				});
				m_editPassword2 = (EditText) findViewById(R.id.edit_create_password_again);
				m_editPassword2.addTextChangedListener(new TextWatcher() 
				{
					public void onTextChanged(CharSequence s, int start, int before, int count) 
					{        
					}
	
					public void beforeTextChanged(CharSequence s, int start, int count, int after) 
					{
					}
	
					public void afterTextChanged(Editable s) 
					{
						boolean blEnabled = 
							(m_editAccount.getText().length() > 0) &&
							(m_editPassword.getText().length() >= 5) &&
							(m_editPassword.getText().length() == m_editPassword2.getText().length());
						m_btnSignIn.setEnabled(blEnabled);					
					}
				});
				m_btnSignIn = (Button) findViewById(R.id.button_retry);
				m_btnSignIn.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						if (m_btnSignIn.isEnabled())
						{
							synchronized (MelroliaAccountAuthenticatorActivity.this)
							{
								if (!m_btnSignIn.isEnabled())
								{
									return;
								}
								m_btnSignIn.setEnabled(false);
							}
													
							if (CheckInputEmail(m_editAccount, R.string.input_email_error, true))
							{
								m_strPassword = m_editPassword.getText().toString();
								if (m_strPassword.equals(m_editPassword2.getText().toString()))
								{
									HandleCheckingClick(m_editAccount.getText().toString(), m_strPassword);
								}
								else 
								{
									showDialog(DIALOG_NOT_MATCH);
									
									m_btnSignIn.setEnabled(true);
								}
							}
							else 
							{
								m_btnSignIn.setEnabled(true);
							}
						}
					}
				});

				m_btnSkip = (Button) findViewById(R.id.button_skip);
				m_btnSkip.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						if (m_btnSkip.isEnabled())
						{
							synchronized (MelroliaAccountAuthenticatorActivity.this)
							{
								if (!m_btnSkip.isEnabled())
								{
									return;
								}
								
								m_btnSkip.setEnabled(false);
							}
							
							CloseAllActivity(-1);
						}
					}
				});
				
				// Adds one quick-fill button for every e-mail-style account on the device.
				CreateAccountButtons();
			}
			break;
		case R.layout.authenticator_first:
			{
				// Both entry buttons confirm connectivity first. If the Wi-Fi picker is cancelled,
				// the empty Cancel leaves the button disabled until onResume re-enables it.
				m_btnSignIn = (Button) findViewById(R.id.button_existing);
				m_btnSignIn.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						if (m_btnSignIn.isEnabled())
						{
							synchronized (MelroliaAccountAuthenticatorActivity.this)
							{
								if (!m_btnSignIn.isEnabled())
								{
									return;
								}
								
								m_btnSignIn.setEnabled(false);
							}
							
							CheckNetworkAvailable(new CheckNetworkCallback() 
							{
								public void Connected() 
								{
									HandleExistingAccountClick();
								}
								
								public void Cancel()
								{
								}
							});
						}
					}
				});
				m_btnCreate = (Button) findViewById(R.id.button_create);
				m_btnCreate.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						if (m_btnCreate.isEnabled())
						{
							synchronized (MelroliaAccountAuthenticatorActivity.this)
							{
								if (!m_btnCreate.isEnabled())
								{
									return;
								}
								
								m_btnCreate.setEnabled(false);
							}
													
							CheckNetworkAvailable(new CheckNetworkCallback() 
							{
								public void Connected() 
								{
									HandleCreateAccountClick();
								}
								
								public void Cancel()
								{
								}
							});
						}
					}
				});	
				m_txtDetail = (TextView) findViewById(R.id.text_notice);
				String strMessage = getString(R.string.notice_new);
								
				// The notice gets an extra line for each of two packages that is installed.
				// getPackageInfo throws when a package is absent, and that simply skips its line.
				PackageManager objPM = getPackageManager();
				try
				{
					objPM.getPackageInfo("com.melrolia.OTAUpdate", PackageManager.GET_META_DATA);
					
					strMessage += getString(R.string.notice_ota);					
				}
				catch (Exception e)
				{
				}
				try
				{
					objPM.getPackageInfo("com.melrolia.DeviceFinder", PackageManager.GET_META_DATA);
					
					strMessage += getString(R.string.notice_devicefinder);					
				}
				catch (Exception e)
				{
				}
				
				m_txtDetail.setText(strMessage);
				
				// During out-of-box setup the title changes and a skip button appears that closes
				// the whole stack.
				if (m_blIsOOB)
				{
					m_txtTitle = (TextView) findViewById(R.id.text_title);
					m_txtTitle.setText(getText(R.string.oob_title));
					
					m_btnSkip = (Button) findViewById(R.id.button_skip);
					m_btnSkip.setVisibility(View.VISIBLE);
					
					m_btnSkip.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							if (m_btnSkip.isEnabled())
							{
								synchronized (MelroliaAccountAuthenticatorActivity.this)
								{
									if (!m_btnSkip.isEnabled())
									{
										return;
									}
									
									m_btnSkip.setEnabled(false);
								}
								
								CloseAllActivity(-1);
							}
						}
					});					
				}
			}
			break;
		case R.layout.authenticator_forgot:
			{
				m_txtTitle = (TextView) findViewById(R.id.text_forgot_account_title);
				// The title names the account whose password will be sent.
				String strMessage = getString(R.string.forgot_send_pre) + m_strUserID + getString(R.string.forgot_send_post);
				m_txtTitle.setText(strMessage);
				
				m_btnGetPassword = (Button) findViewById(R.id.button_get);
				m_btnGetPassword.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						if (m_btnGetPassword.isEnabled())
						{
							synchronized (MelroliaAccountAuthenticatorActivity.this)
							{
								if (!m_btnGetPassword.isEnabled())
								{
									return;
								}
								
								m_btnGetPassword.setEnabled(false);
							}
								
							HandleGetPasswordClick();
						}
					}
				});
			}
			break;
		case R.layout.authenticator_input_account:
			// Account entry for a new account. A monospaced font makes similar-looking characters
			// easier to tell apart in the ID.
			m_editAccount = (EditText) findViewById(R.id.edit_sign_account);
			m_editAccount.setTypeface(Typeface.MONOSPACE);
			m_editAccount.addTextChangedListener(new TextWatcher() 
			{
				public void onTextChanged(CharSequence s, int start, int before, int count) 
				{        
				}
	
				public void beforeTextChanged(CharSequence s, int start, int count, int after) 
				{
				}
	
				public void afterTextChanged(Editable s) 
				{
					boolean blEnabled = 
						(m_editAccount.getText().length() > 0) && 
						(m_editPassword.getText().length() >= 5) &&
						(m_editPassword.getText().length() == m_editPassword2.getText().length());
					
					m_btnSignIn.setEnabled(blEnabled);
				}
			});
			m_editPassword = (EditText) findViewById(R.id.edit_create_password);
			m_editPassword.addTextChangedListener(new TextWatcher() 
			{
				public void onTextChanged(CharSequence s, int start, int before, int count) 
				{        
				}
	
				public void beforeTextChanged(CharSequence s, int start, int count, int after) 
				{
				}
	
				public void afterTextChanged(Editable s) 
				{
					boolean blEnabled = 
						(m_editAccount.getText().length() > 0) &&
						(m_editPassword.getText().length() >= 5) &&
						(m_editPassword.getText().length() == m_editPassword2.getText().length());
					
					m_btnSignIn.setEnabled(blEnabled);
				}
			});
			m_editPassword2 = (EditText) findViewById(R.id.edit_create_password_again);
			m_editPassword2.addTextChangedListener(new TextWatcher() 
			{
				public void onTextChanged(CharSequence s, int start, int before, int count) 
				{        
				}
	
				public void beforeTextChanged(CharSequence s, int start, int count, int after) 
				{
				}
	
				public void afterTextChanged(Editable s) 
				{
					boolean blEnabled = 
						(m_editAccount.getText().length() > 0) &&
						(m_editPassword.getText().length() >= 5) &&
						(m_editPassword.getText().length() == m_editPassword2.getText().length());
					m_btnSignIn.setEnabled(blEnabled);					
				}
			});
			
			m_btnSignIn = (Button) findViewById(R.id.button_next);
			m_btnSignIn.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					if (m_btnSignIn.isEnabled())
					{
						synchronized (MelroliaAccountAuthenticatorActivity.this)
						{
							if (!m_btnSignIn.isEnabled())
							{
								return;
							}
							
							m_btnSignIn.setEnabled(false);
						}
													
						// Valid address first, then matching passwords. Only then does the
						// checking screen open. Each failure re-enables the button so the user can
						// correct the input.
						if (CheckInputEmail(m_editAccount, R.string.input_email_error, true))
						{
							m_strPassword = m_editPassword.getText().toString();
							if (m_strPassword.equals(m_editPassword2.getText().toString()))
							{
								HandleCheckingClick(m_editAccount.getText().toString(), m_strPassword);
							}
							else 
							{
								showDialog(DIALOG_NOT_MATCH);
								
								m_btnSignIn.setEnabled(true);
							}
						}
						else 
						{
							m_btnSignIn.setEnabled(true);
						}
					}
				}
			});
			
			CreateAccountButtons();
			break;
		// Shown after a failed login. Retry re-sends the same stored credentials once the network
		// is confirmed.
		case R.layout.authenticator_login_fail:
			m_btnBack = (Button) findViewById(R.id.button_retry);
			m_btnBack.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					if (m_btnBack.isEnabled())
					{
						synchronized (MelroliaAccountAuthenticatorActivity.this)
						{
							if (!m_btnBack.isEnabled())
							{
								return;
							}
							
							m_btnBack.setEnabled(false);
						}						
						
						// Here the Wi-Fi picker's Cancel also does nothing, so retry stays
						// disabled until onResume re-enables it.
						CheckNetworkAvailable(new CheckNetworkCallback() 
						{
							public void Connected() 
							{
								HandleSignInClick(m_strUserID, m_strPassword);
							}
							
							public void Cancel()
							{								
							}
						});
					}
				}
			});
			
			m_btnSkip = (Button) findViewById(R.id.button_skip);
			m_btnSkip.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					if (m_btnSkip.isEnabled())
					{
						synchronized (MelroliaAccountAuthenticatorActivity.this)
						{
							if (!m_btnSkip.isEnabled())
							{
								return;
							}
							
							m_btnSkip.setEnabled(false);
						}
							
						CloseAllActivity(-1);
					}
				}
			});
			break;
		// The waiting screen for a login. Cancel closes the whole stack, and the login thread
		// queued below is started by onResume.
		case R.layout.authenticator_logining:
			m_btnBack = (Button) findViewById(R.id.button_cancel);
			m_btnBack.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					if (m_btnBack.isEnabled())
					{
						synchronized (MelroliaAccountAuthenticatorActivity.this)
						{
							if (!m_btnBack.isEnabled())
							{
								return;
							}
							
							m_btnBack.setEnabled(false);
						}
												
						CloseAllActivity(-1);
					}
				}
			});
			if (m_tProcess != null && m_tProcess.isAlive())
            {
            	m_tProcess.Cancel();
            	m_tProcess = null;
            }
            
            m_tProcess = new AuthenticatorThread(this, AuthenticatorThread.METHOD_LOGIN_ACCOUNT, m_strUserID, m_strPassword);
			break;
		// The profile form has two modes. While creating, the create sections and the save2 button
		// are shown. While editing, the edit section is shown, and the whole save layout is the
		// click target.
		case R.layout.authenticator_modify:
			{
				m_objLayout_root = (LinearLayout) findViewById(R.id.layout_root); 
				m_objLayout_edit1 = (LinearLayout) findViewById(R.id.layout_edit1);
				m_objLayout_save = (LinearLayout) findViewById(R.id.layout_save);				
				m_objLayout_create1 = (LinearLayout) findViewById(R.id.layout_create1);
				m_objLayout_create2 = (LinearLayout) findViewById(R.id.layout_create2);
				m_objLayout = (LinearLayout) findViewById(R.id.text_email);
				m_txtEmail = (TextView) findViewById(R.id.text_modify_email);
				m_editName = (EditText) findViewById(R.id.edit_modify_name);
				m_editBirthday = (EditText) findViewById(R.id.edit_modify_birth);
				// Focus and click both open the date picker. The old dialog is removed first, so
				// onCreateDialog builds a new one from the date currently in the field.
				m_editBirthday.setOnFocusChangeListener(new OnFocusChangeListener()
				{
					public void onFocusChange(View v, boolean hasFocus)
					{
						if (hasFocus)
						{
							removeDialog(DIALOG_DATE_PICKER);
							showDialog(DIALOG_DATE_PICKER);
						}
					}
				});
				m_editBirthday.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{					
						// The keyboard is hidden first so it does not cover the picker. A view
						// without a window token is skipped.
						InputMethodManager objIM = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						
						IBinder objWindowToken = v.getWindowToken();
						if (objWindowToken != null)
						{
							objIM.hideSoftInputFromWindow(objWindowToken, 0);
						}
				
						removeDialog(DIALOG_DATE_PICKER);
						showDialog(DIALOG_DATE_PICKER);
					}
				});
				m_spinSex = (Spinner) findViewById(R.id.spin_modify_sex);
				HintSpinnerAapter objAdapter = new HintSpinnerAapter(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.ary_sexs));
				objAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				objAdapter.BindToTarget(m_spinSex, m_spinSex.getPrompt().toString());
				
				m_spinRegion1 = (Spinner) findViewById(R.id.spin_modify_region1);
				// The listener is attached only if the layout shows the first-level spinner. When
				// the adapter reports a selection and its init flag is clear, the flag is set and
				// the second-level regions for that key are fetched into m_spinRegion2 at once.
				// ProcessFinish clears the flag again before it selects a stored region, which
				// repeats this query.
				if (m_spinRegion1.getVisibility() == View.VISIBLE)
				{
					m_spinRegion1.setOnItemSelectedListener(new OnItemSelectedListener() 
					{
						public void onItemSelected(AdapterView<?> parent, View view, int position, long id) 
						{
							HintSpinnerAapter objAdapter = (HintSpinnerAapter) m_spinRegion1.getAdapter();
							if (objAdapter.IsSelected(m_spinRegion1) && 
								!objAdapter.IsInit())
							{
								objAdapter.SetInit(true);
								
								showDialog(DIALOG_LOADING);
								
								@SuppressWarnings("unchecked")
								DictionaryEntry<String,String> objSelected = (DictionaryEntry<String,String>)m_spinRegion1.getSelectedItem();
								m_tProcess = 
									new AuthenticatorThread(MelroliaAccountAuthenticatorActivity.this, 
															AuthenticatorThread.METHOD_QUERY_REGION, 
															m_strUserID, 
															m_strPassword,
															2,
															objSelected.GetKey(),
															m_spinRegion2);
								m_tProcess.start();
							}
						}
				
						public void onNothingSelected(AdapterView<?> parent) 
						{	
							
						}
					});
				}
				
				m_spinRegion2 = (Spinner) findViewById(R.id.spin_modify_region2);
				// The second-level spinner stays disabled until a region reply fills it with at
				// least one entry.
				m_spinRegion2.setEnabled(false);
				
				if (m_blCreating)
				{
					m_btnSave = (Button) findViewById(R.id.button_save2);
					m_objLayout_edit1.setVisibility(View.GONE);
					m_objLayout_create1.setVisibility(View.VISIBLE);
					m_objLayout_create2.setVisibility(View.VISIBLE);
					// In creating mode, save starts the account creation. When the creation reply
					// succeeds, the receiver saves this profile with HandleSaveClick.
					m_btnSave.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							if (m_btnSave.isEnabled())
							{		
								synchronized (MelroliaAccountAuthenticatorActivity.this)
								{
									if (!m_btnSave.isEnabled())
									{
										return;
									}
									
									m_btnSave.setEnabled(false);
								}
													
								HandleCreateClick();
							}
						}
					});
				}
				else
				{
					// In edit mode the root margins are removed and the save layout acts as the
					// button. ProcessFinish re-enables it after a failed or finished save.
					MarginLayoutParams objLayoutParams = (MarginLayoutParams)m_objLayout_root.getLayoutParams();
					objLayoutParams.setMargins(0, 0, 0, 0);
					m_btnSave = (Button) findViewById(R.id.button_save);
					m_objLayout_edit1.setVisibility(View.VISIBLE);
					m_objLayout_create1.setVisibility(View.GONE);
					m_objLayout_create2.setVisibility(View.GONE);
					m_objLayout_save.setOnClickListener(new OnClickListener()
					{
						public void onClick(View v)
						{
							if (m_objLayout_save.isEnabled())
							{
								synchronized (MelroliaAccountAuthenticatorActivity.this)
								{
									if (!m_objLayout_save.isEnabled())
									{
										return;
									}
									
									m_objLayout_save.setEnabled(false);
								}
													
								HandleSaveClick();
							}
						}
					});
			
				}
				
				// In edit mode the loading dialog opens at once, and the profile query runs when
				// onResume starts it. The dialog is closed by the profile or region result, or on
				// error.
				if (!m_blCreating)
				{
					showDialog(DIALOG_LOADING);
			
					m_tProcess = 
						new AuthenticatorThread(this, 
												AuthenticatorThread.METHOD_QUERY_PROFILE, 
												m_strUserID, 
												m_strPassword);
				}
			}
			break;
		case R.layout.authenticator_password_error:
			// Retry asks for the password again, while skip returns to the first screen.
			m_btnGetPassword = (Button) findViewById(R.id.button_retry);
			m_btnGetPassword.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					if (m_btnGetPassword.isEnabled())
					{
						synchronized (MelroliaAccountAuthenticatorActivity.this)
						{
							if (!m_btnGetPassword.isEnabled())
							{
								return;
							}
							
							m_btnGetPassword.setEnabled(false);
						}
							
						HandleGetPasswordClick();
					}
				}
			});
			m_btnSkip = (Button) findViewById(R.id.button_skip);
			m_btnSkip.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					if (m_btnSkip.isEnabled())
					{
						synchronized (MelroliaAccountAuthenticatorActivity.this)
						{
							if (!m_btnSkip.isEnabled())
							{
								return;
							}
							
							m_btnSkip.setEnabled(false);
						}
						
						CloseAllActivity(R.layout.authenticator_first);
					}
				}
			});
			break;
		case R.layout.authenticator_password_fail:
			m_btnBack = (Button) findViewById(R.id.button_retry);
			m_btnBack.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					if (m_btnBack.isEnabled())
					{
						synchronized (MelroliaAccountAuthenticatorActivity.this)
						{
							if (!m_btnBack.isEnabled())
							{
								return;
							}
							
							m_btnBack.setEnabled(false);
						}
							
						CloseAllActivity(R.layout.authenticator_sign);
					}
				}
			});			
			break;
		case R.layout.authenticator_password_success:
			{
				m_txtTitle = (TextView) findViewById(R.id.text_get_success);
				// The message is built from m_strEMail, taken from the launch extra in onCreate.
				String strMessage = getString(R.string.get_success_detail_pre) + m_strEMail + getString(R.string.get_success_detail_post);
				m_txtTitle.setText(strMessage);
				m_btnOK = (Button) findViewById(R.id.button_ok);
				m_btnOK.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						if (m_btnOK.isEnabled())
						{
							synchronized (MelroliaAccountAuthenticatorActivity.this)
							{
								if (!m_btnOK.isEnabled())
								{
									return;
								}
								
								m_btnOK.setEnabled(false);
							}
							
							CloseAllActivity(R.layout.authenticator_sign);
						}
					}
				});
			}
			break;
		case R.layout.authenticator_sign:
			// Sign-in requires only non-empty account and password fields. The address format is
			// checked on click.
			m_editAccount = (EditText) findViewById(R.id.edit_sign_account);
			m_editAccount.setTypeface(Typeface.MONOSPACE);
			m_editAccount.addTextChangedListener(new TextWatcher() 
			{
				public void onTextChanged(CharSequence s, int start, int before, int count) 
				{        
				}
	
				public void beforeTextChanged(CharSequence s, int start, int count, int after) 
				{
				}
	
				public void afterTextChanged(Editable s) 
				{
					boolean blEnabled = (m_editAccount.getText().length() > 0) &&
										(m_editPassword.getText().length() > 0);
					
					m_btnSignIn.setEnabled(blEnabled);
				}
			});
			m_editPassword = (EditText) findViewById(R.id.edit_sign_password);
			m_editPassword.setTypeface(Typeface.MONOSPACE);
    	    m_editPassword.addTextChangedListener(new TextWatcher() 
    	    {
    	    	public void onTextChanged(CharSequence s, int start, int before, int count) 
    	    	{        
    	    	}

    	    	public void beforeTextChanged(CharSequence s, int start, int count, int after) 
    	    	{
    	    	}

    	    	public void afterTextChanged(Editable s) 
    	    	{
    	    		boolean blEnabled = (m_editAccount.getText().length() > 0) &&
    	    		                    (m_editPassword.getText().length() > 0);
    				
    				m_btnSignIn.setEnabled(blEnabled);
    	    	}
    	    });
    	    m_checkShowPassword = (CheckBox) findViewById(R.id.check_sign_show_password);
    	    // Toggles whether the password is readable.
    	    m_checkShowPassword.setOnClickListener(new OnClickListener()
    	    {
    	    	public void onClick(View v)
    	    	{
    	    		HandleShowPasswordClick();
    	    	}
    	    });    	    
    	    m_btnBack = (Button) findViewById(R.id.button_back);
    	    m_btnBack.setOnClickListener(new OnClickListener()
    		{
    			public void onClick(View v)
    			{
    				if (m_btnBack.isEnabled())
    				{
    					synchronized (MelroliaAccountAuthenticatorActivity.this)
    					{
    						if (!m_btnBack.isEnabled())
    						{
    							return;
    						}
    						
    						m_btnBack.setEnabled(false);
    					}
    					
    					// Hides the keyboard before this screen finishes, so it does not stay open
    					// over the previous screen.
    					if (getCurrentFocus() != null)
    					{
    	    				InputMethodManager objIputMethod = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	    				objIputMethod.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);
    					}
    					
    					finish();
    				}
    			}
    		});
    	    m_btnSignIn = (Button) findViewById(R.id.button_login);
    	    m_btnSignIn.setOnClickListener(new OnClickListener()
    	    {
    	    	public void onClick(View v)
    	    	{
    	    		if (m_btnSignIn.isEnabled())
					{
    	    			synchronized (MelroliaAccountAuthenticatorActivity.this	)
    	    			{
    	    				if (!m_btnSignIn.isEnabled())
    	    				{
    	    					return;
    	    				}
    	    				
    	    				m_btnSignIn.setEnabled(false);
    	    			}
						    		    		
    	    			if (CheckInputEmail(m_editAccount, R.string.input_email_error, true))
    	    			{
	    	    			HandleSignInClick(m_editAccount.getText().toString(), 
	    	    							  m_editPassword.getText().toString());
    	    			}
    	    			else 
    	    			{
							m_btnSignIn.setEnabled(true);
						}
					}
    	    	}
    	    });
    	    // With both credentials supplied, the form is filled and the logging screen opens
    	    // straight from InitUI, before this screen resumes. This is why m_blAutoLogin keeps
    	    // this screen visible in startActivityForResult. The quick-fill buttons are added only
    	    // for manual sign-in.
    	    if (intent.hasExtra(EXTRA_LOGIN_ACCOUNT) && intent.hasExtra(EXTRA_LOGIN_ACCOUNT_PW))
    	    {
    	    	m_checkShowPassword.setVisibility(View.GONE);
    	    	m_editAccount.setText(intent.getStringExtra(EXTRA_LOGIN_ACCOUNT));
    	    	m_editPassword.setText(intent.getStringExtra(EXTRA_LOGIN_ACCOUNT_PW));
    	    	m_blAutoLogin = true;
    	    	HandleSignInClick(m_editAccount.getText().toString(), 
				  				  m_editPassword.getText().toString());
    	    }
    	    else
    	    {
    	    	CreateAccountButtons();
    	    }
    		break;
		case R.layout.authenticator_success:
			// The success screen's button finishes only this screen.
			m_btnSave = (Button) findViewById(R.id.button_complete);
			m_btnSave.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					if (m_btnSave.isEnabled())
					{
						synchronized (MelroliaAccountAuthenticatorActivity.this)
						{
							if (!m_btnSave.isEnabled())
							{
								return;
							}
							
							m_btnSave.setEnabled(false);
						}
						
						finish();
					}
				}
			});			
			break;
		}
	}
	
	/**
	 * Goes through every authenticator type and every account of that type. For each account whose
	 * name matches the e-mail pattern, it adds an icon button made from that authenticator's icon
	 * at 30 dp. Tapping the button fills m_editAccount with that name and puts the cursor at its
	 * end. When the icon cannot be loaded, or is not a BitmapDrawable, the exception is printed
	 * and no button is added. Every screen that calls this must have set m_editAccount first.
	 */
	protected void CreateAccountButtons()
	{
		BreakLineViewGroup objLayout = (BreakLineViewGroup)findViewById(R.id.group_account_button);				
		
		AuthenticatorDescription[] aryAccountType = AccountManager.get(this).getAuthenticatorTypes();
		
		for (int i=0; i<aryAccountType.length; i++)
		{
			Account[] aryAccount = AccountManager.get(this).getAccountsByType(aryAccountType[i].type);
			
			for (int j=0; j<aryAccount.length; j++)
			{				
				final String strAccount = aryAccount[j].name;
				if (Patterns.EMAIL_ADDRESS.matcher(strAccount).matches())
				{					
					Bitmap objBitmap = null;
					
					try
					{						
						BitmapDrawable objICon = (BitmapDrawable)getPackageManager().getResourcesForApplication(aryAccountType[i].packageName).getDrawable(aryAccountType[i].iconId);
						objBitmap = objICon.getBitmap();						
						objBitmap = Bitmap.createScaledBitmap(objBitmap, DipToPixels(30), DipToPixels(30), true);
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					
					if (objBitmap != null)
					{
						ImageButton btnAccount = new ImageButton(this);
						// These padding values are raw pixels, unlike the icon size, which goes
						// through DipToPixels.
						btnAccount.setPadding(15, 15, 15, 0);
						btnAccount.setBackgroundColor(Color.TRANSPARENT);
						btnAccount.setImageBitmap(objBitmap);
						btnAccount.setOnClickListener(new OnClickListener()
						{
							public void onClick(View v)
							{
								m_editAccount.setText(strAccount);
								m_editAccount.setSelection(strAccount.length());
							}
						});
						objLayout.addView(btnAccount);
					}
				}
			}			
		}
	}
				
	/**
	 * Scales by the display density and adds 0.5 before truncating, which rounds positive values
	 * to the nearest pixel. For example, 30 dp at density 1.5 gives 45.5, so 45 px; at density 2.0
	 * it gives 60.5, so 60 px.
	 */
	protected int DipToPixels(int dip)
	{
		final float scale = getResources().getDisplayMetrics().density;
		float valueDips = dip;
		int valuePixels = (int) (valueDips * scale + 0.5f);
		
		return valuePixels;
	}
	
	/**
	 * Checking the box flips the password variation bit with XOR, and unchecking sets it again
	 * with OR. The monospaced typeface is applied again after the input type change.
	 */
	protected void HandleShowPasswordClick()
	{
		if (m_checkShowPassword.isChecked())
		{    						
			m_editPassword.setInputType(m_editPassword.getInputType() ^ InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		else
		{						
			m_editPassword.setInputType(m_editPassword.getInputType() | InputType.TYPE_TEXT_VARIATION_PASSWORD);    							
		}

		m_editPassword.setTypeface(Typeface.MONOSPACE);
	}
	
	/**
	 * Opens the sign screen as a child.
	 */
	protected void HandleExistingAccountClick()
	{
		Intent intent = new Intent();
		
		intent.setClass(MelroliaAccountAuthenticatorActivity.this, MelroliaAccountAuthenticatorActivity.class);
		intent.putExtra(EXTRA_UI_LAYOUT, R.layout.authenticator_sign);
		
		startActivityForResult(intent, REQUEST_CODE_DEFAULT);
	}
	
	/**
	 * Opens the new-account input screen as a child.
	 */
	protected void HandleCreateAccountClick()
	{
		Intent intent = new Intent();
		
		intent.setClass(MelroliaAccountAuthenticatorActivity.this, MelroliaAccountAuthenticatorActivity.class);
		intent.putExtra(EXTRA_UI_LAYOUT, R.layout.authenticator_input_account);
		
		startActivityForResult(intent, REQUEST_CODE_DEFAULT);
	}
		
	/**
	 * Checks that the account exists before offering password recovery. The request carries an
	 * empty password. The reply opens the forgot screen or the password_fail screen, and
	 * ProcessFinish closes the checking dialog.
	 */
	protected void HandleForgotPasswordClick() 
	{
		showDialog(DIALOG_CHECKING);
        
		if (m_tProcess != null && m_tProcess.isAlive())
        {
        	m_tProcess.Cancel();
        	m_tProcess = null;
        }
        
        m_tProcess = new AuthenticatorThread(this, AuthenticatorThread.METHOD_PW_CHECKING_ACCOUNT, m_strUserID, "");
        
        m_tProcess.start();
	}
	
	/**
	 * Opens the checking screen with the chosen ID and password. That child sends the account
	 * check when it resumes.
	 */
	protected void HandleCheckingClick(String strUserID, String strPassword)
	{
		if (getCurrentFocus() != null)
		{
			InputMethodManager objIputMethod = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			objIputMethod.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);	
		}		
		
		Intent intent = new Intent();
		
		intent.setClass(MelroliaAccountAuthenticatorActivity.this, MelroliaAccountAuthenticatorActivity.class);
		intent.putExtra(EXTRA_UI_LAYOUT, R.layout.authenticator_checking);
		intent.putExtra(EXTRA_LOGIN_ACCOUNT, strUserID);
		intent.putExtra(EXTRA_LOGIN_ACCOUNT_PW, strPassword);
		
		startActivityForResult(intent, REQUEST_CODE_DEFAULT);
	}
	
	/**
	 * Opens the logining screen with the given credentials. That child sends the login request
	 * when it resumes.
	 */
	protected void HandleSignInClick(String strUserID, String strPassword)
	{
		if (getCurrentFocus() != null)
		{
			InputMethodManager objIputMethod = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			objIputMethod.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);	
		}		
		
		Intent intent = new Intent();
		
		intent.setClass(MelroliaAccountAuthenticatorActivity.this, MelroliaAccountAuthenticatorActivity.class);
		intent.putExtra(EXTRA_UI_LAYOUT, R.layout.authenticator_logining);
		intent.putExtra(EXTRA_LOGIN_ACCOUNT, strUserID);
		intent.putExtra(EXTRA_LOGIN_ACCOUNT_PW, strPassword);
		
		startActivityForResult(intent, REQUEST_CODE_DEFAULT);
	}
	
	/**
	 * Starts creating the account with m_strUserID and m_strPassword. On success the receiver
	 * saves the profile (HandleSaveClick). When the save succeeds, it opens the verify-email
	 * screen, and SAVE_PROFILE's result then stores the account on the device.
	 */
	protected void HandleCreateClick() 
	{
		if (getCurrentFocus() != null)
		{
			InputMethodManager objIputMethod = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			objIputMethod.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);	
		}		
		
		showDialog(DIALOG_CREATING);
        
		if (m_tProcess != null && m_tProcess.isAlive())
        {
        	m_tProcess.Cancel();
        	m_tProcess = null;
        }
        
        m_tProcess = new AuthenticatorThread(this, AuthenticatorThread.METHOD_CREATE_ACCOUNT, m_strUserID, m_strPassword);
        
        m_tProcess.start();
	}
	
	/**
	 * Builds the profile bundle from the form and starts the save at once. It runs from the edit
	 * save button, the retry button of the save-failed dialog, and the creation reply. Keys are
	 * added only for fields the user filled in. DisplayName is always sent, even when empty.
	 */
	protected void HandleSaveClick() 
	{
		if (getCurrentFocus() != null)
		{
			InputMethodManager objIputMethod = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			objIputMethod.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);	
		}		
		
		// While creating, the creating dialog is still open, so no saving dialog is stacked on it.
		if (!m_blCreating)
		{
			showDialog(DIALOG_SAVING);
		}        

		if (m_tProcess != null && m_tProcess.isAlive())
        {
        	m_tProcess.Cancel();
        	m_tProcess = null;
        }

		Bundle objProfile = new Bundle();
    	objProfile.putString("DisplayName",  m_editName.getText().toString());
    	
    	// The sex is sent as a code by position in the sexes array: entry 0 gives "M", entry 1
    	// "F", entry 2 "SECRET". If the adapter reports no selection, no Sex key is added.
    	HintSpinnerAapter objAdapter = (HintSpinnerAapter)m_spinSex.getAdapter();
    	if (objAdapter.IsSelected(m_spinSex))
    	{    	
    		if (m_spinSex.getSelectedItem().equals(getResources().getStringArray(R.array.ary_sexs)[0]))
    		{
    			objProfile.putString("Sex", "M");
    		}
    		else if (m_spinSex.getSelectedItem().equals(getResources().getStringArray(R.array.ary_sexs)[1]))
    		{
    			objProfile.putString("Sex", "F");
    		}
    		else if (m_spinSex.getSelectedItem().equals(getResources().getStringArray(R.array.ary_sexs)[2]))
    		{
    			objProfile.putString("Sex", "SECRET");
    		}
    	}
    	// The birthday text is sent as the picker wrote it, in MM/dd/yyyy form.
    	if (!m_editBirthday.getText().toString().equals(""))
    	{
    		objProfile.putString("Birth",  m_editBirthday.getText().toString());
    	}
    		
    	HintSpinnerAapter objAdapter1 = (HintSpinnerAapter)m_spinRegion1.getAdapter();
    	HintSpinnerAapter objAdapter2 = (HintSpinnerAapter)m_spinRegion2.getAdapter();
    	// The second-level choice wins over the first-level one. Its adapter is null until a
    	// second-level reply arrives, which the null checks cover. With neither selected, no
    	// Region key is sent.
    	if (objAdapter2 != null && objAdapter2.IsSelected(m_spinRegion2))
    	{
    		@SuppressWarnings("unchecked")
    		DictionaryEntry<String,String> objSelected2 = (DictionaryEntry<String,String>)m_spinRegion2.getSelectedItem();
    		
    		objProfile.putString("Region",  objSelected2.GetKey());
    	}
    	else
    	if (objAdapter1 != null && objAdapter1.IsSelected(m_spinRegion1))
    	{    	    		
    		@SuppressWarnings("unchecked")
    		DictionaryEntry<String,String> objSelected1 = (DictionaryEntry<String,String>)m_spinRegion1.getSelectedItem();
    		
    		objProfile.putString("Region",  objSelected1.GetKey());    		
    	}
    	m_tProcess = 
    		new AuthenticatorThread( 
    			this, 
    			AuthenticatorThread.METHOD_SAVE_PROFILE, 
    			m_strUserID, 
    			m_strPassword,
    			objProfile);    	
    	m_tProcess.start();
	}
	
	/**
	 * Sends the new address with EMailValidated set to "false". On success ProcessFinish opens the
	 * verify-email screen for the address the server returned.
	 */
	protected void HandleSaveEmailClick() 
	{
		if (getCurrentFocus() != null)
		{
			InputMethodManager objIputMethod = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			objIputMethod.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);	
		}		
		
		if (!m_blCreating)
		{
			showDialog(DIALOG_SENDING);
		}        

		if (m_tProcess != null && m_tProcess.isAlive())
        {
        	m_tProcess.Cancel();
        	m_tProcess = null;
        }

		Bundle objProfile = new Bundle();
		objProfile.putString("EMail", m_editEmail.getText().toString());
		objProfile.putString("EMailValidated", "false");
		m_tProcess = new AuthenticatorThread(this,  AuthenticatorThread.METHOD_SAVE_EMAIL, m_strUserID, m_strPassword, objProfile);
		m_tProcess.start();
	}
	
	/**
	 * Asks the server to send the verification mail again. blInit is true when the creation flow
	 * sends the first mail itself, and then no sending dialog is shown. Closing the dialog later
	 * is harmless either way, because HideProgress ignores missing dialogs.
	 */
	protected void HandleResendClick(String strEMail, boolean blInit)
	{
		if (getCurrentFocus() != null)
		{
			InputMethodManager objIputMethod = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			objIputMethod.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);	
		}		
		
		if (!blInit)
		{
			showDialog(DIALOG_SENDING);
		}        

		if (m_tProcess != null && m_tProcess.isAlive())
        {
        	m_tProcess.Cancel();
        	m_tProcess = null;
        }

		m_tProcess = new AuthenticatorThread(this,  AuthenticatorThread.METHOD_VERIFY_EMAIL, m_strUserID, m_strPassword);
		m_tProcess.start();
	}
	
	/**
	 * Confirms the e-mail activation. ProcessFinish closes the checking dialog, re-enables this
	 * button, and always closes the stack.
	 */
	protected void HandleActivateClick()
	{
		showDialog(DIALOG_CHECKING);
        
		if (m_tProcess != null && m_tProcess.isAlive())
        {
        	m_tProcess.Cancel();
        	m_tProcess = null;
        }
        
        m_tProcess = new AuthenticatorThread(this, AuthenticatorThread.METHOD_ACTIVATE_EMAIL, m_strUserID, m_strPassword);
        
        m_tProcess.start();
	}

	/**
	 * Requests the password for m_strUserID. The reply opens the password success, password_fail
	 * or password_error screen, and ProcessFinish only closes the dialog and re-enables the
	 * button.
	 */
	protected void HandleGetPasswordClick() 
	{
		if (getCurrentFocus() != null)
		{
			InputMethodManager objIputMethod = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			objIputMethod.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),  InputMethodManager.HIDE_NOT_ALWAYS);	
		}		
		
		showDialog(DIALOG_SENDING);
        
		if (m_tProcess != null && m_tProcess.isAlive())
        {
        	m_tProcess.Cancel();
        	m_tProcess = null;
        }
        
        m_tProcess = new AuthenticatorThread(this, AuthenticatorThread.METHOD_GET_PASSWORD, m_strUserID, m_strUserID);
        
        m_tProcess.start();
	}
	
	protected String CreateActivationString(String strEMail)
	{
    	String strActivation = null;

		int iLength = strEMail.length();
		for (int i=iLength; i<6; i++)
		{
			strEMail = "0" + strEMail;
		}

    	try 
    	{ 
    		byte[] aryCode = strEMail.getBytes("US-ASCII"); 
    		strActivation = (base16.toString(aryCode)).toUpperCase();

    		strActivation = strActivation.replace('A', '7');
    		strActivation = strActivation.replace('B', '1');
    		strActivation = strActivation.replace('C', '0');
    		strActivation = strActivation.replace('D', '3');
    		strActivation = strActivation.replace('E', '3');
    		strActivation = strActivation.replace('F', '1');
		}
    	catch (Exception e) 
    	{    
    		e.printStackTrace();  
    		strActivation = null;
    	}     	    
    	
    	return strActivation;
	}
	
	protected boolean CheckInputCharacter(EditText objText, String strAllowChar, int iErrorMessage, boolean blFocus)
	{		
		String strInput = objText.getText().toString();		
		for (int i=0; i<strInput.length(); i++)
		{
			if (strAllowChar.indexOf(strInput.charAt(i)) == (-1))
			{
				objText.setError(getText(iErrorMessage));
				if (blFocus)
				{
					objText.requestFocus();
				}
				
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Requires the whole text to match Patterns.EMAIL_ADDRESS. On failure it sets the error text
	 * on the field and can move focus there. It re-enables nothing, so the caller must re-enable
	 * its own button.
	 */
	public boolean CheckInputEmail(EditText objText, int iErrorMessage, boolean blFocus)
	{
		if (!Patterns.EMAIL_ADDRESS.matcher(objText.getText().toString()).matches())
		{
			objText.setError(getText(iErrorMessage));
			if (blFocus)
			{
				objText.requestFocus();
			}
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Continuation for CheckNetworkAvailable. Connected runs once a network is present, and Cancel
	 * runs when the Wi-Fi picker returns without RESULT_OK.
	 */
	protected interface CheckNetworkCallback
	{
		void Connected();
		
		void Cancel();
	}
	
	/**
	 * With an active, connected and available network, it calls Connected synchronously and
	 * returns true. Otherwise it opens a Wi-Fi picker: this app's WifiControlActivity below API
	 * 14, and the system picker with its button bar and auto-next extras from API 14 on. It then
	 * stores the callback for onActivityResult and returns false. The Wi-Fi request code keeps
	 * this screen visible behind the picker.
	 */
	protected boolean CheckNetworkAvailable(CheckNetworkCallback fnCallback)
	{		
		boolean blConnected = true;		
		
		ConnectivityManager connManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo info = connManager.getActiveNetworkInfo();
	    
	    if (info == null || !info.isConnected() || !info.isAvailable())
	    {	    	
	    	if (Build.VERSION.SDK_INT < 14)
	    	{
				Intent i = new Intent(this, WifiControlActivity.class);
        		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		startActivityForResult(i, REQUEST_CODE_WIFI);	    	
	    	}
	    	else
	    	{	    			
	    		Intent i = new Intent("android.net.wifi.PICK_WIFI_NETWORK");
	    		i.putExtra("extra_prefs_show_button_bar", true);
	    		i.putExtra("wifi_enable_next_on_connect", true);

	    		startActivityForResult(i, REQUEST_CODE_WIFI);	    		
	    	}
			
			m_fnCallback = fnCallback;
			
			blConnected = false;
		}
	    else
	    {
	    	fnCallback.Connected();
	    }
	    
	    return blConnected;
	}
	
	protected boolean  IsWiFiOnly(Context context)
	{
		boolean blWiFiOnly = false;
		
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo infoWIMAX = connManager.getNetworkInfo(TYPE_WIMAX);    		
		if (infoWIMAX != null && infoWIMAX.getType() == TYPE_WIMAX)
		{
			return false;
		}
		
	    NetworkInfo infoMobile = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	    if (infoMobile != null && infoMobile.getType() == ConnectivityManager.TYPE_MOBILE)
	    {
	    	boolean blWithMobile = CDAHandler.Get3GModule(true);
			if (blWithMobile)
			{
				return false;
			}
	    }	
	    
	    blWiFiOnly = true;
	    
		return blWiFiOnly;
	}
	
	/**
	 * Ends this screen with RESULT_OK and a result naming the screen to return to. Each parent's
	 * onActivityResult finishes and passes the result up until it reaches the screen with that
	 * layout. With -1 nothing built by InitUI matches, so the whole chain closes.
	 */
	protected void CloseAllActivity(int iToLayout)
	{
		Intent intent = new Intent();
		
		intent.putExtra(EXTRA_PROCESS_COMPLETE, true);
		intent.putExtra(EXTRA_UI_LAYOUT, iToLayout);
		
		setResult(RESULT_OK, intent);    	
		
		finish();
	}
	
	/**
	 * Builds each dialog on first show. HideProgress runs first, and its dismissDialog throws
	 * IllegalArgumentException for an id never shown, which is ignored. Progress dialogs cannot be
	 * cancelled by Back or by touching outside. Every key listener consumes the first press of the
	 * Search key. An unknown id returns null.
	 */
	protected Dialog onCreateDialog(int id)
	{
		Dialog objDialog = null;		
		
		HideProgress(id);
		
		switch (id)
        {
		case DIALOG_CHECKING:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				objDialog = dialog;
								
				dialog.setMessage(getText(R.string.checking));
				dialog.setIndeterminate(true);
				dialog.setCancelable(false);
				dialog.setCanceledOnTouchOutside(false);
				// Clears the current request if this dialog is ever cancelled. Back cannot cancel
				// it because setCancelable is false.
				dialog.setOnCancelListener(new OnCancelListener() 
				{
					public void onCancel(DialogInterface dialog)
					{
				    	Log.d(TAG, "Checking progress onCancel()");
					    	
						m_tProcess.Cancel();
						m_tProcess = null;
					}
				});			        		
				dialog.setOnKeyListener(new OnKeyListener()
				{
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
					{	     
						return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
					}
				});
			}
			break;
		case DIALOG_CREATING:
			{
				ProgressDialog objCreating = new ProgressDialog(this);
				objCreating.setMessage(getText(R.string.creating));
				objCreating.setIndeterminate(true);
				objCreating.setCancelable(false);
				objCreating.setCanceledOnTouchOutside(false);
				objCreating.setOnKeyListener(new OnKeyListener()
				{
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
					{	     
						return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
					}
				});
				objDialog = objCreating;
			}
			break;
		case DIALOG_SAVING:
			{
				ProgressDialog objSaving= new ProgressDialog(this);
				objSaving.setMessage(getText(R.string.saving));
				objSaving.setIndeterminate(true);
				objSaving.setCancelable(false);
				objSaving.setCanceledOnTouchOutside(false);
				objSaving.setOnKeyListener(new OnKeyListener()
				{
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
					{	     
						return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
					}
				});
				objDialog = objSaving;
			}
			break;
		case DIALOG_DATE_PICKER:
			{				
				 DatePickerDialog.OnDateSetListener objPickerListener = new DatePickerDialog.OnDateSetListener() 
				 {
				     public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) 
				     {
				    	 // The picker's month is zero-based, so it is shifted by one. For example,
				    	 // 5 March 1990 arrives as month 2 and is written as "03/05/1990".
				    	 m_editBirthday.setText(String.format("%02d/%02d/%04d", selectedMonth + 1, selectedDay, selectedYear));
				     }
				 };
				 
				 // The picker opens on the date in the field. If the field is empty or cannot be
				 // parsed, the ParseException is printed and the picker opens on today.
				 Calendar objCurrent = Calendar.getInstance();
				 try
				 {				 
					 SimpleDateFormat m_objDateFormater = new SimpleDateFormat("MM/dd/yyyy");
					 objCurrent.setTime(m_objDateFormater.parse(m_editBirthday.getText().toString()));
				 }
				 catch(Exception e)
				 {
					 e.printStackTrace();
				 } 
				 
				 DatePickerDialog objPicker = new DatePickerDialog(this, objPickerListener, objCurrent.get(Calendar.YEAR), objCurrent.get(Calendar.MONTH), objCurrent.get(Calendar.DAY_OF_MONTH));
				 objPicker.setOnKeyListener(new OnKeyListener()
				 {
					 public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
					 {	     
						 return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
					 }
				 });
				 objDialog = objPicker;
			}
			break;
		case DIALOG_ONLY_ONE_ACCOUNT:
			{
				// Shown when an account already exists and the wizard was opened to add another.
				// OK, cancelling or Back all finish this screen.
				AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.header_support_one_account)
					.setMessage(R.string.support_one_account)
					.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int whichButton) 
						{
							finish();
						}
					})
					.setOnCancelListener(new OnCancelListener()
					{
						public void onCancel(DialogInterface dialog) 
						{
							finish();
						};
					})
					.create();		
				dialog.setOnKeyListener(new OnKeyListener()
				{
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
					{	     
						boolean blHandled = true;
						
						if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0)
						{
						}
						else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
						{
							// Back is handled here only for its first press. Repeated presses and
							// other keys fall back to normal dialog handling.
							finish();
						}
						else
						{
							blHandled = false;
						}
						
						return blHandled;
					}
				});
				objDialog = dialog;
			}
			break;
		case DIALOG_LOADING:
			{
				ProgressDialog objLoading = new ProgressDialog(this);
				objLoading.setMessage(getText(R.string.loading));
				objLoading.setIndeterminate(true);
				objLoading.setCancelable(false);
				objLoading.setCanceledOnTouchOutside(false);
				objLoading.setOnKeyListener(new OnKeyListener()
				{
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
					{	     
						return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
					}
				});
				objDialog = objLoading;
			}
			break;
		case DIALOG_SENDING:
			{
				ProgressDialog objSending= new ProgressDialog(this);
				objSending.setMessage(getText(R.string.sending));
				objSending.setIndeterminate(true);
				objSending.setCancelable(false);
				objSending.setCanceledOnTouchOutside(false);
				objSending.setOnKeyListener(new OnKeyListener()
				{
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
					{	     
						return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
					}
				});
				objDialog = objSending;
			}
			break;
		case DIALOG_VERIFY_FAIL:
			{
				AlertDialog alertVerifyFail = new AlertDialog.Builder(this)
				.setTitle(R.string.header_verify_fail)
				.setMessage(R.string.verify_fail)
				.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{										
					}
				})
				.setOnCancelListener(new OnCancelListener()
				{
					public void onCancel(DialogInterface dialog) 
					{
					};
				})
				.create();		
				alertVerifyFail.setOnKeyListener(new OnKeyListener()
				{
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
					{	     
						return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
					}
				});
				objDialog = alertVerifyFail;				
			}
			break;
		case DIALOG_NOT_MATCH:
			{				
				AlertDialog alertNotMatch = new AlertDialog.Builder(this)
				.setTitle(R.string.header_not_match)
				.setMessage(R.string.not_match)
				.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{										
					}
				})
				.setOnCancelListener(new OnCancelListener()
				{
					public void onCancel(DialogInterface dialog) 
					{
					};
				})
				.create();		
				alertNotMatch.setOnKeyListener(new OnKeyListener()
				{
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
					{	     
						return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
					}
				});
				objDialog = alertNotMatch;				
			}
			break;
		case DIALOG_CAN_NOT_SAVE:
			{				
				// Offered after a failed profile save. Retry runs HandleSaveClick again with the
				// current form, while skip closes the whole stack.
				AlertDialog alertNotSave = new AlertDialog.Builder(this)
				.setTitle(R.string.header_not_save)
				.setMessage(R.string.not_save)
				.setPositiveButton(R.string.retry,
					new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						HandleSaveClick();
					}
				})
				.setNegativeButton(R.string.skip,
					new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int which)
					{								
						CloseAllActivity(-1);
					}
				})
				.setOnCancelListener(new OnCancelListener()
				{
					public void onCancel(DialogInterface dialog) 
					{
					};
				})
				.create();		
				alertNotSave.setOnKeyListener(new OnKeyListener()
				{
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
					{	     
						return (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0);
					}
				});
				objDialog = alertNotSave;				
			}
			break;
		}
		
		return objDialog;
	}
	
	/**
	 * Closes a managed dialog if it exists. The IllegalArgumentException for an id never shown is
	 * ignored, so callers can call this without checking.
	 */
	protected void HideProgress(int iDialog)
	{
		try
        {        
			dismissDialog(iDialog);        
        }
        catch (IllegalArgumentException e)
        {}
	}
	
	/**
	 * Receives the outcome of an AuthenticatorThread request. It runs on the main thread, because
	 * the reply receiver is registered without a handler. A null or empty message means success.
	 * Where a screen was already opened by the receiver, only dialogs and buttons are tidied here.
	 */
	public void ProcessFinish(int iMethod, final String strErrorMessage)
	{
		Log.d(TAG, "[MelroliaAccountAuthenticatorActivity] ProcessFinish() - iMethod: " + iMethod + ", strErrorMessage: " + strErrorMessage);
		
		switch(iMethod)
		{
		case AuthenticatorThread.METHOD_LOGIN_ACCOUNT:
			if (strErrorMessage == null || strErrorMessage.equals(""))
			{				
				// A successful login stores the account on a worker thread, then checks the
				// provider service as onCreate does, with the lock taken before binding and a 2000
				// ms wait. A non-empty cookie opens the success screen, an empty one shows a
				// failure message, and this logging screen then finishes. finish then reports the
				// new account, because KeepAccountOnDevice set m_blAcocuntAdded.
				Thread t = new Thread(new Runnable() 
				{
				        public void run() 
				        {					
				    		KeepAccountOnDevice();
				    		
				    		synchronized(svcConn) 
				    		{
				    			objService = null;
				    			bindService(new Intent("com.melrolia.C2DMProxy.c2dm.intent.IAccountProvider").setClassName(getPackageName(), ProviderService.class.getName()), svcConn, Context.BIND_AUTO_CREATE);

				    			try 
				    			{
				    				svcConn.wait(2000);
						    		Log.d(TAG, "after svcConn.wait()");

						    		if(objService == null) 
						    		{
						    			Log.e(TAG, "no service is bound");
						    		} 
						    		else 
						    		{
						    			String strCookieContainer = objService.GetUserCookieContainer();
						    			if (strCookieContainer != null) 
						    			{
						    				if (strCookieContainer.equals("")) 
						    				{
						    					runOnUiThread(new Runnable() 
						    					{
						    						public void run() 
						    						{
						    							Toast.makeText(MelroliaAccountAuthenticatorActivity.this, R.string.query_profile_fail, Toast.LENGTH_LONG).show();
						    						}
						    					});
						    				}
						    				else
						    				{
												Intent intentResult = new Intent();
												intentResult.setClass(MelroliaAccountAuthenticatorActivity.this, MelroliaAccountAuthenticatorActivity.class);
												intentResult.setAction("com.melrolia.C2DMProxy.c2dm.intent.LOGIN_RESULT");
												intentResult.putExtra(EXTRA_UI_LAYOUT, R.layout.authenticator_success);
												startActivity(intentResult);	
						    				}
							    		}
						    		}
			    				} 
				    			catch (Exception e) 
				    			{
				    				e.printStackTrace();
								}
				    			finally
				    			{
				    				unbindService(svcConn);
				    			}
				    		}
				    		
				    		finish();				    		
				        }
				});
				t.start();				
			}			
			break;
		case AuthenticatorThread.METHOD_CREATE_ACCOUNT:
			// On a creation failure the dialog closes and the button that started it is enabled
			// again, so the user can retry. A successful creation is continued by the receiver, so
			// nothing happens here on success.
			if (strErrorMessage != null && !strErrorMessage.equals(""))
			{
				HideProgress(DIALOG_CREATING);
				// The create screen has its own button; the profile screen has m_btnSave.
				(m_btnSave != null ? m_btnSave : m_btnCreate).setEnabled(true);
			
				Toast.makeText(this, strErrorMessage, Toast.LENGTH_LONG).show();
			}
			break;
		case AuthenticatorThread.METHOD_SAVE_PROFILE:
			// A failed profile save re-enables the right control for the mode: m_btnSave while
			// creating, the save layout while editing. It then offers retry or skip.
			if (strErrorMessage != null && !strErrorMessage.equals(""))
			{
				if (m_blCreating)
				{
					HideProgress(DIALOG_SAVING);
					m_btnSave.setEnabled(true);
					
					showDialog(DIALOG_CAN_NOT_SAVE);
				}
				else
				{
					HideProgress(DIALOG_SAVING);
					m_objLayout_save.setEnabled(true);
					
					showDialog(DIALOG_CAN_NOT_SAVE);
				}
			}
			else
			{
				// While creating, the account is stored on the device only after the profile save
				// succeeds. The receiver has already opened the verify-email screen by then. In
				// edit mode a successful save closes the whole stack.
				if (m_blCreating)
				{
					KeepAccountOnDevice();
				}
				else
				{
					HideProgress(DIALOG_SAVING);
					m_objLayout_save.setEnabled(true);
					
					CloseAllActivity(-1);
				}
				
			}
			break;
		case AuthenticatorThread.METHOD_QUERY_REGION:
			if (strErrorMessage != null && !strErrorMessage.equals(""))
			{
				HideProgress(DIALOG_LOADING);
				Toast.makeText(this, strErrorMessage, Toast.LENGTH_LONG).show();
			}
			else
			{				
				if (m_aryRegion != null)
				{
					// Fills the target spinner with the new entries, sorted by key with
					// String.compareTo. This is plain character order, so for example "10" sorts
					// before "9". An extra default entry with an empty key and the spinner's
					// prompt text is bound with it. The spinner is enabled only when the reply had
					// at least one entry.
					HintSpinnerAapter objAdapter = new HintSpinnerAapter(this, android.R.layout.simple_spinner_item, m_aryRegion);
					objAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					objAdapter.sort(new Comparator<Object>()
					{
						public int compare(Object lhs, Object rhs) 
						{
							@SuppressWarnings("unchecked")
							DictionaryEntry<String,String> objValue0 = (DictionaryEntry<String,String>)lhs;
							@SuppressWarnings("unchecked")
							DictionaryEntry<String,String> objValue1 = (DictionaryEntry<String,String>)rhs;
							
							int iResult = objValue0.GetKey().toString().compareTo(objValue1.GetKey().toString());
							if (iResult < 0)
							{
								return -1;
							}
							else if (iResult > 0)
							{
								return 1;
							}
							else
							{
								return 0;
							}
						}
					});
					
					DictionaryEntry<String,String> objDefault = new DictionaryEntry<String,String>();
					objDefault.SetKey("");
					objDefault.SetValue(m_spinTargetRegion.getPrompt().toString());
					objAdapter.BindToTarget(m_spinTargetRegion, objDefault);
					
					if (m_aryRegion.length > 0)
					{
						m_spinTargetRegion.setEnabled(true);
					}
					else
					{
						m_spinTargetRegion.setEnabled(false);
					}
			        
			        // After a first-level reply, the stored region is cut just before the second
			        // occurrence of character code 46, and the first-level entry with that key is
			        // selected. For example, a region holding that character at positions 2 and 5
			        // is cut to its first 5 characters. Clearing the init flag first lets the
			        // selection start the second-level query, which closes the loading dialog
			        // later.
			        if (m_spinTargetRegion == m_spinRegion1 &&
			        	m_strRegion != null)
			        {
						String strRegion = m_strRegion;
						// The second search starts after the first match. With no occurrence, the
						// first search gives -1 and the second search starts at 0 and also gives
						// -1. With a single occurrence the second search gives -1, so the string
						// is used whole.
						int iIndex = strRegion.indexOf(46, strRegion.indexOf(46) + 1); 
						if (iIndex != -1)
						{
							strRegion = strRegion.substring(0, iIndex);
						}
						
						HintSpinnerAapter objAdapter1 = (HintSpinnerAapter)m_spinRegion1.getAdapter();
						objAdapter1.SetInit(false);
						for (int i=0; i<m_spinRegion1.getCount(); i++)
				        {
							@SuppressWarnings("unchecked")
							DictionaryEntry<String,String> objEntry = (DictionaryEntry<String,String>)m_spinRegion1.getItemAtPosition(i);
							
							if (objEntry.GetKey().equals(strRegion))
							{
								m_spinRegion1.setSelection(i);
								break;
							}
						}
			        }
			        else if (m_spinTargetRegion == m_spinRegion2 &&
			        		 m_strRegion != null)
			        {
			        	String strRegion = m_strRegion;
			        	int iIndex = strRegion.indexOf(46, strRegion.indexOf(46) + 1); 
						if (iIndex != -1)
						{
							m_strRegion = null;
							
							for (int i=0; i<m_spinRegion2.getCount(); i++)
					        {
								@SuppressWarnings("unchecked")
								DictionaryEntry<String,String> objEntry = (DictionaryEntry<String,String>)m_spinRegion2.getItemAtPosition(i);
								if (objEntry.GetKey().equals(strRegion))
								{
									m_spinRegion2.setSelection(i);
									break;
								}
							}
						}		
						
						HideProgress(DIALOG_LOADING);
			        }
					else
			        {
			        	HideProgress(DIALOG_LOADING);
			        }
				}
				else
		        {
					HideProgress(DIALOG_LOADING);
		        }		        
			}
			break;
		case AuthenticatorThread.METHOD_QUERY_PROFILE:			
			if (strErrorMessage != null && !strErrorMessage.equals(""))
			{
				HideProgress(DIALOG_LOADING);
				Toast.makeText(this, strErrorMessage, Toast.LENGTH_LONG).show();
			}
			else
			{
				// Fills the form from the queried profile. The address label shows the not_verify
				// text unless an EMail value is present, in which case the lower-cased address is
				// shown. Keys missing from the bundle leave their fields untouched.
				if (m_aryProfile != null)
				{						
					m_txtEmail.setText(getText(R.string.not_verify));
					m_objLayout.setOnClickListener(null);
					
					Intent intent = new Intent();
					intent.setClass(MelroliaAccountAuthenticatorActivity.this, MelroliaAccountAuthenticatorActivity.class);
					intent.setAction("com.melrolia.C2DMProxy.c2dm.intent.MODIFY_EMAIL");
					
					if (m_aryProfile.containsKey("EMail"))
					{
						String strEmail = m_aryProfile.getString("EMail");
						if (strEmail != null)
						{
							m_txtEmail.setText(strEmail.toLowerCase());
						}
					}
												
					if (m_aryProfile.containsKey("DisplayName"))
					{
						m_editName.setText(m_aryProfile.getString("DisplayName"));
					}
					// Maps the stored code back to its array entry. An unknown code gives "",
					// which matches no spinner item, so the selection does not change.
					if (m_aryProfile.containsKey("Sex"))
					{							
						String strSelected = "";
						if (m_aryProfile.getString("Sex").equals("M"))
						{
							strSelected = getResources().getStringArray(R.array.ary_sexs)[0];
						}
						else if (m_aryProfile.getString("Sex").equals("F"))
						{
							strSelected = getResources().getStringArray(R.array.ary_sexs)[1];
						}
						else if (m_aryProfile.getString("Sex").equals("SECRET"))
						{
							strSelected = getResources().getStringArray(R.array.ary_sexs)[2];
						}
						
						for (int i=0; i<m_spinSex.getCount(); i++)
				        {
							if(m_spinSex.getItemAtPosition(i).equals(strSelected))
					        {
					              m_spinSex.setSelection(i);
					              break;
				            }
				        }	    					
					}
					
					if (m_aryProfile.containsKey("Birth"))
					{
						try
						{	    							
							// The server sends the birthday as yyyy-MM-dd, while the form uses
							// MM/dd/yyyy. For example, "1990-03-05" becomes "03/05/1990". A parse
							// failure is printed and the field stays as it was.
							SimpleDateFormat m_objSourceDateFormater = new SimpleDateFormat("yyyy-MM-dd");
							SimpleDateFormat m_objTargetDateFormater = new SimpleDateFormat("MM/dd/yyyy");
							
							Calendar objCurrent = Calendar.getInstance();
							objCurrent.setTime(m_objSourceDateFormater.parse(m_aryProfile.getString("Birth")));
							
							m_editBirthday.setText(m_objTargetDateFormater.format(objCurrent.getTime()));
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}	    						
					}
					
					if (m_aryProfile.containsKey("Region"))
					{
						m_strRegion = m_aryProfile.getString("Region");
						
						// Like region keys, a stored region can carry a non-breaking space (160)
						// and anything after it. That tail is cut off before the region is used
						// for matching.
						int iErrorChar = m_strRegion.indexOf(160);
						if (iErrorChar != -1)
						{
							m_strRegion = m_strRegion.substring(0, iErrorChar);
						}							
					}
				}
				
				// When either region spinner is shown, the first-level regions for the fixed
				// country key "CN" are fetched into m_spinRegion1 at once. The loading dialog
				// stays open until that reply. Otherwise it closes now.
				if (m_spinRegion1.getVisibility() == View.VISIBLE ||
					m_spinRegion2.getVisibility() == View.VISIBLE)
				{		
					String strCountry = "CN";
					
					m_tProcess = 
						new AuthenticatorThread(
							this, 
							AuthenticatorThread.METHOD_QUERY_REGION, 
							m_strUserID, 
							m_strPassword,
							1,
							strCountry,
							m_spinRegion1);
					
					m_tProcess.start();
				}
				else
				{
					HideProgress(DIALOG_LOADING);
				}
			}
			break;
		case AuthenticatorThread.METHOD_QUERY_EMAIL:
			if (strErrorMessage != null && !strErrorMessage.equals(""))
			{
				Toast.makeText(this, strErrorMessage, Toast.LENGTH_LONG).show();
			}
			else
			{
				if (m_aryProfile != null)
				{						
					if (m_aryProfile.containsKey("EMail"))
					{
						m_editEmail.setText(m_aryProfile.getString("EMail"));
					}
				}
			}
			break;			
		// Either way the dialog closes and save is enabled again. On success the verify-email
		// screen opens for m_strEMail, which the receiver has just set to the address the server
		// returned.
		case AuthenticatorThread.METHOD_SAVE_EMAIL:
			HideProgress(DIALOG_SENDING);
			m_btnSave.setEnabled(true);
			
			if (strErrorMessage != null && !strErrorMessage.equals(""))
			{
				Toast.makeText(this, strErrorMessage, Toast.LENGTH_LONG).show();
			}
			else
			{
				Intent intent = new Intent();
				
				intent.setClass(MelroliaAccountAuthenticatorActivity.this, MelroliaAccountAuthenticatorActivity.class);
				intent.setAction("com.melrolia.C2DMProxy.c2dm.intent.VERIFY_EMAIL");
				intent.putExtra(EXTRA_LOGIN_ACCOUNT, m_strUserID);
				intent.putExtra(EXTRA_LOGIN_ACCOUNT_PW, m_strPassword);
				intent.putExtra(EXTRA_EMAIL, m_strEMail);
				intent.putExtra(EXTRA_CREATING, m_blCreating);
				
				startActivityForResult(intent, REQUEST_CODE_DEFAULT);
			}
			break;
		case AuthenticatorThread.METHOD_VERIFY_EMAIL:
			HideProgress(DIALOG_SENDING);
			
			if (strErrorMessage != null && !strErrorMessage.equals(""))
			{				
				Toast.makeText(this, strErrorMessage, Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(this, getText(R.string.have_sent_mail), Toast.LENGTH_LONG).show();
			}
			break;
		// A successful activation marks the stored account as activated and removes the ongoing
		// notification. Without a stored account it reports failure instead. Every outcome ends by
		// closing the whole stack.
		case AuthenticatorThread.METHOD_ACTIVATE_EMAIL:
			HideProgress(DIALOG_CHECKING);
			if (m_btnActivate != null)
			{
				m_btnActivate.setEnabled(true);
			}
			
			Account[] aryAccounts = AccountManager.get(this).getAccountsByType("com.melrolia.account");
			if (strErrorMessage == null || strErrorMessage.equals("")) 
			{				
				if (aryAccounts.length > 0)
				{
					AccountManager.get(this).setUserData(aryAccounts[0], ACCOUNT_EXTRA_ACTIVATED, Boolean.toString(true));
					
					NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);					
					nm.cancel(1);
					
					Toast.makeText(MelroliaAccountAuthenticatorActivity.this, R.string.activate_pass, Toast.LENGTH_LONG).show();
				}
				else
				{
					Toast.makeText(MelroliaAccountAuthenticatorActivity.this, R.string.activate_fail, Toast.LENGTH_LONG).show();
				}				
			
				CloseAllActivity(-1);
			}
			else 
			{				
				if (aryAccounts.length > 0)
				{
					Toast.makeText(MelroliaAccountAuthenticatorActivity.this, R.string.activate_fail, Toast.LENGTH_LONG).show();
					
					CloseAllActivity(-1);
				}
				else 
				{
					Toast.makeText(MelroliaAccountAuthenticatorActivity.this, R.string.activate_fail, Toast.LENGTH_LONG).show();
					
					CloseAllActivity(-1);
				}
			}
			break;
		// The receiver has already opened the result screen, so this only closes the sending
		// dialog, re-enables the button and logs any error.
		case AuthenticatorThread.METHOD_GET_PASSWORD:
			HideProgress(DIALOG_SENDING);
			m_btnGetPassword.setEnabled(true);
			
			if (strErrorMessage == null || strErrorMessage.equals(""))
            {
				
            }
			else 
			{
				Log.d(TAG, strErrorMessage);
			}			
			break;
		// The checking screen gets its next screen from the receiver, so only the error is logged
		// here.
		case AuthenticatorThread.METHOD_CHECKING_ACCOUNT:
			if (strErrorMessage == null || strErrorMessage.equals(""))
            {
				
            }
			else 
			{
				Log.d(TAG, strErrorMessage);
			}			
			break;
		// Closes the dialog opened by HandleForgotPasswordClick and re-enables the button that
		// opened it. The receiver has already opened the next screen.
		case AuthenticatorThread.METHOD_PW_CHECKING_ACCOUNT:
			HideProgress(DIALOG_CHECKING);
			m_btnGetPassword.setEnabled(true);
			
			if (strErrorMessage == null || strErrorMessage.equals(""))
            {
				
            }
			else 
			{
				Log.d(TAG, strErrorMessage);
			}
			break;
		}
	}
	
	/**
	 * Adds the account with its name lower-cased, the password, and user data holding the service
	 * name and activated "false". Nothing else happens if addAccountExplicitly returns false, for
	 * example when the account already exists. On success it switches off syncing for the shown
	 * authority, marks the account as added for finish, unregisters from messaging, and clears the
	 * stored XMPP credentials. It then broadcasts ACCOUNTADDED, reaching stopped packages too, and
	 * RETRY limited to this package.
	 */
	protected void KeepAccountOnDevice()
	{
		Log.d(TAG, "KeepAccountOnDevice");
		
		String strUserName = m_strUserID.toLowerCase();
		String strPassword = m_strPassword.toString();
    	
        Account objNewAccount = new Account(strUserName, "com.melrolia.account");
    	        	
    	Bundle objExtraData = new Bundle();

    	objExtraData.putString(ACCOUNT_EXTRA_SERVICE, m_strService);
    	objExtraData.putString(ACCOUNT_EXTRA_ACTIVATED, Boolean.toString(false));
    	
    	if (AccountManager.get(this).addAccountExplicitly(objNewAccount, strPassword, objExtraData))
        {
            ContentResolver.setIsSyncable(objNewAccount, "com.melrolia.C2DMProxy.dummy", 0);
            ContentResolver.setSyncAutomatically(objNewAccount, "com.melrolia.C2DMProxy.dummy", false);
            
            m_blAcocuntAdded = true;
            
            Log.i(TAG,  "Retry because account added");
            
            com.melrolia.C2DMProxy.C2DMessaging.unregister(this);
        	    	
        	Prefs.get(this).edit()
        		.remove((Prefs.XMPP_ACCOUNT))
    			.remove((Prefs.XMPP_PASSWORD))
    			.commit();
        	
        	Intent broadcast = new Intent("com.melrolia.C2DMProxy.intent.ACCOUNTADDED");
        	broadcast.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        	sendBroadcast(broadcast);
        	
        	broadcast = new Intent("com.melrolia.C2DMProxy.intent.RETRY");
        	broadcast.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        	broadcast.setPackage(getPackageName());
        	sendBroadcast(broadcast);
        }
	}
	
	/**
	 * Child screens report back here. For REQUEST_CODE_DEFAULT, an account name and type in the
	 * result are passed up as this screen's authenticator result, and this screen finishes, so the
	 * new account reaches the root. A completion result either stops at the screen whose layout it
	 * names, or is passed up while this screen finishes.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.d(TAG, "onActivityResult - requestCode: " + requestCode + ", resultCode: " +resultCode);
		
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode)
		{
		case REQUEST_CODE_DEFAULT:
			if (data != null)
			{
				if (data.hasExtra(AccountManager.KEY_ACCOUNT_NAME) &&
					data.hasExtra(AccountManager.KEY_ACCOUNT_TYPE))
				{
					setAccountAuthenticatorResult(data.getExtras());
					setResult(RESULT_OK, data);
					
					finish();
				}
				else
				{
					if (data.getBooleanExtra(EXTRA_PROCESS_COMPLETE, false))
					{
						int iLayout = data.getIntExtra(EXTRA_UI_LAYOUT, -1);
						// This screen is the target. The profile editor reloads the profile, and
						// onResume starts the query. Other target screens simply stay on top.
						if (iLayout == m_iLayout)				
						{
							if (m_iLayout == R.layout.authenticator_modify)
							{
								// Reloads the profile screen after a child changed the data, for
								// example after the e-mail change screen closes back to it.
								showDialog(DIALOG_LOADING);					
						
								m_tProcess = 
									new AuthenticatorThread( 
										this, 
										AuthenticatorThread.METHOD_QUERY_PROFILE, 
										m_strUserID, 
										m_strPassword);																            
							}
						}
						else
						{
							// Not the target, so the same result goes up one more level. For
							// example, Back on the profile form during creation returns
							// input_account: the checking screen below it finishes and passes the
							// result on, and input_account stops.
							Log.d(TAG, "onActivityResult - EXTRA_PROCESS_COMPLETE: " + GetLayoutName(m_iLayout));
							
							setResult(RESULT_OK, data);
							
							finish();
						}
					}
				}
			}
			break;
		case REQUEST_CODE_WIFI:
			// Resumes the action that was waiting for a network. RESULT_OK counts as connected,
			// and anything else, including Back, counts as cancelled.
			if (m_fnCallback != null)
			{
				if (resultCode == RESULT_OK)
				{
					m_fnCallback.Connected();
				}
				else 
				{
					m_fnCallback.Cancel();
				}
			}
			break;
		case REQUEST_CODE_INTERRUPT:
			setResult(RESULT_CANCELED, data);
			// The NotCompleteActivity returned, so the whole stack closes.
			CloseAllActivity(-1);
			break;
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		Log.d(TAG, "onSaveInstanceState - " + GetLayoutName(m_iLayout));
		
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Runs only when the activity is restored from saved state. Every screen except the empty root
	 * closes. The root sets m_blInterrupt, so its onResume shows NotCompleteActivity instead of
	 * starting the wizard again.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		Log.d(TAG, "onRestoreInstanceState - " + GetLayoutName(m_iLayout));
		
		m_blInterrupt = true;
		
		if (m_iLayout != R.layout.authenticator_empty)
		{
			CloseAllActivity(-1);
		}
			
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Leaving with Home closes some screens at once: screens with no layout, the empty2 screen,
	 * the activate screen, and the profile editor when not creating. The creation flow keeps its
	 * screens.
	 */
	@Override
	protected void onUserLeaveHint()
	{
		Log.d(TAG, "onUserLeaveHint - " + GetLayoutName(m_iLayout));
		
		super.onUserLeaveHint();
		
		switch(m_iLayout)
		{
		case -1:
		case R.layout.authenticator_empty2:
			CloseAllActivity(-1);
			break;
		case R.layout.authenticator_activate:
			CloseAllActivity(-1);
			break;
		case R.layout.authenticator_modify:
			if (!m_blCreating)
			{
				CloseAllActivity(-1);
			}
			break;
		}
	}
	
	/**
	 * A detached decor view is re-added before the base class destroys the activity. Then every
	 * dialog id is dismissed, and ids never shown throw IllegalArgumentException, which is
	 * ignored.
	 */
	@Override
	protected void onDestroy() 
	{
		Log.d(TAG, "onDestroy - " + GetLayoutName(m_iLayout) + ", m_blHide: " + m_blHide);
		
		if (m_blHide)
		{
			Log.i(TAG, "onDestroy - addView, " + GetLayoutName(m_iLayout));
			
			getWindowManager().addView(getWindow().getDecorView(), 
					   getWindow().getDecorView().getLayoutParams());
			
			m_blHide = false;
		}			
		
		for (int i=DIALOG_CHECKING; i < DIALOG_MAX; i++)
		{
			try
			{
				dismissDialog(i);
			}
			catch (IllegalArgumentException e)
			{				
			}				
		}				
		
		super.onDestroy();
    }
	
	/**
	 * One request per instance, chosen by m_iMethod. run registers m_objReceiver for the matching
	 * reply action and then broadcasts the request inside this package, and the thread ends. The
	 * reply reaches the receiver on the main thread. It may set fields of the outer activity, then
	 * calls Finish, which unregisters the receiver and passes the outcome to ProcessFinish. The
	 * SHOW methods only open a screen or dialog from the worker thread.
	 */
	protected class AuthenticatorThread extends Thread
	{
		private final static String TAG = "C2DM";
		
		/**
		 * Method ids used by the callers and reported back to ProcessFinish.
		 */
		private final static int METHOD_LOGIN_ACCOUNT = 1;
		private final static int METHOD_CREATE_ACCOUNT = 2;
		private final static int METHOD_SAVE_PROFILE = 3;
		private final static int METHOD_QUERY_REGION = 4;
		private final static int METHOD_QUERY_PROFILE = 5;
		private final static int METHOD_QUERY_EMAIL = 6;
		private final static int METHOD_SAVE_EMAIL = 7;
		private final static int METHOD_VERIFY_EMAIL = 8;
		private final static int METHOD_ACTIVATE_EMAIL = 9;
		private final static int METHOD_GET_PASSWORD = 10;
		private final static int METHOD_CHECKING_ACCOUNT = 11;
		private final static int METHOD_SHOW_FIRST = 12;
		private final static int METHOD_SHOW_MODIFY = 13;
		private final static int METHOD_SHOW_ONLY_ONE = 14;
		private final static int METHOD_PW_CHECKING_ACCOUNT = 15;
  
		private Context 	m_context = null;
		private int 		m_iMethod;
		private boolean		m_blRun = false;
		private String 		m_strUser = null;
		private String 		m_strPassword = null;
		
		/**
		 * Level of the region query: callers pass 1 for the first-level list and 2 for the list
		 * under a chosen first-level key. m_strAdminName is the parent key, and m_spinTarget is
		 * the spinner the reply fills.
		 */
		private int			m_iAdminLevel = 0;
		private String		m_strAdminName = null;
		private Spinner		m_spinTarget = null;
		
		private Bundle 		m_objProfile = null;
		
		public AuthenticatorThread(Context context, int iMethod)
		{
			m_context = context;
			m_iMethod = iMethod;
		}
		
		public AuthenticatorThread(Context context, int iMethod,
			String strUser, String strPassword)
		{
			m_context = context;
			m_iMethod = iMethod;
			m_strUser = strUser;
			m_strPassword = strPassword;
		}
		
		public AuthenticatorThread(Context context, int iMethod,
			String strUser, String strPassword, int iAdminLevel, String strAdminName, Spinner spinTarget)
		{
			m_context = context;
			m_iMethod = iMethod;
			m_strUser = strUser;
			m_strPassword = strPassword;
			
			m_iAdminLevel = iAdminLevel;
			m_strAdminName = strAdminName;
			m_spinTarget = spinTarget;
		}
		
		public AuthenticatorThread(Context context, int iMethod,
			String strUser, String strPassword, Bundle objProfile)
		{
			m_context = context;
			m_iMethod = iMethod;
			m_strUser = strUser;
			m_strPassword = strPassword;
			m_objProfile = objProfile;
		}
		
		/**
		 * Turns each bundle key into one entry, in key-set iteration order, which has no defined
		 * order. ProcessFinish sorts the entries for that reason. Keys are cut at the first
		 * non-breaking space, while values are read with the untrimmed key. An empty bundle gives
		 * a zero-length array rather than null.
		 */
		protected DictionaryEntry<String,String>[] BundleToDictionaryEntry(Bundle objSource)
	    {
	    	@SuppressWarnings("unchecked")
			DictionaryEntry<String,String>[] objDeviceInfo = null; 		
			String strKey = "";
			Set<String> objKeys = objSource.keySet();
			Iterator<String> objCurrent = objKeys.iterator();

			if (objKeys.size() > 0)
			{
				objDeviceInfo = (DictionaryEntry<String,String>[])new DictionaryEntry[objKeys.size()];		
				for (int iIndex = 0; objCurrent.hasNext(); iIndex++)
				{		
					strKey = objCurrent.next();
					objDeviceInfo[iIndex] = new DictionaryEntry<String, String>();
					
					// Keys may carry a trailing non-breaking space (0xA0) and anything after it
					String strEntryKey = strKey;
					int iErrorChar = strKey.indexOf(160);
					if (iErrorChar != -1)
					{
						strEntryKey = strKey.substring(0, iErrorChar);
					}					
					
					objDeviceInfo[iIndex].SetKey(strEntryKey);
	                objDeviceInfo[iIndex].SetValue(objSource.getString(strKey));
				}
			}
			else
			{
				objDeviceInfo = (DictionaryEntry<String,String>[]) new DictionaryEntry[0];
			}
			
			return objDeviceInfo;
	    }
		
		/**
		 * Starts the thread once and records that in m_blRun, which IsRun reads under the same
		 * lock. Threads started directly with start(), as most handlers do, keep m_blRun false.
		 * onResume also checks for the NEW state before calling this.
		 */
		public void StartThread()
		{
			synchronized (this)
			{
				if (!m_blRun)
				{
					synchronized (this)
					{
						if (m_blRun)
						{
							return;
						}
					  
						m_blRun = true;
					}
					
					start();
				}
			}
		}
		
		/**
		 * Each request registers its receiver before the broadcast is sent, so the reply cannot
		 * arrive while nothing is listening. The permission argument delivers only broadcasts from
		 * senders holding C2D_MESSAGE. With no handler given, onReceive runs on the main thread.
		 */
		public void run()
		{
			IntentFilter filter = new IntentFilter();
			
			switch (m_iMethod)
			{
			case METHOD_LOGIN_ACCOUNT:				
				Log.d(TAG, "[AuthenticatorThread] run() - METHOD_LOGIN_ACCOUNT");
				
				filter.addAction("com.melrolia.C2DMProxy.intent.VERIFICATION");											
				registerReceiver(m_objReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
			
				HandleLoginAccount();
				break;
			case METHOD_CREATE_ACCOUNT:				
				Log.d(TAG, "[AuthenticatorThread] run() - METHOD_CREATE_ACCOUNT");
				
				filter.addAction("com.melrolia.C2DMProxy.intent.CREATION");											
				registerReceiver(m_objReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
			
				HandleCreateAccount();
				break;
			case METHOD_SAVE_PROFILE:				
				Log.d(TAG, "[AuthenticatorThread] run() - METHOD_SAVE_PROFILE");
				
				filter.addAction("com.melrolia.C2DMProxy.intent.MODIFICATION");											
				registerReceiver(m_objReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
			
				HandleSaveProfile();
				break;
			case METHOD_QUERY_REGION:				
				Log.d(TAG, "[AuthenticatorThread] run() - METHOD_QUERY_REGION");
				
				filter.addAction("com.melrolia.C2DMProxy.intent.REGIONQUERY");											
				registerReceiver(m_objReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
			
				HandleQueryRegion();
				break;
			case METHOD_QUERY_PROFILE:				
				Log.d(TAG, "[AuthenticatorThread] run() - METHOD_QUERY_PROFILE");
				
				filter.addAction("com.melrolia.C2DMProxy.intent.PROFILEQUERY");											
				registerReceiver(m_objReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
			
				HandleQueryProfile();
				break;
			case METHOD_QUERY_EMAIL:				
				Log.d(TAG, "[AuthenticatorThread] run() - METHOD_QUERY_EMAIL");
				
				filter.addAction("com.melrolia.C2DMProxy.intent.EMAILQUERY");											
				registerReceiver(m_objReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
			
				HandleQueryEmail();
				break;
			case METHOD_SAVE_EMAIL:				
				Log.d(TAG, "[AuthenticatorThread] run() - METHOD_SAVE_EMAIL");
				
				filter.addAction("com.melrolia.C2DMProxy.intent.EMAILSAVE");											
				registerReceiver(m_objReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
			
				HandleSaveEmail();
				break;
			case METHOD_VERIFY_EMAIL:				
				Log.d(TAG, "[AuthenticatorThread] run() - METHOD_VERIFY_EMAIL");
				
				filter.addAction("com.melrolia.C2DMProxy.intent.EMAILVERIFY");											
				registerReceiver(m_objReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
			
				HandleVerifyEmail();
				break;
			case METHOD_ACTIVATE_EMAIL:				
				Log.d(TAG, "[AuthenticatorThread] run() - METHOD_ACTIVATE_EMAIL");
				
				filter.addAction("com.melrolia.C2DMProxy.intent.EMAILACTIVATE");											
				registerReceiver(m_objReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
			
				HandleActivateEmail();
				break;
			case METHOD_GET_PASSWORD:				
				Log.d(TAG, "[AuthenticatorThread] run() - METHOD_GET_PASSWORD");
				
				filter.addAction("com.melrolia.C2DMProxy.intent.PASSWORDGET");											
				registerReceiver(m_objReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
			
				HandleGetPassword();
				break;
			case METHOD_CHECKING_ACCOUNT:				
				Log.d(TAG, "[AuthenticatorThread] run() - METHOD_CHECKING_ACCOUNT");
				
				filter.addAction("com.melrolia.C2DMProxy.intent.ACCOUNTCHECK");											
				registerReceiver(m_objReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
			
				HandleCheckAccount();
				break;	
			// Opens the first screen from this worker thread as a child of the empty root, passing
			// the out-of-box flag. No receiver is involved.
			case METHOD_SHOW_FIRST:
				{
					Intent intentFirst = new Intent();
                	intentFirst.setClass(MelroliaAccountAuthenticatorActivity.this, MelroliaAccountAuthenticatorActivity.class);
                	intentFirst.putExtra(MelroliaAccountAuthenticatorActivity.EXTRA_UI_LAYOUT, R.layout.authenticator_first);
                	intentFirst.putExtra(MelroliaAccountAuthenticatorActivity.EXTRA_IS_OOB, m_blIsOOB);
                	startActivityForResult(intentFirst, REQUEST_CODE_DEFAULT);
				}				
				break;
			case METHOD_SHOW_MODIFY:
				{	
					Intent intentModify = new Intent();
					intentModify.setClass(MelroliaAccountAuthenticatorActivity.this, MelroliaAccountAuthenticatorActivity.class);
					intentModify.setAction("com.melrolia.C2DMProxy.c2dm.intent.MODIFY_MAIN");	
                	startActivityForResult(intentModify, REQUEST_CODE_DEFAULT);
				}				
				break;
			case METHOD_SHOW_ONLY_ONE:
				// Dialogs must be shown on the UI thread, so the only-one-account dialog is posted
				// there.
				runOnUiThread(new Runnable() 
				{
					public void run()
					{									
						showDialog(DIALOG_ONLY_ONE_ACCOUNT);
					}
				});
				break;
			case METHOD_PW_CHECKING_ACCOUNT:				
				Log.d(TAG, "[AuthenticatorThread] run() - METHOD_PW_CHECKING_ACCOUNT");
				
				filter.addAction("com.melrolia.C2DMProxy.intent.PWACCOUNTCHECK");											
				registerReceiver(m_objReceiver, filter, Manifest.permission.C2D_MESSAGE, null);
			
				HandlePWCheckAccount();
				break;
            default:
            	Log.e(TAG, "[AuthenticatorThread] run() - UNKNOWN");
            	break;
			}
		}
		
		public void Cancel()
		{
		}
		
		public synchronized boolean IsRun()
		{
			return m_blRun;
		}		
		
		/**
		 * Unregisters this thread's receiver. An exception, for example when it is not registered,
		 * is printed and ignored. It then passes this thread's method id to ProcessFinish. Each
		 * reply branch calls it exactly once.
		 */
		private void Finish(String strErrorMessage)
		{
			try
			{				
				unregisterReceiver(m_objReceiver);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			ProcessFinish(m_iMethod, strErrorMessage);
		}
		
		/**
		 * Each request is a broadcast limited to this package with setPackage. It carries the
		 * credentials and a PendingIntent as SENDER, and a PendingIntent reports which package
		 * created it.
		 */
		private void HandleLoginAccount()
		{
			Intent intent = new Intent("com.melrolia.C2DMProxy.intent.VERIFY_ACCOUNT");
			intent.setPackage(getPackageName());
			intent.putExtra("SENDER", PendingIntent.getBroadcast(m_context, 0, new Intent(), 0));
			intent.putExtra("USER_ID", m_strUser);
			intent.putExtra("USER_PASSWORD", m_strPassword);
			
			m_context.sendBroadcast(intent);
		}
		
		private void HandleCreateAccount()
		{
			Intent intent = new Intent("com.melrolia.C2DMProxy.intent.CREATE_ACCOUNT");
			intent.setPackage(getPackageName());
			intent.putExtra("SENDER", PendingIntent.getBroadcast(m_context, 0, new Intent(), 0));
			intent.putExtra("USER_ID", m_strUser);
			intent.putExtra("USER_PASSWORD", m_strPassword);
			
			m_context.sendBroadcast(intent);
		}
		
		private void HandleSaveProfile()
		{
			Intent intent = new Intent("com.melrolia.C2DMProxy.intent.SAVE_PROFILE");
			intent.setPackage(getPackageName());
			intent.putExtra("SENDER", PendingIntent.getBroadcast(m_context, 0, new Intent(), 0));
			intent.putExtra("USER_ID", m_strUser);
			intent.putExtra("USER_PASSWORD", m_strPassword);
			// The profile bundle is passed whole as USER_PROFILE. Only keys the form filled are
			// present.
			intent.putExtra("USER_PROFILE", m_objProfile);
			
			m_context.sendBroadcast(intent);
		}		
		
		private void HandleQueryRegion()
		{
			Intent intent = new Intent("com.melrolia.C2DMProxy.intent.QUERY_REGION");
			intent.setPackage(getPackageName());
			intent.putExtra("SENDER", PendingIntent.getBroadcast(m_context, 0, new Intent(), 0));
			intent.putExtra("USER_ID", m_strUser);
			intent.putExtra("USER_PASSWORD", m_strPassword);
			// ADMIN_LEVEL and ADMIN_NAME select which region list the reply should return.
			intent.putExtra("ADMIN_LEVEL", m_iAdminLevel);
			intent.putExtra("ADMIN_NAME", m_strAdminName);
						
			m_context.sendBroadcast(intent);
		}
		
		private void HandleQueryProfile()
		{
			Intent intent = new Intent("com.melrolia.C2DMProxy.intent.QUERY_PROFILE");
			intent.setPackage(getPackageName());
			intent.putExtra("SENDER", PendingIntent.getBroadcast(m_context, 0, new Intent(), 0));
			intent.putExtra("USER_ID", m_strUser);
			intent.putExtra("USER_PASSWORD", m_strPassword);
			
			m_context.sendBroadcast(intent);
		}
		
		private void HandleQueryEmail()
		{
			Intent intent = new Intent("com.melrolia.C2DMProxy.intent.QUERY_EMAIL");
			intent.setPackage(getPackageName());
			intent.putExtra("SENDER", PendingIntent.getBroadcast(m_context, 0, new Intent(), 0));
			intent.putExtra("USER_ID", m_strUser);
			intent.putExtra("USER_PASSWORD", m_strPassword);
			
			m_context.sendBroadcast(intent);
		}
		
		private void HandleSaveEmail()
		{
			Intent intent = new Intent("com.melrolia.C2DMProxy.intent.SAVE_EMAIL");
			intent.setPackage(getPackageName());
			intent.putExtra("SENDER", PendingIntent.getBroadcast(m_context, 0, new Intent(), 0));
			intent.putExtra("USER_ID", m_strUser);
			intent.putExtra("USER_PASSWORD", m_strPassword);
			intent.putExtra("USER_PROFILE", m_objProfile);
			
			m_context.sendBroadcast(intent);
		}
		
		private void HandleVerifyEmail()
		{
			Intent intent = new Intent("com.melrolia.C2DMProxy.intent.VERIFY_EMAIL");
			intent.setPackage(getPackageName());
			intent.putExtra("SENDER", PendingIntent.getBroadcast(m_context, 0, new Intent(), 0));
			intent.putExtra("USER_ID", m_strUser);
			intent.putExtra("USER_PASSWORD", m_strPassword);
			
			m_context.sendBroadcast(intent);
		}
		
		private void HandleActivateEmail()
		{
			Intent intent = new Intent("com.melrolia.C2DMProxy.intent.ACTIVATE_EMAIL");
			intent.setPackage(getPackageName());
			intent.putExtra("SENDER", PendingIntent.getBroadcast(m_context, 0, new Intent(), 0));
			intent.putExtra("USER_ID", m_strUser);
			intent.putExtra("USER_PASSWORD", m_strPassword);
			
			m_context.sendBroadcast(intent);
		}
		
		private void HandleGetPassword()
		{
			Intent intent = new Intent("com.melrolia.C2DMProxy.intent.GET_PASSWORD");
			intent.setPackage(getPackageName());
			intent.putExtra("SENDER", PendingIntent.getBroadcast(m_context, 0, new Intent(), 0));
			intent.putExtra("USER_ID", m_strUser);
			intent.putExtra("USER_PASSWORD", m_strPassword);
			
			m_context.sendBroadcast(intent);
		}
		
		/**
		 * The account check sends only the user ID, because it just tests whether the ID is free.
		 */
		private void HandleCheckAccount()
		{
			Intent intent = new Intent("com.melrolia.C2DMProxy.intent.CHECK_ACCOUNT");
			intent.setPackage(getPackageName());
			intent.putExtra("SENDER", PendingIntent.getBroadcast(m_context, 0, new Intent(), 0));
			intent.putExtra("USER_ID", m_strUser);
			
			m_context.sendBroadcast(intent);
		}
		
		private void HandlePWCheckAccount()
		{
			Intent intent = new Intent("com.melrolia.C2DMProxy.intent.PW_CHECK_ACCOUNT");
			intent.setPackage(getPackageName());
			intent.putExtra("SENDER", PendingIntent.getBroadcast(m_context, 0, new Intent(), 0));
			intent.putExtra("USER_ID", m_strUser);
			
			m_context.sendBroadcast(intent);
		}
		
		/**
		 * Handles the single reply for its thread, matching RESULT_CODE against the ResultCode
		 * names. Every branch ends with one Finish. Branches that open a screen do so before
		 * Finish, from the activity that started this thread.
		 */
		private BroadcastReceiver m_objReceiver = new BroadcastReceiver() 
		{
			@Override
			public void onReceive(Context context, Intent intent) 
			{
				String strAction = intent.getAction();
				String strResult = intent.getStringExtra("RESULT_CODE");				
				
				if (strAction.equals("com.melrolia.C2DMProxy.intent.CREATION"))
				{	
					if (strResult.equals(ResultCode.CREATE_ACCOUNT_SUCCESS.toString()))
					{
						// After a successful creation, the service name is stored and the profile
						// save starts at once from the current form. Finish then reports the
						// creation to ProcessFinish. HandleSaveClick has already replaced
						// m_tProcess by then, but Finish uses this thread's own receiver and
						// method id.
						m_strService = intent.getStringExtra("SERVICE_NAME");
						
						HandleSaveClick();
						
						Finish(null);
					}						
					else if (strResult.equals(ResultCode.CREATE_ACCOUNT_AUTH_ISSUE.toString()))
					{
						Finish(getString(R.string.create_account_auth_fail));
					}
					else
					{
						Finish(getString(R.string.create_account_fail));
					}
				}
				else if (strAction.equals("com.melrolia.C2DMProxy.intent.VERIFICATION"))
				{											
					if (strResult.equals(ResultCode.VERIFY_ACCOUNT_SUCCESS.toString()))
					{
						m_strService = intent.getStringExtra("SERVICE_NAME");
						
						Finish(null);	
					}
					else if (strResult.equals(ResultCode.VERIFY_ACCOUNT_AUTH_ISSUE.toString()))
					{
						// An authentication problem opens the auth_issue screen above the logging
						// screen. The error passed to Finish has no visible effect, because
						// ProcessFinish acts on logins only when they succeed.
						Intent intentResult = new Intent();
						intentResult.setClass(MelroliaAccountAuthenticatorActivity.this, MelroliaAccountAuthenticatorActivity.class);
						intentResult.setAction("com.melrolia.C2DMProxy.c2dm.intent.LOGIN_RESULT");
						intentResult.putExtra(EXTRA_UI_LAYOUT, R.layout.authenticator_auth_issue);
						intentResult.putExtra(EXTRA_LOGIN_ACCOUNT, m_strUser);
						startActivityForResult(intentResult, REQUEST_CODE_DEFAULT);	
						
						Finish(getString(R.string.verify_account_auth_fail));
					}
					else
					{
						Intent intentResult = new Intent();
						intentResult.setClass(MelroliaAccountAuthenticatorActivity.this, MelroliaAccountAuthenticatorActivity.class);
						intentResult.setAction("com.melrolia.C2DMProxy.c2dm.intent.LOGIN_RESULT");
						intentResult.putExtra(EXTRA_UI_LAYOUT, R.layout.authenticator_login_fail);
						intentResult.putExtra(EXTRA_LOGIN_ACCOUNT, m_strUser);
						intentResult.putExtra(EXTRA_LOGIN_ACCOUNT_PW, m_strPassword);
						startActivityForResult(intentResult, REQUEST_CODE_DEFAULT);	
						
						Finish(getString(R.string.verify_account_fail));
					}
				}	
				else if (strAction.equals("com.melrolia.C2DMProxy.intent.MODIFICATION"))
				{
					if (strResult.equals(ResultCode.MODIFY_PROFILE_SUCCESS.toString()))
					{
						// In the creation flow a successful profile save closes the creating
						// dialog and opens the verify-email screen, with the user ID as the
						// address. The first verification mail is then sent without a sending
						// dialog.
						if (m_blCreating)
						{
							HideProgress(DIALOG_CREATING);
							
							Intent intentResult = new Intent();
							intentResult.setClass(MelroliaAccountAuthenticatorActivity.this, MelroliaAccountAuthenticatorActivity.class);
							intentResult.setAction("com.melrolia.C2DMProxy.c2dm.intent.VERIFY_EMAIL");
							intentResult.putExtra(EXTRA_LOGIN_ACCOUNT, m_strUserID);
							intentResult.putExtra(EXTRA_LOGIN_ACCOUNT_PW, m_strPassword);
							intentResult.putExtra(EXTRA_EMAIL, m_strUserID);
							intentResult.putExtra(EXTRA_CREATING, m_blCreating);
							startActivityForResult(intentResult, REQUEST_CODE_DEFAULT);
									
							HandleResendClick(m_strUserID, true);
						}
						
						Finish(null);						
					}
					else
					{
						Finish(getString(R.string.modify_profile_fail));
					}
				}
				else if (strAction.equals("com.melrolia.C2DMProxy.intent.REGIONQUERY"))
				{											
					if (strResult.equals(ResultCode.QUERY_REGION_SUCCESS.toString()))
					{						
						// The target spinner and the trimmed entries are stored before Finish,
						// because ProcessFinish reads them straight away on this same thread.
						m_spinTargetRegion = m_spinTarget;						
						m_aryRegion = BundleToDictionaryEntry(intent.getBundleExtra("RETURN_VALUE"));
						
						Finish(null);
					}
					else
					{
						Finish(getString(R.string.query_region_fail));
					}
				}
				else if (strAction.equals("com.melrolia.C2DMProxy.intent.PROFILEQUERY"))
				{											
					if (strResult.equals(ResultCode.QUERY_PROFILE_SUCCESS.toString()))
					{						
						// The profile bundle is stored before Finish so ProcessFinish can fill the
						// form from it.
						m_aryProfile = intent.getBundleExtra("RETURN_VALUE");
						
						Finish(null);
					}
					else
					{
						Finish(getString(R.string.query_profile_fail));
					}
				}
				else if (strAction.equals("com.melrolia.C2DMProxy.intent.EMAILQUERY"))
				{											
					if (strResult.equals(ResultCode.QUERY_EMAIL_SUCCESS.toString()))
					{						
						m_aryProfile = intent.getBundleExtra("RETURN_VALUE");
						
						Finish(null);
					}
					else
					{
						Finish(getString(R.string.query_email_fail));
					}
				}
				else if (strAction.equals("com.melrolia.C2DMProxy.intent.EMAILSAVE"))
				{
					if (strResult.equals(ResultCode.SAVE_EMAIL_SUCCESS.toString()))
					{
						// On success RETURN_VALUE holds the saved address as a string, which
						// replaces m_strEMail for the verify screen.
						m_strEMail = intent.getStringExtra("RETURN_VALUE");
						
						Finish(null);	
					}
					else
					{
						Finish(getString(R.string.save_email_fail));
					}						
				}
				else if (strAction.equals("com.melrolia.C2DMProxy.intent.EMAILVERIFY"))
				{
					if (strResult.equals(ResultCode.VERIFY_EMAIL_SUCCESS.toString()))
					{
						Finish(null);	
					}
					else
					{
						Finish(getString(R.string.verify_email_fail));
					}						
				}	
				else if (strAction.equals("com.melrolia.C2DMProxy.intent.EMAILACTIVATE"))
				{
					if (strResult.equals(ResultCode.ACTIVATE_EMAIL_SUCCESS.toString()))
					{
						Finish(null);	
					}
					else
					{
						Finish(getString(R.string.activate_email_fail));
					}
				}
				else if (strAction.equals("com.melrolia.C2DMProxy.intent.PASSWORDGET"))
				{
					if (strResult.equals(ResultCode.GET_PASSWORD_SUCCESS.toString()))
					{						
						Intent intentResult = new Intent();
						intentResult.setClass(MelroliaAccountAuthenticatorActivity.this, MelroliaAccountAuthenticatorActivity.class);
						intentResult.setAction("com.melrolia.C2DMProxy.c2dm.intent.PASSWORDGET_RESULT");
						intentResult.putExtra(EXTRA_UI_LAYOUT, R.layout.authenticator_password_success);
						intentResult.putExtra(EXTRA_EMAIL, m_strPassword);
						startActivityForResult(intentResult, REQUEST_CODE_DEFAULT);
						
						Finish(null);
					}
					else if (strResult.equals(ResultCode.GET_PASSWORD_AUTH_ISSUE.toString()))
					{						
						Intent intentResult = new Intent();
						intentResult.setClass(MelroliaAccountAuthenticatorActivity.this, MelroliaAccountAuthenticatorActivity.class);
						intentResult.setAction("com.melrolia.C2DMProxy.c2dm.intent.PASSWORDGET_RESULT");
						intentResult.putExtra(EXTRA_UI_LAYOUT, R.layout.authenticator_password_fail);
						startActivityForResult(intentResult, REQUEST_CODE_DEFAULT);
					
						Finish(getString(R.string.get_password_auth_fail));
					}	
					else
					{						
						Intent intentResult = new Intent();
						intentResult.setClass(MelroliaAccountAuthenticatorActivity.this, MelroliaAccountAuthenticatorActivity.class);
						intentResult.setAction("com.melrolia.C2DMProxy.c2dm.intent.PASSWORDGET_RESULT");
						intentResult.putExtra(EXTRA_UI_LAYOUT, R.layout.authenticator_password_error);
						startActivityForResult(intentResult, REQUEST_CODE_DEFAULT);
						
						Finish(getString(R.string.get_password_fail));
					}
				}
				else if (strAction.equals("com.melrolia.C2DMProxy.intent.ACCOUNTCHECK"))
				{
					// A free ID opens the profile form in creation mode with the chosen
					// credentials. A taken ID opens exist_issue so the user can pick another.
					if (strResult.equals(ResultCode.CHECK_ACCOUNT_SUCCESS.toString()))
					{						
						Intent intentResult = new Intent();
						intentResult.setClass(MelroliaAccountAuthenticatorActivity.this, MelroliaAccountAuthenticatorActivity.class);
						intentResult.setAction("com.melrolia.C2DMProxy.c2dm.intent.MODIFY_MAIN");	
                    	intentResult.putExtra(EXTRA_CREATING, true);
                    	intentResult.putExtra(EXTRA_LOGIN_ACCOUNT, m_strUser);
                    	intentResult.putExtra(EXTRA_LOGIN_ACCOUNT_PW, m_strPassword);
                    	startActivityForResult(intentResult, REQUEST_CODE_DEFAULT);
					
						Finish(null);
					}
					else if (strResult.equals(ResultCode.CHECK_ACCOUNT_EXIST.toString()))
					{						
						Intent intentResult = new Intent();
						intentResult.setClass(MelroliaAccountAuthenticatorActivity.this, MelroliaAccountAuthenticatorActivity.class);
						intentResult.setAction("com.melrolia.C2DMProxy.c2dm.intent.CHECK_RESULT");
						intentResult.putExtra(EXTRA_UI_LAYOUT, R.layout.authenticator_exist_issue);
						intentResult.putExtra(EXTRA_LOGIN_ACCOUNT, m_strUser);
						startActivityForResult(intentResult, REQUEST_CODE_DEFAULT);
					
						Finish(getString(R.string.check_account_exist_fail));
					}	
					else
					{		
						// Any other account-check result closes back to the input screen and shows
						// the failure message. Finish then delivers the error, which ProcessFinish
						// only logs.
						CloseAllActivity(R.layout.authenticator_input_account);
						
						Toast.makeText(MelroliaAccountAuthenticatorActivity.this, getString(R.string.check_account_fail), Toast.LENGTH_LONG).show();
						
						Finish(getString(R.string.check_account_fail));
					}
				}
				else if (strAction.equals("com.melrolia.C2DMProxy.intent.PWACCOUNTCHECK"))
				{
					// For password recovery, a successful account check opens the forgot screen.
					// Any other result opens password_fail.
					if (strResult.equals(ResultCode.CHECK_ACCOUNT_SUCCESS.toString()))
					{						
						Intent intentResult = new Intent();
						intentResult.setClass(MelroliaAccountAuthenticatorActivity.this, MelroliaAccountAuthenticatorActivity.class);
						intentResult.setAction("com.melrolia.C2DMProxy.c2dm.intent.CHECK_RESULT");
						intentResult.putExtra(EXTRA_UI_LAYOUT, R.layout.authenticator_forgot);
						intentResult.putExtra(EXTRA_LOGIN_ACCOUNT, m_strUser);
						startActivityForResult(intentResult, REQUEST_CODE_DEFAULT);
					
						Finish(null);
					}
					else
					{						
						Intent intentResult = new Intent();
						intentResult.setClass(MelroliaAccountAuthenticatorActivity.this, MelroliaAccountAuthenticatorActivity.class);
						intentResult.setAction("com.melrolia.C2DMProxy.c2dm.intent.CHECK_RESULT");
						intentResult.putExtra(EXTRA_UI_LAYOUT, R.layout.authenticator_password_fail);
						startActivityForResult(intentResult, REQUEST_CODE_DEFAULT);
					
						Finish(getString(R.string.get_password_auth_fail));
					}
				}
			}
	    };		
	}
}
