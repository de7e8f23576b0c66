/*
 * Runs a test screen for a push-messaging proxy. Two radio buttons switch a shared flag in
 * XMPPServerProperty, and buttons start registration, unregistration, a test message or hole
 * punching. The test message and hole punching both read a session ID from Prefs at click time.
 * Results appear in one static scrolling text view that any class can append to through AddResult,
 * once onCreate has assigned it and until onDestroy clears it. The options menu opens dialogs for
 * the entry server URL and the keep-alive interval, or starts the account sign-in screen. The
 * screen finishes itself as soon as the user navigates away.
 */
package com.melrolia.C2DMProxy.Test;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melrolia.C2DMProxy.C2DMessaging;
import com.melrolia.C2DMProxy.Prefs;
import com.melrolia.C2DMProxy.WebService.ServerProperty;
import com.melrolia.C2DMProxy.XMPP.XMPPServerProperty;
import com.melrolia.C2DMProxy.c2dm.MelroliaAccountAuthenticatorActivity;
import com.melrolia.C2DMProxy_Infocus.R;

public class SettingActivity extends Activity {
    /**
     * Holds the device's secure ID, upper-cased, or an empty string when the platform returns
     * null; it is sent as the client ID by both test senders.
     */
    private String m_strClientID;
	private static final int DIALOG_CHANGE_URL = 1;
	private static final int DIALOG_SET_INTERVAL = 2;

    private RadioButton m_rdoXC2DM;
    private RadioButton m_rdoAC2DM;
	private Button m_btnRegister;
	private Button m_btnUnRegister;
	private Button m_btnUnRegisterC2DM;
	private Button m_btnSendTestMessge;
	private Button m_btnHolePunching;
	private Button m_btnClearResult;	
	private TextView m_txtDeviceID;
	/**
	 * Static so the static AddResult can reach the view of the current screen; it is null before
	 * onCreate assigns it and after onDestroy, and AddResult checks that.
	 */
	private static TextView m_txtResult = null;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        m_strClientID = Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (m_strClientID == null){
        	m_strClientID = "";
        } else {
        	m_strClientID = m_strClientID.toUpperCase();
        }

        // Setup XC2DM and AC2DM switch button
        m_rdoXC2DM = (RadioButton)findViewById(R.id.rdoXC2DM);
		// Both radio buttons start from the same stored flag in opposite states, so exactly one of
		// them is checked on entry.
		m_rdoXC2DM.setChecked(XMPPServerProperty.IsEnable(SettingActivity.this));
		m_rdoXC2DM.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				XMPPServerProperty.SetEnable(SettingActivity.this, m_rdoXC2DM.isChecked());
			}
		});
        m_rdoAC2DM = (RadioButton)findViewById(R.id.rdoAC2DM);
		m_rdoAC2DM.setChecked(!XMPPServerProperty.IsEnable(SettingActivity.this));
		m_rdoAC2DM.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				// Checking the second button stores the inverse, so it turns the flag off.
				XMPPServerProperty.SetEnable(SettingActivity.this, !m_rdoAC2DM.isChecked());
			}
		});
        
        // Setup Device ID
        m_txtDeviceID = (TextView)findViewById(R.id.txtDeviceID);
        m_txtDeviceID.append(": " + m_strClientID);

        // Setup Register button
        m_btnRegister = (Button)findViewById(R.id.btnRegister);
        m_btnRegister.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		TestRegistrar.Register(SettingActivity.this);
        	}
        });
        
        // Setup Un-Register button
        m_btnUnRegister = (Button)findViewById(R.id.btnUnRegister);
        m_btnUnRegister.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){      
        		TestRegistrar.UnRegister(SettingActivity.this);
        	}
        });
        
        // Setup Un-Register C2DM button
        m_btnUnRegisterC2DM = (Button)findViewById(R.id.btnUnRegisterC2DM);
        m_btnUnRegisterC2DM.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){      
        		C2DMessaging.unregister(SettingActivity.this);
        	}
        });
        
        // Setup Test Message button
        m_btnSendTestMessge = (Button)findViewById(R.id.btnSendTestMessage);
        m_btnSendTestMessge.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
            	SharedPreferences settings = Prefs.get(SettingActivity.this);
            	// The session ID is read on each click rather than once, so a value stored later
            	// through SetSessionID is used; an empty string is sent if none was ever stored.
            	String strSessionID = settings.getString("SessionID", "");	        		
        		TestSender.SendMessage(SettingActivity.this, strSessionID, m_strClientID);
        	}
        });

        // Setup Hole Punching button
        m_btnHolePunching = (Button)findViewById(R.id.btnHolePunching);
        m_btnHolePunching.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
            	SharedPreferences settings = Prefs.get(SettingActivity.this);
            	String strSessionID = settings.getString("SessionID", "");	        		
        		TestSender.HolePunching(SettingActivity.this, strSessionID, m_strClientID);
        	}
        });
        
        // Setup Clear Result button
        m_btnClearResult = (Button)findViewById(R.id.btnClearResult);
        m_btnClearResult.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		m_txtResult.setText("");
        	}
        });
        
        // Setup multiple lines text view
        m_txtResult = (TextView)findViewById(R.id.txtResult);
        m_txtResult.setMovementMethod(ScrollingMovementMethod.getInstance());
    }
    
    @Override
    protected void onDestroy(){
    	// Cleared before the view is torn down so that later AddResult calls do nothing instead of
    	// writing to a dead view.
    	m_txtResult = null;
        super.onDestroy();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu){
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.preference_menu, menu);
	    
	    return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean boRet = true;

		if (item.getItemId() == R.id.menu_url) { 
			// Recreate the dialog each time so it is built fresh
			removeDialog(DIALOG_CHANGE_URL);
			showDialog(DIALOG_CHANGE_URL);
		} else if(item.getItemId() == R.id.menu_account) {
			Intent intent = new Intent(SettingActivity.this, MelroliaAccountAuthenticatorActivity.class);
			intent.putExtra("login_account", ServerProperty.GetUserID());
			intent.putExtra("login_account_pw", ServerProperty.GetPassword());
			intent.putExtra("ui_layout", R.layout.authenticator_sign);
			// The account screen is started in a new task, with the stored user ID and password
			// prefilled.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else if (item.getItemId() == R.id.menu_interval) {
			// Removed before showing, like the URL dialog, so the field is refilled from the
			// interval stored now.
			removeDialog(DIALOG_SET_INTERVAL);
			showDialog(DIALOG_SET_INTERVAL);
		} else {
			// Any other item is left to the base class, which decides the return value.
			boRet = super.onOptionsItemSelected(item);
		}

		return boRet;
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
		// Stays null for any id other than the two dialog constants, so the framework gets no
		// dialog for those.
		Dialog alertDialog = null;

        // Final so the button listeners can capture it; each case builds its own EditText.
        final EditText input;
        
        switch (id) {
        case DIALOG_CHANGE_URL:
        	input = new EditText(SettingActivity.this);
        	input.setSingleLine();
        	input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
            // With no URL stored, the field starts with just the scheme for the user to complete.
            if (!ServerProperty.HasServerURL(SettingActivity.this)) {
            	input.setText("http://");
            } else {
            	input.setText(ServerProperty.GetEnrtyServerURL(SettingActivity.this, true));
            }
            // Puts the cursor after the existing text so typing continues the URL.
            input.setSelection(input.getText().length());
        	
        	alertDialog = new AlertDialog.Builder(SettingActivity.this) 
        		.setView(input) 
        		.setTitle(R.string.menu_url) 
        		.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) { 
        				String value = input.getText().toString().trim();
        				if (value.length() > "http://".length()){
        					ServerProperty.SetEnrtyServerURL(SettingActivity.this, value, false);
        				} else {
        					// The field is reset as well, so it shows the scheme prefix and not
        					// the rejected text.
        					input.setText("http://");
        					input.setSelection(input.getText().length());
        					ServerProperty.SetEnrtyServerURL(SettingActivity.this, ServerProperty.GetDefaultEnrtyServerURL(SettingActivity.this), true);
        				}
        			}
        		})
        		.setNeutralButton(R.string.button_reset, new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) { 
    					input.setText("http://");
    					input.setSelection(input.getText().length());
    					ServerProperty.SetEnrtyServerURL(SettingActivity.this, ServerProperty.GetDefaultEnrtyServerURL(SettingActivity.this), true);
        			}
        		})
        		.setNegativeButton(R.string.button_cancel, null) 
        		.create();

        	break;
        case DIALOG_SET_INTERVAL:
        	input = new EditText(SettingActivity.this);
        	input.setSingleLine();
        	input.setInputType(InputType.TYPE_CLASS_NUMBER);
        	// The six-character limit caps the value at 999999, which keeps the later parseInt
        	// within int range.
        	input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        	input.setText(String.valueOf(XMPPServerProperty.GetKeepAliveInterval(SettingActivity.this)));
            input.setSelection(input.getText().length());

        	alertDialog = new AlertDialog.Builder(SettingActivity.this) 
			.setView(input) 
			.setTitle(R.string.menu_interval) 
			.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) { 
					// An emptied field keeps the stored interval.
					if (input.getText().toString().trim().length() > 0) {
						int iValue = Integer.parseInt(input.getText().toString().trim());
						XMPPServerProperty.SetKeepAliveInterval(SettingActivity.this, iValue);
					}
				}
			})
			.setNeutralButton(R.string.button_reset, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// Reset stores the default at once and also shows it in the field.
					int iValue = XMPPServerProperty.GetDefaultKeepAliveInterval(SettingActivity.this);
					input.setText(String.valueOf(iValue));
		            input.setSelection(input.getText().length());
		            XMPPServerProperty.SetKeepAliveInterval(SettingActivity.this, iValue);
				}
			})
			.setNegativeButton(R.string.button_cancel, null) 
			.create();

        	break;
        default :
        	break;
        }
        
		// Returns null when the id matched neither case.
		return alertDialog;
    }

	public static void AddResult(String strMessage){
		if (m_txtResult != null){
			String strText;
			
			strText = strMessage + "\n";
			m_txtResult.append(strText);
			// Total text height is the line count times the line height; for example, 20 lines of
			// 30 px give 600, and in a 400 px view the text scrolls to 200 so the newest line sits
			// at the bottom edge.
			int iLineHight = m_txtResult.getLineCount() * m_txtResult.getLineHeight();
			if ( iLineHight > m_txtResult.getHeight()){
				m_txtResult.scrollTo(0, iLineHight - m_txtResult.getHeight());
			} else {
				// Text that fits the view is shown from the top.
				m_txtResult.scrollTo(0, 0);
			}
		}
	}

	public static void SetSessionID(Context context, String strSessionID){
	    // commit writes synchronously, so the next Register or Send click already reads this
	    // session ID.
	    Prefs.get(context).edit().putString("SessionID", strSessionID).commit();
	}
	
    @Override
	public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onUserLeaveHint(){
        super.onUserLeaveHint();

        // Finishing when the user leaves, for example by pressing Home, means the screen is not
        // kept in the background and a later visit starts with a fresh onCreate.
        SettingActivity.this.finish();
    }
}
