/*
 * Test screen that shows the device's Android ID and sends a typed message to a typed target
 * through TestSender. It uses the session ID kept in preferences and logs each sent line in a
 * scrolling result view. SetSessionID stores the session ID that the send button later reads.
 * AddResult is static so it can be called without an instance reference, and it writes to
 * whichever view the latest onCreate stored.
 */
package com.melrolia.C2DMProxy.Test;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolia.C2DMProxy.Prefs;
import com.melrolia.C2DMProxy_Infocus.R;

public class DemoActivity extends Activity
{
    private String      m_strClientID;       // Devic ID
    
    private TextView    m_txtDeviceID;
    private EditText	m_editTarget;
    private EditText    m_editMessage;
   
    private Button      m_btnSendTestMessge;
    private Button      m_btnClearResult;
    
    /**
     * Holds the view of the most recently created instance. Before the first onCreate and after
     * onDestroy it is null, and AddResult then does nothing.
     */
    private static TextView    m_txtResult = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.demo);
        
        // Obtain Android Id for our Client ID
        m_strClientID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null, so it becomes "" to keep the append and the send from failing;
        // otherwise it is upper-cased, e.g. "abc123" becomes "ABC123".
        m_strClientID = m_strClientID == null? "": m_strClientID.toUpperCase();
        
        // Show the device ID
        m_txtDeviceID = (TextView) findViewById(R.id.txtDeviceID);
        m_txtDeviceID.append(": " + m_strClientID);
        
        // The receiver
        m_editTarget = (EditText) findViewById(R.id.editTarget);
        
        // The message
        m_editMessage = (EditText) findViewById(R.id.editMessage);
        
        // Send Test Message
        m_btnSendTestMessge = (Button) findViewById(R.id.btnSendTestMessage);
        m_btnSendTestMessge.setOnClickListener(
        		new View.OnClickListener() 
                {
        			@Override
        			public void onClick(View v)
        			{
        				// Reads the value written by SetSessionID, or "" if none was ever stored.
        				String strSessionID = Prefs.get(DemoActivity.this).getString("SessionID", "");
        				TestSender.SendMessage(DemoActivity.this, strSessionID, m_editTarget.getText().toString(), m_editMessage.getText().toString());
        				// Logs the text before the next line clears it; clearing first would log
        				// an empty message.
        				AddResult("[Send]: " + m_editMessage.getText().toString());
        				m_editMessage.setText("");
                    }
                }
        );
        
        // Clear Result
        m_btnClearResult = (Button) findViewById(R.id.btnClearResult);
        m_btnClearResult.setOnClickListener(
        		new View.OnClickListener() 
                {
        			@Override
        			public void onClick(View v)
        			{
        				m_editTarget.setText("");
        				m_editMessage.setText("");
        				// m_txtResult is assigned later in onCreate, but onCreate finishes before
        				// any click can be handled, so it is set by then.
        				m_txtResult.setText("");
                    }
                }
        );
        
        // Show the result
        m_txtResult = (TextView) findViewById(R.id.txtResult);
        // Lets the user scroll the text by touch; AddResult also scrolls it from code.
        m_txtResult.setMovementMethod(ScrollingMovementMethod.getInstance());
    }

    public static void AddResult(String strMessage)
    {
    	String strTemp;
    	
    	if (m_txtResult != null)
    	{
    		strTemp = strMessage + "\n";
    		m_txtResult.append(strTemp);
    		// Estimated content height is line count times line height; e.g. 20 lines of 30 px
    		// give 600 px.
    		int iLineHight = m_txtResult.getLineCount() * m_txtResult.getLineHeight();
        	// With 600 px of text in a 400 px view it scrolls to 200 so the newest lines show;
        	// when the text fits, it returns to the top.
        	if (iLineHight > m_txtResult.getHeight())
        		m_txtResult.scrollTo(0, iLineHight - m_txtResult.getHeight());
        	else
        		m_txtResult.scrollTo(0, 0);
    	}
    }
    
    public static void SetSessionID(Context context, String strSessionID)
    {
    	// commit writes synchronously; its success flag is ignored.
    	Prefs.get(context).edit().putString("SessionID", strSessionID).commit();
    }
 
    @Override
    protected void onDestroy()
    {
    	// Cleared before super.onDestroy so later AddResult calls do nothing instead of touching
    	// this destroyed activity's view.
    	m_txtResult = null;
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    }
}
