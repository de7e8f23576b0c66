package com.melrolia.C2DMProxy.Services;

import android.util.Log;

import com.melrolia.C2DMProxy.WebService.WebService;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Client for the push server. Each call sets its timeout first, because one instance may have a
 * different value left from an earlier call.
 */
public class ServerPushWebService extends WebService 
{
    private static final String LOG_TAG = "WebService";     // For log
    /**
     * Static, so every constructor overwrites it for all instances with that instance's current
     * timeout.
     */
    private static int TIME_OUT = -1;                       // For time out

    
    public ServerPushWebService(String strURL)
    {
        super(strURL);
        TIME_OUT = GetTimeout();
    }
    
    public ServerPushWebService()
    {
        TIME_OUT = GetTimeout();
    }
    
    // PURPOSE:
    //   Set a listen condition for a specific monitor.
    // OUTPUT:
    //   Boolean true: success to set
    //   Boolean false: error happened when setting
    //   Boolean null: the PushID is currently not being supported.
    public Boolean AddToListen(String strRegID, String strPushID, DictionaryEntry<String, String>[] objDeviceInfo, String strClientType)
    {
        Boolean blResult;
        SoapObject objRequest = null;
        
        // Set the soap request
        SetTimeout(TIME_OUT);
        objRequest = GetRequestPackage("AddToListen");
        objRequest.addProperty("strRegID", strRegID);
        objRequest.addProperty("strPushID", strPushID);
        objRequest.addProperty("objDeviceInfo", objDeviceInfo);
        objRequest.addProperty("strClientType", strClientType);
        
        // Execute the query
        if (Execute(objRequest) == false)
            blResult = false;
        else
        {
            Status objStatus = GetResponseStatus();
            if (objStatus == Status.PushIDNotSupport)
                blResult = null;
            else if (objStatus == Status.Success)
                blResult = true;
            else
                blResult = false;
        }
        
        // Return the strResult
        return blResult;
    }
    
    // PURPOSE:
    //   Remove a listen condition for a specific monitor.
    // OUTPUT:
    //   boolean true: success
    //   boolean false: error happened
    public boolean RemoveFromListen(String strRegID, String strPushID)
    {
        boolean blResult;
        SoapObject objRequest = null;
        
        // Set the soap request
        SetTimeout(TIME_OUT);
        objRequest = GetRequestPackage("RemoveFromListen");
        objRequest.addProperty("strRegID", strRegID);
        objRequest.addProperty("strPushID", strPushID);
        
        // Execute the query
        if (Execute(objRequest) == false)
            blResult = false;
        else
        {
            Status objStatus = GetResponseStatus();
            blResult = objStatus == Status.Success;
        }
        
        // Return the strResult
        return blResult;
    }
    
    // PURPOSE:
    //   Remove all listen conditions.
    // OUTPUT:
    //   boolean true: success
    //   boolean false: error happened
    public boolean RemoveAllFromListen(String strRegID)
    {
        boolean blResult;
        SoapObject objRequest = null;
        
        // Set the soap request
        SetTimeout(TIME_OUT);
        objRequest = GetRequestPackage("RemoveAllFromListen");
        objRequest.addProperty("strRegID", strRegID);
        
        // Execute the query
        if (Execute(objRequest) == false)
            blResult = false;
        else
        {
            Status objStatus = GetResponseStatus();
            blResult = objStatus == Status.Success;
        }
        
        // Return the strResult
        return blResult;
    }
    
    /**
     * Returns the number the server reports, or 0 on any failure or non-primitive result. Text
     * that is not an integer throws NumberFormatException to the caller.
     */
    public int SendByConditions(String strPushID, String strCommandID, DictionaryEntry<String, String>[] objConditions, DictionaryEntry<String, String>[] objMessages)
    {
        int iResult = 0;
        SoapObject objRequest = null;
        
        // Set the soap request
        SetTimeout(45000);      // 45 secs
        objRequest = GetRequestPackage("SendByConditions");
        objRequest.addProperty("strPushID", strPushID);
        objRequest.addProperty("strCommandID", strCommandID);
        objRequest.addProperty("objConditions", objConditions);
        objRequest.addProperty("objMessages", objMessages);
        
        // Execute the query
        if (Execute(objRequest))
        {
            Status objStatus = GetResponseStatus();
            if (objStatus == Status.Success)
            {
                Object objResult = GetResponseValue();
                // Exact class match, so a subclass of SoapPrimitive is treated as no value.
                if (objResult.getClass() == org.ksoap2.serialization.SoapPrimitive.class)
                    iResult = Integer.parseInt(((SoapPrimitive)objResult).toString());
            }
        }
        
        // Return the strResult
        return iResult;
    }
    
    public String GetRemoteIP()
    {
        String strResult = null;
        SoapObject objRequest = null;
        
        // Set the soap request
        SetTimeout(TIME_OUT);
        objRequest = GetRequestPackage("GetRemoteIP");
        
        // Execute the query
        if (Execute(objRequest))
        {
            Status objStatus = GetResponseStatus();
            if (objStatus == Status.Success)
            {
                Object objResult = GetResponseValue();
                if (objResult.getClass() == org.ksoap2.serialization.SoapPrimitive.class)
                    strResult = ((SoapPrimitive)objResult).toString();
            }
        }
        
        // Return the IP
        return strResult;
    }
    
    // PURPOSE:
    //   Create an account with the input strUser and strPassword.
    // OUTPUT:
    //   null: error when trying to create account
    //   empty string: the server reported that the account could not be created.
    //   your account ID: success!
    public String CreateAccount(String strUser, String strPassword)
    {
        String strResult = null;
        SoapObject objRequest = null;
        
        // Set the soap request
        SetTimeout(TIME_OUT);
        objRequest = GetRequestPackage("CreateAccount");
        // Every '@' is sent as the four characters \40, so "a@b" goes out as "a\40b".
        objRequest.addProperty("strUser", strUser.replace("@", "\\40"));
        objRequest.addProperty("strPassword", strPassword);
        
        // Execute the query
        if (Execute(objRequest))
        {
            Status objStatus = GetResponseStatus();
            // Returns "" only for this status. Any other failure returns null, so callers must
            // tell the two apart.
            if (objStatus == Status.CreateAccountFail)
                strResult = "";
            else if (objStatus == Status.Success)
            {
                Object objResult = GetResponseValue();
                if (objResult.getClass() == org.ksoap2.serialization.SoapPrimitive.class)
                    strResult = ((SoapPrimitive)objResult).toString();
            }
        }
        
        // Return the strResult
        return strResult;
    }
    
    // PURPOSE:
    //   Log in your account.
    // OUTPUT:
    //   null: error when trying to valify your account
    //   empty: the server reported that the account check failed.
    //   ClientID: login success!
    public String VerifyAccount(String strUser, String strPassword)
    {
        String strResult = null;
        SoapObject objRequest = null;
        
        // Set the soap request
        SetTimeout(TIME_OUT);
        objRequest = GetRequestPackage("VerifyAccount");
        // Same '@' to \40 rewrite as CreateAccount, so accounts created there can match here.
        objRequest.addProperty("strUser", strUser.replace("@", "\\40"));
        objRequest.addProperty("strPassword", strPassword);
        
        // Execute the query
        if (Execute(objRequest))
        {
            Status objStatus = GetResponseStatus();
            if (objStatus == Status.CheckAccountFail)
                strResult = "";
            else if (objStatus == Status.Success)
            {
                Object objResult = GetResponseValue();
                if (objResult.getClass() == org.ksoap2.serialization.SoapPrimitive.class)
                    strResult = ((SoapPrimitive)objResult).toString();
            }
        }
        
        // Return the strResult
        return strResult;
    }
    
    public boolean SendResult(String strResult, String strTragetID, boolean blRunOnce)
    {
        boolean blResult = false;
        SoapObject objRequest = null;
        
        // Set the soap request
        SetTimeout(TIME_OUT);
        objRequest = GetRequestPackage("SendResult");
        objRequest.addProperty("strResult", strResult);
        objRequest.addProperty("strTragetID", strTragetID);
        objRequest.addProperty("blRunOnce", blRunOnce);
        
        // Execute the query
        if (Execute(objRequest))
        {
            Status objStatus = GetResponseStatus();
            // NoDataMatch is logged but still returns false, like any other failure.
            if (objStatus == Status.NoDataMatch)
                Log.d(LOG_TAG, "SendResult returns " + "NoDataMatch");
            else if (objStatus == Status.Success)
                blResult = true;
        }
        
        // Return the result
        return blResult;
    }    
}
