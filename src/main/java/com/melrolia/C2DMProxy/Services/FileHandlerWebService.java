/*
 * A WebService subclass that adds nothing beyond its two constructors.
 */
package com.melrolia.C2DMProxy.Services;

import com.melrolia.C2DMProxy.WebService.WebService;

public class FileHandlerWebService extends WebService
{
	public FileHandlerWebService(String strURL)
	{
		super(strURL);
	}
	
	public FileHandlerWebService()
	{
	}
}
