/*
 * Measures server round-trip time by sending a "Ping" SOAP request with the 10-second timeout set
 * at construction. The result is elapsed milliseconds, or Long.MAX_VALUE when Execute reports
 * failure, so a failure compares larger than any real time.
 */
package com.melrolia.C2DMProxy.Services;

import android.util.Log;

import com.melrolia.C2DMProxy.WebService.WebService;

import org.ksoap2.serialization.SoapObject;

public class PingWebService extends WebService 
{
    private static final int TIME_OUT = 10000;        // 10 secs
    
    
    public PingWebService(String strURL)
    {
        super(strURL);
        SetTimeout(TIME_OUT);
    }
    
    public PingWebService()
    {
        SetTimeout(TIME_OUT);
    }
    
    public long Ping()
    {
        SoapObject objRequest = null;
        boolean blResult;
        long lStart;
        
        Log.d("WebService", "Ping() - " + GetURL());
        
        // Set the soap request
        objRequest = GetRequestPackage("Ping");
        
        // Execute the query
        lStart = System.currentTimeMillis();
        // Only Execute is timed; the request is built before lStart is taken.
        blResult = Execute(objRequest);
        
        // Return the result from server
        return blResult? System.currentTimeMillis() - lStart: Long.MAX_VALUE;
    }
}
