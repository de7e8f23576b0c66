/*
 * Web service client that adds only constructors, passing a URL through or using the base default.
 */
package com.melrolia.C2DMProxy.Services;

import com.melrolia.C2DMProxy.WebService.WebService;

public class ResourcesWebService extends WebService 
{
	public ResourcesWebService(String strURL)
	{
		super(strURL);
	}
	
	public ResourcesWebService()
	{
	}
}
