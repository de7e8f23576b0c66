/*
 * Web service client adding only constructors: one passes a URL, one uses base defaults.
 */
package com.melrolia.C2DMProxy.Services;

import com.melrolia.C2DMProxy.WebService.WebService;

public class SWImageWebService extends WebService 
{
	public SWImageWebService(String strURL)
	{
		super(strURL);
	}
	
	public SWImageWebService()
	{
	}
}
