package com.melrolia.C2DMProxy.c2dm;

interface IAccountProvider {
	String GetDefaultSessionID();
	String GetDefaultCookieContainer();
	String GetUserSessionID();
	String GetUserCookieContainer();
	String GetAccessToken(String strCookieContainer);
	String GetEntryURL(String strCookieContainer);
	String GetProfile(String strServerURL, String strCookieContainer, String strField);
	String GetUserPassword();
	void UpdateUserPassword(String strUserPW);
	String GetServerURL(String strCookieContainer, String strServiceName);
	boolean IsUserActivated();
	String GetUserProfile(String strCookieContainer, String strField);
}
