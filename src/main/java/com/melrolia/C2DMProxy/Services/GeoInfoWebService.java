/*
 * Asks the service behind the WebService base for a list of regions, given an admin level and an
 * admin name.
 */
package com.melrolia.C2DMProxy.Services;

import com.melrolia.C2DMProxy.WebService.WebService;

import org.ksoap2.serialization.SoapObject;

public class GeoInfoWebService extends WebService
{
	public GeoInfoWebService(String strURL)
	{
		super(strURL);
	}
	
	public GeoInfoWebService()
	{
	}
	
	/**
	 * Returns null unless Execute succeeds and the status is Success; in that case ParseValue
	 * turns the response value into string key/value pairs.
	 */
	public DictionaryEntry<String, String>[] GetRegionList(int iAdminLevel, String strAdminName) {
		DictionaryEntry<String, String>[] objResult = null;
			
		SoapObject objRequest = super.GetRequestPackage("GetRegionList");
		objRequest.addProperty("iAdminLevel", iAdminLevel);
		objRequest.addProperty("strAdminName", strAdminName);
		
		if(super.Execute(objRequest)) {
			Status objStatus = super.GetResponseStatus();
			if(objStatus == Status.Success)
				objResult = ParseValue.ParseDictionaryEntryArray(super.GetResponseValue());
		}
		
		return objResult;
	}
}
