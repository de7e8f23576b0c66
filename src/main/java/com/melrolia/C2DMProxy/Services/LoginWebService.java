/*
 * Wraps the login service calls for the password seed, accounts, the service URL list, access
 * rights, profile fields and mail sending. Each method builds a request with GetRequestPackage,
 * adds each argument as a property of the same name, and calls Execute. Only when Execute succeeds
 * does it read GetResponseStatus and, where needed, GetResponseValue. A failed Execute yields null
 * for array and string results and false for flags. Methods that return Boolean use null as a
 * third answer tied to one named status, so callers must check for null before unboxing.
 */
package com.melrolia.C2DMProxy.Services;

import com.melrolia.C2DMProxy.WebService.WebService;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class LoginWebService extends WebService
{
	public LoginWebService(String strURL)
	{
		super(strURL);
	}
	
	public LoginWebService()
	{
	}
	
	/**
	 * Returns the seed text only for a Success status whose value is exactly a SoapPrimitive; the
	 * class comparison is exact, so a SoapObject or a subclass value leaves the result null.
	 */
	public String GetPasswordSeed() {
		String strResult = null;
			
		SoapObject objRequest = super.GetRequestPackage("GetPasswordSeed");
		
		if(super.Execute(objRequest)) {
			Status objStatus = super.GetResponseStatus();
			if(objStatus == Status.Success) {
				Object objResult = super.GetResponseValue();
				if(objResult.getClass() == SoapPrimitive.class)
					strResult = ((SoapPrimitive)objResult).toString();
			}
		}
		return strResult;
	}
	
	/**
	 * Three outcomes: true for Success, null for AccountExist, and false for a failed Execute or
	 * any other status.
	 */
	public Boolean AccountRegister(String userID, String password) {
		Boolean blResult = false;
			
		SoapObject objRequest = super.GetRequestPackage("AccountRegister");
		objRequest.addProperty("userID", userID);
		objRequest.addProperty("password", password);
		
		
		// The false branch is explicit only for symmetry; blResult already starts as false.
		if(!super.Execute(objRequest))
			blResult = false;
		else {
			Status objStatus = super.GetResponseStatus();
			if(objStatus == Status.AccountExist)
				blResult = null;
			else
				blResult = objStatus == Status.Success;
		}
			
		return blResult;
	}
	
	/**
	 * Same three-way result as AccountRegister, except that null marks CheckAccountFail instead of
	 * AccountExist.
	 */
	public Boolean SetAccount(String strUserID, String strPassword) {
		Boolean blResult = false;
			
		SoapObject objRequest = super.GetRequestPackage("SetAccount");
		objRequest.addProperty("strUserID", strUserID);
		objRequest.addProperty("strPassword", strPassword);
		
		
		if(!super.Execute(objRequest))
			blResult = false;
		else {
			Status objStatus = super.GetResponseStatus();
			if(objStatus == Status.CheckAccountFail)
				blResult = null;
			else
				blResult = objStatus == Status.Success;
		}
			
		return blResult;
	}
	
	/**
	 * Null unless Success; otherwise ParseValue converts the response value into name/value pairs.
	 */
	public DictionaryEntry<String, String>[] GetServiceURL() {
		DictionaryEntry<String, String>[] objResult = null;
			
		SoapObject objRequest = super.GetRequestPackage("GetServiceURL");
		
		if(super.Execute(objRequest)) {
			Status objStatus = super.GetResponseStatus();
			if(objStatus == Status.Success)
				objResult = ParseValue.ParseDictionaryEntryArray(super.GetResponseValue());
		}
			
		return objResult;
	}
	
	/**
	 * Null unless Success; ParseValue.ParseStringArray converts the response value into the
	 * returned array.
	 */
	public String[] GetAccessRight() {
		String[] objResult = null;
			
		SoapObject objRequest = super.GetRequestPackage("GetAccessRight");
		
		if(super.Execute(objRequest)) {
			Status objStatus = super.GetResponseStatus();
			if(objStatus == Status.Success) 
				objResult = ParseValue.ParseStringArray(super.GetResponseValue());
		}
			
		return objResult;
	}
	
	/**
	 * objSelectFields goes out as a single array property; the result is null unless Success, and
	 * its values stay untyped Objects for the caller to cast.
	 */
	public DictionaryEntry<String, Object>[] QueryProfile(String[] objSelectFields) {
		DictionaryEntry<String, Object>[] objResult = null;
			
		SoapObject objRequest = super.GetRequestPackage("QueryProfile");
		objRequest.addProperty("objSelectFields", objSelectFields);
		
		if(super.Execute(objRequest)) {
			Status objStatus = super.GetResponseStatus();
			if(objStatus == Status.Success) {
				objResult = ParseValue.ParseDictionaryEntryArray(super.GetResponseValue());
			}
		}
			
		return objResult;
	}
	
	/**
	 * True only for Success; any other status, or a failed Execute, gives false, so no reason for
	 * a failure reaches the caller.
	 */
	public boolean ModifyProfile(DictionaryEntry<String, String>[] objFields) {
		boolean blResult = false;
			
		SoapObject objRequest = super.GetRequestPackage("ModifyProfile");
		objRequest.addProperty("objFields", objFields);
		
		if(super.Execute(objRequest)) {
			Status objStatus = super.GetResponseStatus();
			if(objStatus == Status.Success) {
				blResult = true;
			}
		}
			
		return blResult;
	}
	
	public boolean SendMailToSelf(String strSubject, String strBody) {
		boolean blResult = false;
			
		SoapObject objRequest = super.GetRequestPackage("SendMailToSelf");
		objRequest.addProperty("strSubject", strSubject);
		objRequest.addProperty("strBody", strBody);
		
		if(super.Execute(objRequest)) {
			Status objStatus = super.GetResponseStatus();
			if(objStatus == Status.Success) {
				blResult = true;
			}
		}
			
		return blResult;
	}
	
	/**
	 * Null for NoDataMatch, true for Success, false for a failed Execute or any other status.
	 */
	public Boolean SendPasswordToMail(String strUserID, String strEMail, String strSubject, String strPreBody, String strPostBody) {
		Boolean blResult = false;
			
		SoapObject objRequest = super.GetRequestPackage("SendPasswordToMail");
		objRequest.addProperty("strUserID", strUserID);
		objRequest.addProperty("strEMail", strEMail);
		objRequest.addProperty("strSubject", strSubject);
		objRequest.addProperty("strPreBody", strPreBody);
		objRequest.addProperty("strPostBody", strPostBody);
		
		if(!super.Execute(objRequest))
			blResult = false;
		else {
			Status objStatus = super.GetResponseStatus();
			if(objStatus == Status.NoDataMatch)
				blResult = null;
			else
				blResult = objStatus == Status.Success;
		}
			
		return blResult;
	}
	
	/**
	 * Null for AccountExist, true for Success, false when Execute fails or another status comes
	 * back.
	 */
	public Boolean CheckAccountAvailability(String strUserID) {
		Boolean blResult = false;
			
		SoapObject objRequest = super.GetRequestPackage("CheckAccountAvailability");
		objRequest.addProperty("strUserID", strUserID);

		if(!super.Execute(objRequest))
			blResult = false;
		else {
			Status objStatus = super.GetResponseStatus();
			if(objStatus == Status.AccountExist)
				blResult = null;
			else
				blResult = objStatus == Status.Success;
		}

		return blResult;
	}
	
	public boolean SendActivateToMail(String strSubject, String strPreBody, String strPostBody) {
		boolean blResult = false;
			
		SoapObject objRequest = super.GetRequestPackage("SendActivateToMail");
		objRequest.addProperty("strSubject", strSubject);
		objRequest.addProperty("strPreBody", strPreBody);
		objRequest.addProperty("strPostBody", strPostBody);
		
		if(super.Execute(objRequest)) {
			Status objStatus = super.GetResponseStatus();
			if(objStatus == Status.Success)
				blResult = true;
		}
			
		return blResult;
	}
	
	/**
	 * Takes no arguments; any status other than Success, or a failed call, reads as false.
	 */
	public boolean IsActivated() {
		boolean blResult = false;
			
		SoapObject objRequest = super.GetRequestPackage("IsActivated");
		
		if(super.Execute(objRequest)) {
			Status objStatus = super.GetResponseStatus();
			if(objStatus == Status.Success) {
				blResult = true;
			}
		}
			
		return blResult;
	}
}
