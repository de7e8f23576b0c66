/*
 * Base class for SOAP 1.1 calls made with kSOAP2, with the envelope in its .NET-compatible mode. A
 * subclass builds a request with GetRequestPackage and sends it through one of the Execute
 * overloads. It then reads the stored reply with GetResponseStatus and GetResponseValue. The URL,
 * session string, extra HTTP headers and timeout persist in the instance across calls, and a
 * successful call replaces the session string whenever the transport reports a non-empty one. The
 * envelope and last reply are single fields, so one instance serves one call at a time.
 */
package com.melrolia.C2DMProxy.WebService;

import android.util.Log;

import com.melrolia.C2DMProxy.Services.DictionaryEntry;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicHeader;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;

public abstract class WebService
{
	/**
	 * Result codes read from the reply's Status property. GetResponseStatus maps the text with
	 * valueOf, so each constant name must match the server's string exactly.
	 */
	public enum Status
	{
		Success,
		UnknownFail,
		CheckAccountFail,
		WithoutLogin,
		GetServiceURLFail,
		GetAccessRightFail,
		GetImageDataFail,
		FileNotExist,
		AccessFileFail,
		BadParameter,
		DBCommandFail,
		NoDataMatch,
		NotPusher,
		NotListener,
		PushIDNotSupport,
		ClientTypeNotSupport,
		UpgradeFail,
		CreateAccountFail,
		AccountExist,
		ServiceNotExist,
		ServiceAlreadyRegistered,
		ServiceRegistrationFail,
		DataExist,
		NonActivated
    };
    
	protected static final String LOG_TAG = "WebService";
    /**
     * Used both as the namespace of every request object and as the prefix of the SOAPAction sent
     * with it.
     */
    private String m_strNameSpace = null;
    private String m_strURL = null;
    /**
     * Reused by every Execute call; it holds the current request and, after a call, the parsed
     * reply.
     */
    private SoapSerializationEnvelope m_objEnvelope = null;
    /**
     * Last parsed reply. Execute resets it to null before sending, so a failed call leaves no
     * stale value behind.
     */
    private SoapObject m_objResponse = null;
    private String m_strCookieContainer = null;
    /**
     * Re-added to each new transport on every call until ClearHeader empties the list.
     */
    private List<BasicHeader> m_lsHeader = null;
    /**
     * Timeout in milliseconds handed to the transport on every call.
     */
    private int m_iTimeout = 0;

    /**
     * The empty URL makes Execute refuse to send until SetURL supplies one.
     */
    protected WebService()
    {
    	m_strNameSpace = ServerProperty.GetNamespace();
    	m_strURL = "";
    	m_objEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
    	m_objResponse = null;
    	m_strCookieContainer = "";
    	m_lsHeader = new ArrayList<BasicHeader>();
    	m_iTimeout = 15000; // 15 seconds
    	
    	// Without these mappings, String[], Long[] and DictionaryEntry[] values under these xsd
    	// names would not pass through the given marshallers.
    	m_objEnvelope.dotNet = true;
    	m_objEnvelope.addMapping(m_objEnvelope.xsd, "String[]", String[].class, new MarshalArray()); 
    	m_objEnvelope.addMapping(m_objEnvelope.xsd, "Long[]", Long[].class, new MarshalArray());
    	m_objEnvelope.addMapping(m_objEnvelope.xsd, "DictionaryEntry[]", DictionaryEntry[].class, new MarshalDictionartEntry());
    }
   
    protected WebService(String strURL)
    {
    	m_strNameSpace = ServerProperty.GetNamespace();
    	SetURL(strURL);
    	m_objEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
    	m_objResponse = null;
    	m_strCookieContainer = "";
    	m_lsHeader = new ArrayList<BasicHeader>();
    	m_iTimeout = 15000; // 15 seconds
    	
    	m_objEnvelope.dotNet = true;
    	m_objEnvelope.addMapping(m_objEnvelope.xsd, "String[]", String[].class, new MarshalArray()); 
    	m_objEnvelope.addMapping(m_objEnvelope.xsd, "Long[]", Long[].class, new MarshalArray());
    	m_objEnvelope.addMapping(m_objEnvelope.xsd, "DictionaryEntry[]", DictionaryEntry[].class, new MarshalDictionartEntry());
    }
    
	public void SetURL(String strURL)
	{
		m_strURL = strURL;
	}
	
	public String GetURL()
	{
		return m_strURL;
	}
	
	public String GetCookieContainer()
	{
		return m_strCookieContainer;
	}
	
	public void SetCookieContainer(String strCookieContainer)
	{
		m_strCookieContainer = strCookieContainer;
	}
	
	/**
	 * Duplicate keys are kept, and each entry is sent as its own header.
	 */
	public boolean AddHeader(String strKey, String strValue)
	{
		return m_lsHeader.add(new BasicHeader(strKey, strValue));
	}
	
	public void ClearHeader()
	{
		m_lsHeader.clear();
	}
	
	public int GetTimeout()
	{
		return m_iTimeout;
	}
	
	public void SetTimeout(int iTimeout)
	{
		m_iTimeout = iTimeout;
	}
    
    /**
     * Returns null for an empty method name, so callers must check before adding properties.
     */
    protected SoapObject GetRequestPackage(String strMethodName)
    {
    	SoapObject objResult = null;
    	if("".equals(strMethodName))
    	{
    		Log.e(LOG_TAG, "GetRequestPackage: " + strMethodName);
    	}
    	else
    	{
    		objResult = new SoapObject(m_strNameSpace, strMethodName);
    	}
    	return objResult;
    }

    /**
     * Sends the request with the stored session string, headers and timeout, then keeps the parsed
     * reply for GetResponseStatus and GetResponseValue. Returns false on an empty URL or on any
     * exception.
     */
    protected boolean Execute(SoapObject objRequest)
    {
        boolean blResult = false;
        Log.i(LOG_TAG, "Execute: " + objRequest.getName());
        if("".equals(m_strURL))
        {
        	Log.e(LOG_TAG, "Execute - URL " + m_strURL);
        	blResult = false;
        }
        else
        {
        	m_objEnvelope.setOutputSoapObject(objRequest);
        	SessionHttpTransport objHttp = new SessionHttpTransport(m_strURL);
        	objHttp.SetSessionID(m_strCookieContainer);
        	
        	for(int i=0 ; i<m_lsHeader.size() ; i++)
        	{
        		objHttp.AddHeader(m_lsHeader.get(i).getName(), m_lsHeader.get(i).getValue());
        	}
        	objHttp.SetTimeout(m_iTimeout);
        	
        	try
        	{
        		m_objResponse = null;
        		// The SOAPAction is namespace plus method name, e.g. "urn:svc/" and "Login" give
        		// "urn:svc/Login".
        		objHttp.call(m_strNameSpace + objRequest.getName(), m_objEnvelope);
        		// The cast expects a complex reply body. A primitive reply throws
        		// ClassCastException, which the catch turns into false.
        		m_objResponse = (SoapObject)m_objEnvelope.getResponse();
        		
        		// An empty session id from the transport keeps the previous cookie instead of
        		// erasing it.
        		if(!"".equals(objHttp.GetSessionID()))
        		{
        			m_strCookieContainer = objHttp.GetSessionID();
        		}
        		
        		blResult = true;
        	}
        	catch(Exception ex)
        	{
        		Log.e(LOG_TAG, "Execute - Exception " + ex.getMessage());
        		blResult = false;
        	}
        }
        return blResult;
    }
    
    /**
     * Download variant: the raw response stream goes to objResponseFile instead of being parsed,
     * so m_objResponse stays null and GetResponseStatus afterwards yields UnknownFail.
     */
    protected boolean Execute(SoapObject objRequest, ResponseFile objResponseFile)
    {
        boolean blResult = false;
        Log.i(LOG_TAG, "Execute: " + objRequest.getName());
        if("".equals(m_strURL))
        {
        	blResult = false;
        }
        else
        {
        	m_objEnvelope.setOutputSoapObject(objRequest);
        	SessionHttpTransport objHttp = new SessionHttpTransport(m_strURL);
        	objHttp.SetSessionID(m_strCookieContainer);
        	
        	for(int i=0 ; i<m_lsHeader.size() ; i++)
        	{
        		objHttp.AddHeader(m_lsHeader.get(i).getName(), m_lsHeader.get(i).getValue());
        	}
        	objHttp.SetTimeout(m_iTimeout);
        	
        	try
        	{
        		m_objResponse = null;
        		
        		InputStream streamInput = objHttp.CallForResponse(m_strNameSpace + objRequest.getName(), m_objEnvelope);
        		
        		// Without an attachment the stream is not handed over and the session string is
        		// left unchanged.
        		if(!objHttp.HasAttachment())
        		{
        			Log.e(LOG_TAG, "Execute - HasAttachment() is false");
        			blResult = false;
        		}
        		else
        		{
        			objResponseFile.SetFile(streamInput,
        					objHttp.GetResponseLength(),
        					objHttp.GetTotalLength());
        			
            		if(!"".equals(objHttp.GetSessionID()))
            		{
            			m_strCookieContainer = objHttp.GetSessionID();
            		}
        			
            		blResult = true;
            	}
        	}
        	catch(Exception ex)
        	{
        		Log.e(LOG_TAG, "Execute - Exception " + ex.getMessage());
        		blResult = false;
        	}
        }
        return blResult;
    }
    
    protected SoapObject GetResponse()
    {
    	return m_objResponse;
    }
    
    /**
     * Reads the reply's Status text and maps it to the enum; e.g. "NoDataMatch" gives
     * Status.NoDataMatch. No reply, no Status, or any cast or valueOf failure gives UnknownFail.
     */
    protected Status GetResponseStatus()
    {
    	Status result = Status.UnknownFail;
    	SoapObject objResponse = GetResponse();
    	if( objResponse == null)
    	{
    		Log.e(LOG_TAG, "GetResponseStatus - objResponse = null");
    		result = Status.UnknownFail;
    	}
    	else
    	{
			try
			{
				SoapPrimitive objStatus = (SoapPrimitive)objResponse.getProperty("Status");
				
				if(objStatus == null)
		    	{
		    		Log.e(LOG_TAG, "GetResponseStatus - objStatus = null");
		    		result = Status.UnknownFail;
		    	}
		    	else
		    	{
		    		// valueOf throws IllegalArgumentException for text matching no constant, which
		    		// the catch maps to UnknownFail.
		    		result = Status.valueOf(objStatus.toString());
		    		if(result != Status.Success)
		    		{
		    			Log.e(LOG_TAG, "GetResponseStatus - Status " + result.toString());
		    		}
		        }
			}
			catch(Exception ex)
			{
				Log.e(LOG_TAG, "GetResponseStatus - Exception " + ex.getMessage());
				result = Status.UnknownFail;
			}
    	}
    	return result;
    }
    
    /**
     * Returns the raw Value property, which may be a SoapPrimitive or a SoapObject for the caller
     * to cast. A missing reply or property, whether returned or thrown, gives null.
     */
    protected Object GetResponseValue()
    {
    	Object result = null;
    	try
    	{
	    	SoapObject objResponse = GetResponse();
	    	if(objResponse == null)
	    	{
	    		Log.e(LOG_TAG, "GetResponseValue - objResponse = null");
	    		result = null;
	    	}
	    	else
	    	{
	    		result = objResponse.getProperty("Value");
	    		if(result == null)
	    		{
	    			Log.e(LOG_TAG, "GetResponseValue - objValue = null");
	        		result = null;
	        	}
	    	}
    	}
		
    	catch(Exception ex)
    	{
    		Log.e(LOG_TAG, "GetResponseValue - Exception " + ex.getMessage());
    		result = null;
    	}
    	
    	return result;
    }
}
