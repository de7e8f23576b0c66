/*
 * Sends a log report through the WebService base. Each report has one of five kinds, ID pairs,
 * data pairs and a flag for replacing.
 */
package com.melrolia.C2DMProxy.Services;

import com.melrolia.C2DMProxy.WebService.WebService;

import org.ksoap2.serialization.SoapObject;

public class LogWebService extends WebService
{
	public LogWebService(String strURL)
	{
		super(strURL);
	}
	
	public LogWebService()
	{
	}
	
	public enum LogType {
		OTA,
		Feedback,
		UserInfo,
		OTACheck,
		UserDevice
	}
	
	public boolean ReportLog(LogType objType, DictionaryEntry<String, String>[] objID, DictionaryEntry<String, Object>[] objData, boolean blReplace) {
		boolean blResult = false;
			
		SoapObject objRequest = super.GetRequestPackage("ReportLog");
		// The type is sent as the name of its enum constant, not as its ordinal.
		objRequest.addProperty("objType", objType.name());
		objRequest.addProperty("objID", objID);
		objRequest.addProperty("objData", objData);
		objRequest.addProperty("blReplace", blReplace);
		
		if(super.Execute(objRequest)) {
			Status objStatus = super.GetResponseStatus();
			// DataExist also counts as success, so a report the service already holds still
			// returns true; a failed Execute or any other status returns false.
			if(objStatus == Status.Success || objStatus == Status.DataExist)
				blResult = true;
		}
			
		return blResult;
	}
}
