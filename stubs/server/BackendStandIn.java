// Stand-in for the app's backend (the SOAP web services that WebService and Services/* call):
// a small replacement written from this project's callers. It keeps accounts, sessions, profiles,
// listeners and return IDs in memory, pushes over XMPP (Prosody, see stubs/xmpp) with Smack, and
// writes each mail as a file to an outbox folder instead of sending it.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.PrivateDataManager;
import org.jivesoftware.smackx.packet.DefaultPrivateData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Serves http://host:port/base/Key.asmx for the keys of SERVICES (SOAP 1.1, one method per
 * request, session cookie ASP.NET_SessionId) and GET base/Activate.aspx?code=... for the links of
 * activation mails. Settings are system properties, see main.
 */
public class BackendStandIn
{
	private static final String NAMESPACE = "http://tempuri.org/";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
	private static final String COOKIE_NAME = "ASP.NET_SessionId";
	private static final String[] SERVICES = {"Login", "ServerPush", "GeoInfo", "FileHandler", "Log", "SWImage", "Resources"};
	private static final Set<String> LOG_TYPES = new LinkedHashSet<String>(Arrays.asList("OTA", "Feedback", "UserInfo", "OTACheck", "UserDevice"));
	private static final Set<String> CLIENT_TYPES = new LinkedHashSet<String>(Arrays.asList("XC2DM", "AC2DM"));
	private static final Map<String, String> SERVICE_OF = new HashMap<String, String>();
	static
	{
		for (String strMethod : new String[] {"AccountRegister", "SetAccount", "GetServiceURL", "GetAccessRight", "QueryProfile", "ModifyProfile",
				"SendPasswordToMail", "CheckAccountAvailability", "SendActivateToMail", "IsActivated"})
		{
			SERVICE_OF.put(strMethod, "Login");
		}
		for (String strMethod : new String[] {"AddToListen", "RemoveFromListen", "RemoveAllFromListen", "SendByConditions", "GetRemoteIP", "CreateAccount", "VerifyAccount", "SendResult"})
		{
			SERVICE_OF.put(strMethod, "ServerPush");
		}
		SERVICE_OF.put("GetRegionList", "GeoInfo");
		SERVICE_OF.put("ReportLog", "Log");
	}

	private static class Account
	{
		String strID;
		String strPassword;
		Set<String> setRight = new LinkedHashSet<String>();
		Map<String, String> mapProfile = new HashMap<String, String>();
	}

	private static class Session
	{
		Account objAccount;
	}

	private static class Listener
	{
		String strRegID;
		String strPushID;
		String strClientType;
		Map<String, String> mapDeviceInfo = new HashMap<String, String>();
	}

	private static class ReturnTarget
	{
		String strPusher;
		String strPushID;
		String strCommandID;
		boolean blClosed;
	}

	/** A reply: Status and the inner XML of Value (null for no Value element). */
	private static class Reply
	{
		String strStatus;
		String strValue;

		Reply(String strStatus, String strValue)
		{
			this.strStatus = strStatus;
			this.strValue = strValue;
		}
	}

	private static String m_strHost;
	private static int m_iPort;
	private static String m_strBase;
	private static File m_fileOutbox;
	private static String m_strXMPPHost;
	private static int m_iXMPPPort;
	private static String m_strXMPPDomain;
	private static String m_strXMPPUser;
	private static String m_strXMPPPassword;
	private static String m_strTimeout;
	private static XMPPConnection m_objSender = null;
	private static int m_iMailCount = 0;
	private static final SecureRandom m_objRandom = new SecureRandom();

	private static final Map<String, Account> m_mapAccount = new HashMap<String, Account>();
	private static final Map<String, Session> m_mapSession = new HashMap<String, Session>();
	private static final List<Listener> m_lsListener = new ArrayList<Listener>();
	private static final Map<String, ReturnTarget> m_mapReturn = new HashMap<String, ReturnTarget>();
	private static final Map<String, String[]> m_mapActivation = new HashMap<String, String[]>();
	private static final Map<String, List<String[]>> m_mapLog = new HashMap<String, List<String[]>>();
	/** Region key (e.g. "CN.BJ.DC") to name; the parent is the key before its last dot. */
	private static final Map<String, String> m_mapRegion = new TreeMap<String, String>();

	/**
	 * System properties: c2dm.host (localhost, also the XMPP domain), c2dm.port (8090, 0 = any free
	 * port), c2dm.base (c2dm), c2dm.outbox (outbox), c2dm.regions (regions.txt), c2dm.accounts
	 * ("id:password:Right+Right,..."), c2dm.xmpp.host, c2dm.xmpp.port (5222), c2dm.xmpp.domain,
	 * c2dm.xmpp.user and c2dm.xmpp.password (the account that sends the pushes, registered on first
	 * use), c2dm.xmpp.accounts ("id:password,...", XMPP accounts that Prosody already has) and
	 * c2dm.xmpp.timeout (7, the registration's lifetime in days that each XMPP account of the app
	 * keeps as private data). Prints the entry URL once it listens.
	 */
	public static void main(String[] args) throws Exception
	{
		m_strHost = System.getProperty("c2dm.host", "localhost");
		m_iPort = Integer.parseInt(System.getProperty("c2dm.port", "8090"));
		m_strBase = System.getProperty("c2dm.base", "c2dm");
		m_fileOutbox = new File(System.getProperty("c2dm.outbox", "outbox"));
		m_strXMPPHost = System.getProperty("c2dm.xmpp.host", m_strHost);
		m_iXMPPPort = Integer.parseInt(System.getProperty("c2dm.xmpp.port", "5222"));
		m_strXMPPDomain = System.getProperty("c2dm.xmpp.domain", m_strHost);
		m_strXMPPUser = System.getProperty("c2dm.xmpp.user", "backend");
		m_strXMPPPassword = System.getProperty("c2dm.xmpp.password", "backend");
		m_strTimeout = System.getProperty("c2dm.xmpp.timeout", "7");
		for (String strSeed : System.getProperty("c2dm.accounts", "listener1:listener1:Listen,pusher1:pusher1:Push").split(","))
		{
			String[] aryPart = strSeed.split(":");
			Account objAccount = NewAccount(aryPart[0], aryPart[1]);
			objAccount.setRight.addAll(Arrays.asList(aryPart[2].split("\\+")));
			objAccount.mapProfile.put("EMailValidated", "true");
		}
		Properties objRegions = new Properties();
		try (Reader objReader = new InputStreamReader(new FileInputStream(System.getProperty("c2dm.regions", "regions.txt")), StandardCharsets.UTF_8))
		{
			objRegions.load(objReader);
		}
		for (String strKey : objRegions.stringPropertyNames())
		{
			m_mapRegion.put(strKey, objRegions.getProperty(strKey));
		}
		SmackConfiguration.setPacketReplyTimeout(10000);
		for (String strSeed : System.getProperty("c2dm.xmpp.accounts", "").split(","))
		{
			if (strSeed.indexOf(':') > 0)
			{
				StoreTimeout(strSeed.substring(0, strSeed.indexOf(':')), strSeed.substring(strSeed.indexOf(':') + 1));
			}
		}

		HttpServer objServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), m_iPort), 0);
		objServer.createContext("/" + m_strBase + "/", BackendStandIn::Handle);
		objServer.setExecutor(Executors.newCachedThreadPool());
		objServer.start();
		m_iPort = objServer.getAddress().getPort();
		System.out.println("Listening on " + GetBaseURL());
	}

	private static String GetBaseURL()
	{
		return "http://" + m_strHost + ":" + m_iPort + "/" + m_strBase + "/";
	}

	private static void Handle(HttpExchange objExchange)
	{
		try
		{
			String strName = objExchange.getRequestURI().getPath().substring(m_strBase.length() + 2);
			if ("GET".equals(objExchange.getRequestMethod()) && strName.equalsIgnoreCase("Activate.aspx"))
			{
				Send(objExchange, 200, "text/html; charset=utf-8", Activate(objExchange.getRequestURI().getQuery()));
				return;
			}
			String strService = null;
			for (String strKey : SERVICES)
			{
				if (strName.equalsIgnoreCase(strKey + ".asmx"))
				{
					strService = strKey;
				}
			}
			if (strService == null || !"POST".equals(objExchange.getRequestMethod()))
			{
				Send(objExchange, 404, "text/plain", "Not found");
				return;
			}
			DocumentBuilderFactory objFactory = DocumentBuilderFactory.newInstance();
			objFactory.setNamespaceAware(true);
			Element objBody = FirstChild(objFactory.newDocumentBuilder().parse(objExchange.getRequestBody()).getDocumentElement());
			Element objMethod = FirstChild(objBody);
			String strMethod = objMethod.getLocalName();
			if (!strMethod.equals("Ping") && !strService.equals(SERVICE_OF.get(strMethod)))
			{
				Send(objExchange, 500, "text/xml; charset=utf-8", Envelope("<soap:Fault><faultcode>soap:Client</faultcode><faultstring>"
						+ Escape(strService + ".asmx has no method " + strMethod) + "</faultstring></soap:Fault>"));
				return;
			}
			Session objSession = GetSession(objExchange);
			Reply objReply;
			synchronized (BackendStandIn.class)
			{
				objReply = Call(strMethod, objMethod, objSession, objExchange);
			}
			System.out.println(strService + "." + strMethod + " (" + (objSession.objAccount == null ? "-" : objSession.objAccount.strID) + "): " + objReply.strStatus);
			Send(objExchange, 200, "text/xml; charset=utf-8", Envelope("<" + strMethod + "Response xmlns=\"" + NAMESPACE + "\"><" + strMethod + "Result><Status>"
					+ objReply.strStatus + "</Status>" + (objReply.strValue == null ? "" : "<Value" + objReply.strValue + "</Value>")
					+ "</" + strMethod + "Result></" + strMethod + "Response>"));
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
			try
			{
				Send(objExchange, 500, "text/xml; charset=utf-8", Envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
						+ Escape(String.valueOf(e)) + "</faultstring></soap:Fault>"));
			}
			catch (Exception e2)
			{
				objExchange.close();
			}
		}
	}

	private static Reply Call(String strMethod, Element objMethod, Session objSession, HttpExchange objExchange) throws Exception
	{
		if (strMethod.equals("Ping"))
		{
			return new Reply("Success", null);
		}
		if (strMethod.equals("SetAccount"))
		{
			Account objAccount = m_mapAccount.get(Lower(Text(objMethod, "strUserID")));
			String strPassword = Text(objMethod, "strPassword");
			boolean blMatch = objAccount != null && strPassword != null && strPassword.equals(objAccount.strPassword);
			objSession.objAccount = blMatch ? objAccount : null;
			return new Reply(blMatch ? "Success" : "CheckAccountFail", null);
		}
		Account objUser = objSession.objAccount;
		if (objUser == null)
		{
			return new Reply("WithoutLogin", null);
		}
		switch (strMethod)
		{
		case "GetServiceURL":
		{
			List<String[]> lsURL = new ArrayList<String[]>();
			for (String strKey : SERVICES)
			{
				lsURL.add(new String[] {strKey, GetBaseURL() + strKey + ".asmx"});
			}
			return new Reply("Success", Entries(lsURL));
		}
		case "GetAccessRight":
			return new Reply("Success", Strings(objUser.setRight));
		case "AccountRegister":
		{
			String strID = Text(objMethod, "userID");
			String strPassword = Text(objMethod, "password");
			if (strID == null || strID.trim().equals("") || strPassword == null || strPassword.equals(""))
			{
				return new Reply("BadParameter", null);
			}
			if (m_mapAccount.containsKey(Lower(strID)))
			{
				return new Reply("AccountExist", null);
			}
			Account objAccount = NewAccount(strID.trim(), strPassword);
			objAccount.setRight.add("Listen");
			objAccount.mapProfile.put("EMail", objAccount.strID);
			objAccount.mapProfile.put("EMailValidated", "false");
			return new Reply("Success", null);
		}
		case "CheckAccountAvailability":
		{
			String strID = Text(objMethod, "strUserID");
			if (strID == null || strID.trim().equals(""))
			{
				return new Reply("BadParameter", null);
			}
			return new Reply(m_mapAccount.containsKey(Lower(strID)) ? "AccountExist" : "Success", null);
		}
		case "QueryProfile":
		{
			List<String[]> lsField = new ArrayList<String[]>();
			for (String strField : ChildTexts(Child(objMethod, "objSelectFields")))
			{
				lsField.add(new String[] {strField, GetProfile(objUser, strField)});
			}
			return new Reply("Success", Entries(lsField));
		}
		case "ModifyProfile":
		{
			List<String[]> lsField = Pairs(Child(objMethod, "objFields"));
			for (String[] aryField : lsField)
			{
				if (aryField[0] == null || aryField[0].equals("UserID") || aryField[0].equals("UserPW"))
				{
					return new Reply("BadParameter", null);
				}
			}
			for (String[] aryField : lsField)
			{
				String strOld = objUser.mapProfile.get(aryField[0]);
				String strValue = aryField[1];
				if (aryField[0].equals("Birth") && strValue != null && strValue.matches("\\d{1,2}/\\d{1,2}/\\d{4}"))
				{
					// The app sends MM/dd/yyyy and reads yyyy-MM-dd back.
					String[] aryDate = strValue.split("/");
					strValue = String.format("%s-%02d-%02d", aryDate[2], Integer.parseInt(aryDate[0]), Integer.parseInt(aryDate[1]));
				}
				if (aryField[0].equals("EMailValidated") && "true".equalsIgnoreCase(strValue))
				{
					// Only the activation link validates an address.
					continue;
				}
				if (aryField[0].equals("EMail") && strValue != null && !strValue.equalsIgnoreCase(strOld))
				{
					objUser.mapProfile.put("EMailValidated", "false");
				}
				if (strValue == null)
				{
					objUser.mapProfile.remove(aryField[0]);
				}
				else
				{
					objUser.mapProfile.put(aryField[0], strValue);
				}
			}
			return new Reply("Success", null);
		}
		case "SendPasswordToMail":
		{
			Account objAccount = m_mapAccount.get(Lower(Text(objMethod, "strUserID")));
			String strEMail = Text(objMethod, "strEMail");
			if (objAccount == null || strEMail == null || !strEMail.trim().equalsIgnoreCase(objAccount.mapProfile.get("EMail")))
			{
				return new Reply("NoDataMatch", null);
			}
			WriteMail(strEMail.trim(), Text(objMethod, "strSubject"), Text(objMethod, "strPreBody") + objAccount.strPassword + Text(objMethod, "strPostBody"));
			return new Reply("Success", null);
		}
		case "SendActivateToMail":
		{
			String strEMail = objUser.mapProfile.get("EMail");
			if (strEMail == null || strEMail.equals(""))
			{
				return new Reply("NoDataMatch", null);
			}
			String strCode = NewID(16);
			m_mapActivation.put(strCode, new String[] {objUser.strID, strEMail});
			WriteMail(strEMail, Text(objMethod, "strSubject"), Text(objMethod, "strPreBody") + GetBaseURL() + "Activate.aspx?code=" + strCode + Text(objMethod, "strPostBody"));
			return new Reply("Success", null);
		}
		case "IsActivated":
			return new Reply("true".equals(objUser.mapProfile.get("EMailValidated")) ? "Success" : "NonActivated", null);
		case "AddToListen":
		{
			String strRegID = Text(objMethod, "strRegID");
			String strPushID = Text(objMethod, "strPushID");
			String strClientType = Text(objMethod, "strClientType");
			if (!objUser.setRight.contains("Listen"))
			{
				return new Reply("NotListener", null);
			}
			if (strRegID == null || strRegID.equals("") || strPushID == null || strPushID.equals(""))
			{
				return new Reply("BadParameter", null);
			}
			if (!CLIENT_TYPES.contains(strClientType))
			{
				return new Reply("ClientTypeNotSupport", null);
			}
			RemoveListeners(strRegID, strPushID);
			Listener objListener = new Listener();
			objListener.strRegID = strRegID;
			objListener.strPushID = strPushID;
			objListener.strClientType = strClientType;
			for (String[] aryInfo : Pairs(Child(objMethod, "objDeviceInfo")))
			{
				objListener.mapDeviceInfo.put(aryInfo[0], aryInfo[1]);
			}
			m_lsListener.add(objListener);
			return new Reply("Success", null);
		}
		case "RemoveFromListen":
		case "RemoveAllFromListen":
			if (!objUser.setRight.contains("Listen"))
			{
				return new Reply("NotListener", null);
			}
			RemoveListeners(Text(objMethod, "strRegID"), strMethod.equals("RemoveFromListen") ? Text(objMethod, "strPushID") : null);
			return new Reply("Success", null);
		case "SendByConditions":
			return SendByConditions(objUser, objMethod);
		case "SendResult":
		{
			if (!objUser.setRight.contains("Listen"))
			{
				return new Reply("NotListener", null);
			}
			String strID = Text(objMethod, "strTragetID");
			ReturnTarget objTarget = strID == null ? null : m_mapReturn.get(strID);
			if (objTarget == null || objTarget.blClosed)
			{
				return new Reply("NoDataMatch", null);
			}
			objTarget.blClosed = "true".equals(Text(objMethod, "blRunOnce"));
			System.out.println("Result for " + objTarget.strPusher + " (" + objTarget.strPushID + "." + objTarget.strCommandID + ", return ID " + strID + "): " + Text(objMethod, "strResult"));
			return new Reply("Success", null);
		}
		case "GetRemoteIP":
			return new Reply("Success", Scalar(objExchange.getRemoteAddress().getAddress().getHostAddress() + ":" + objExchange.getRemoteAddress().getPort()));
		case "CreateAccount":
		case "VerifyAccount":
			return XMPPAccount(strMethod.equals("CreateAccount"), Text(objMethod, "strUser"), Text(objMethod, "strPassword"));
		case "GetRegionList":
		{
			String strLevel = Text(objMethod, "iAdminLevel");
			String strParent = Text(objMethod, "strAdminName");
			if (strLevel == null || !strLevel.matches("\\d+") || strParent == null)
			{
				return new Reply("BadParameter", null);
			}
			List<String[]> lsRegion = new ArrayList<String[]>();
			for (Map.Entry<String, String> objRegion : m_mapRegion.entrySet())
			{
				String strKey = objRegion.getKey();
				if (strKey.indexOf('.') > 0 && strKey.split("\\.").length - 1 == Integer.parseInt(strLevel) && strKey.substring(0, strKey.lastIndexOf('.')).equalsIgnoreCase(strParent))
				{
					lsRegion.add(new String[] {strKey, objRegion.getValue()});
				}
			}
			return new Reply("Success", Entries(lsRegion));
		}
		case "ReportLog":
		{
			String strType = Text(objMethod, "objType");
			List<String[]> lsID = Pairs(Child(objMethod, "objID"));
			if (!LOG_TYPES.contains(strType) || lsID.isEmpty())
			{
				return new Reply("BadParameter", null);
			}
			String strKey = strType;
			for (String[] aryID : lsID)
			{
				strKey += "|" + aryID[0] + "=" + aryID[1];
			}
			if (m_mapLog.containsKey(strKey) && !"true".equals(Text(objMethod, "blReplace")))
			{
				return new Reply("DataExist", null);
			}
			m_mapLog.put(strKey, Pairs(Child(objMethod, "objData")));
			return new Reply("Success", null);
		}
		default:
			return new Reply("UnknownFail", null);
		}
	}

	/**
	 * Sends one XMPP message to every XC2DM listener of the push ID whose device info holds every
	 * condition, with SP_PUSH_ID, SP_CMD_ID, SP_RETURN_ID and SP_<field> for each message field as
	 * message properties. AC2DM listeners would need Google's service and are skipped. The value is
	 * the number of messages sent.
	 */
	private static Reply SendByConditions(Account objUser, Element objMethod)
	{
		String strPushID = Text(objMethod, "strPushID");
		String strCommandID = Text(objMethod, "strCommandID");
		if (!objUser.setRight.contains("Push"))
		{
			return new Reply("NotPusher", null);
		}
		if (strPushID == null || strPushID.equals("") || strCommandID == null || strCommandID.equals(""))
		{
			return new Reply("BadParameter", null);
		}
		List<String[]> lsCondition = Pairs(Child(objMethod, "objConditions"));
		List<String[]> lsMessage = Pairs(Child(objMethod, "objMessages"));
		String strReturnID = NewID(12);
		ReturnTarget objTarget = new ReturnTarget();
		objTarget.strPusher = objUser.strID;
		objTarget.strPushID = strPushID;
		objTarget.strCommandID = strCommandID;
		int iCount = 0;
		try
		{
			for (Listener objListener : m_lsListener)
			{
				boolean blMatch = objListener.strPushID.equals(strPushID);
				for (String[] aryCondition : lsCondition)
				{
					String strValue = objListener.mapDeviceInfo.get(aryCondition[0]);
					blMatch = blMatch && (strValue == null ? aryCondition[1] == null : strValue.equalsIgnoreCase(aryCondition[1]));
				}
				if (!blMatch)
				{
					continue;
				}
				if (!objListener.strClientType.equals("XC2DM"))
				{
					System.out.println("Skip " + objListener.strClientType + " listener " + objListener.strRegID);
					continue;
				}
				Message objMessage = new Message(objListener.strRegID);
				objMessage.setProperty("SP_PUSH_ID", strPushID);
				objMessage.setProperty("SP_CMD_ID", strCommandID);
				objMessage.setProperty("SP_RETURN_ID", strReturnID);
				for (String[] aryField : lsMessage)
				{
					objMessage.setProperty("SP_" + aryField[0], aryField[1] == null ? "" : aryField[1]);
				}
				GetSender().sendPacket(objMessage);
				System.out.println("Push " + strPushID + "." + strCommandID + " to " + objListener.strRegID);
				iCount++;
			}
		}
		catch (XMPPException e)
		{
			e.printStackTrace(System.out);
			return new Reply("UnknownFail", null);
		}
		m_mapReturn.put(strReturnID, objTarget);
		return new Reply("Success", Scalar(Integer.toString(iCount)));
	}

	/**
	 * CreateAccount registers strUser in band and stores its lifetime, VerifyAccount logs in with it; both answer the XMPP
	 * domain. A refused registration is CreateAccountFail, a refused login CheckAccountFail, and an
	 * unreachable server UnknownFail.
	 */
	private static Reply XMPPAccount(boolean blCreate, String strUser, String strPassword)
	{
		if (strUser == null || strUser.equals("") || strPassword == null || strPassword.equals(""))
		{
			return new Reply("BadParameter", null);
		}
		XMPPConnection objConnection;
		try
		{
			objConnection = Connect();
		}
		catch (XMPPException e)
		{
			e.printStackTrace(System.out);
			return new Reply("UnknownFail", null);
		}
		try
		{
			if (blCreate)
			{
				objConnection.getAccountManager().createAccount(strUser, strPassword);
			}
			objConnection.login(strUser, strPassword, "verify");
			if (blCreate)
			{
				StoreTimeout(objConnection);
			}
			return new Reply("Success", Scalar(m_strXMPPDomain));
		}
		catch (XMPPException e)
		{
			System.out.println((blCreate ? "Register " : "Login ") + strUser + ": " + e);
			return new Reply(blCreate ? "CreateAccountFail" : "CheckAccountFail", null);
		}
		finally
		{
			objConnection.disconnect();
		}
	}

	private static XMPPConnection Connect() throws XMPPException
	{
		ConnectionConfiguration objConfig = new ConnectionConfiguration(m_strXMPPHost, m_iXMPPPort, m_strXMPPDomain);
		objConfig.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		objConfig.setRosterLoadedAtLogin(false);
		objConfig.setSendPresence(false);
		objConfig.setReconnectionAllowed(false);
		XMPPConnection objConnection = new XMPPConnection(objConfig);
		objConnection.connect();
		return objConnection;
	}

	/** Logs in to an account that Prosody has, once Prosody answers, and stores its lifetime. */
	private static void StoreTimeout(String strUser, String strPassword) throws Exception
	{
		XMPPConnection objConnection = null;
		for (int i = 0; objConnection == null; i++)
		{
			try
			{
				objConnection = Connect();
			}
			catch (XMPPException e)
			{
				if (i == 150)
				{
					throw e;
				}
				Thread.sleep(200);
			}
		}
		try
		{
			objConnection.login(strUser, strPassword, "seed");
			StoreTimeout(objConnection);
		}
		finally
		{
			objConnection.disconnect();
		}
	}

	/** Keeps the registration's lifetime in days as the account's private data, which the app reads at each registration. */
	private static void StoreTimeout(XMPPConnection objConnection) throws XMPPException
	{
		DefaultPrivateData objTimeout = new DefaultPrivateData("C2DM", "http://melrolia.com");
		objTimeout.setValue("timeout", m_strTimeout);
		new PrivateDataManager(objConnection).setPrivateData(objTimeout);
		System.out.println("Timeout of " + objConnection.getUser() + ": " + m_strTimeout + " days");
	}

	/** The connection that sends pushes; its account is registered on the first failed login. */
	private static XMPPConnection GetSender() throws XMPPException
	{
		if (m_objSender != null && m_objSender.isConnected() && m_objSender.isAuthenticated())
		{
			return m_objSender;
		}
		if (m_objSender != null)
		{
			m_objSender.disconnect();
			m_objSender = null;
		}
		XMPPConnection objConnection = Connect();
		try
		{
			objConnection.login(m_strXMPPUser, m_strXMPPPassword, "push");
		}
		catch (XMPPException e)
		{
			objConnection.disconnect();
			objConnection = Connect();
			objConnection.getAccountManager().createAccount(m_strXMPPUser, m_strXMPPPassword);
			objConnection.disconnect();
			objConnection = Connect();
			objConnection.login(m_strXMPPUser, m_strXMPPPassword, "push");
		}
		m_objSender = objConnection;
		return m_objSender;
	}

	/** The link of an activation mail: validates the address the mail went to. */
	private static String Activate(String strQuery)
	{
		String strCode = strQuery != null && strQuery.startsWith("code=") ? strQuery.substring(5) : "";
		synchronized (BackendStandIn.class)
		{
			String[] aryActivation = m_mapActivation.remove(strCode);
			Account objAccount = aryActivation == null ? null : m_mapAccount.get(Lower(aryActivation[0]));
			if (objAccount == null || !aryActivation[1].equalsIgnoreCase(objAccount.mapProfile.get("EMail")))
			{
				return "<html><body>This link is not valid.</body></html>";
			}
			objAccount.mapProfile.put("EMailValidated", "true");
			System.out.println("Activated " + aryActivation[1] + " of " + objAccount.strID);
			return "<html><body>The address " + Escape(aryActivation[1]) + " is verified.</body></html>";
		}
	}

	private static Account NewAccount(String strID, String strPassword)
	{
		Account objAccount = new Account();
		objAccount.strID = strID;
		objAccount.strPassword = strPassword;
		m_mapAccount.put(Lower(strID), objAccount);
		return objAccount;
	}

	private static String GetProfile(Account objAccount, String strField)
	{
		if (strField.equals("UserID"))
		{
			return objAccount.strID;
		}
		if (strField.equals("UserPW"))
		{
			return objAccount.strPassword;
		}
		return objAccount.mapProfile.get(strField);
	}

	private static void RemoveListeners(String strRegID, String strPushID)
	{
		m_lsListener.removeIf(objListener -> objListener.strRegID.equals(strRegID) && (strPushID == null || objListener.strPushID.equals(strPushID)));
	}

	private static synchronized void WriteMail(String strTo, String strSubject, String strBody) throws Exception
	{
		m_fileOutbox.mkdirs();
		File fileMail = new File(m_fileOutbox, System.currentTimeMillis() + "-" + (++m_iMailCount) + ".eml");
		Files.write(fileMail.toPath(), ("To: " + strTo + "\nSubject: " + strSubject + "\n\n" + strBody + "\n").getBytes(StandardCharsets.UTF_8));
		System.out.println("Mail to " + strTo + ": " + fileMail);
	}

	/** The session of the request's cookie, or a new one that the reply's Set-Cookie names. */
	private static Session GetSession(HttpExchange objExchange)
	{
		String strCookie = objExchange.getRequestHeaders().getFirst("Cookie");
		synchronized (BackendStandIn.class)
		{
			for (String strPart : strCookie == null ? new String[0] : strCookie.split(";"))
			{
				String[] aryPart = strPart.trim().split("=", 2);
				if (aryPart.length == 2 && aryPart[0].equalsIgnoreCase(COOKIE_NAME) && m_mapSession.containsKey(aryPart[1]))
				{
					return m_mapSession.get(aryPart[1]);
				}
			}
			String strID = NewID(24);
			Session objSession = new Session();
			m_mapSession.put(strID, objSession);
			objExchange.getResponseHeaders().add("Set-Cookie", COOKIE_NAME + "=" + strID + "; path=/; HttpOnly");
			return objSession;
		}
	}

	private static String NewID(int iLength)
	{
		String strChars = "abcdefghijklmnopqrstuvwxyz0123456789";
		StringBuilder objID = new StringBuilder();
		for (int i = 0; i < iLength; i++)
		{
			objID.append(strChars.charAt(m_objRandom.nextInt(strChars.length())));
		}
		return objID.toString();
	}

	private static String Lower(String strText)
	{
		return strText == null ? null : strText.trim().toLowerCase();
	}

	// Request reading: parameters are child elements of the method element; xsi:nil is null.

	private static Element FirstChild(Element objParent)
	{
		for (Node objNode = objParent.getFirstChild(); objNode != null; objNode = objNode.getNextSibling())
		{
			if (objNode instanceof Element)
			{
				return (Element)objNode;
			}
		}
		return null;
	}

	private static List<Element> Children(Element objParent)
	{
		List<Element> lsChild = new ArrayList<Element>();
		for (Node objNode = objParent == null ? null : objParent.getFirstChild(); objNode != null; objNode = objNode.getNextSibling())
		{
			if (objNode instanceof Element)
			{
				lsChild.add((Element)objNode);
			}
		}
		return lsChild;
	}

	private static Element Child(Element objParent, String strName)
	{
		for (Element objChild : Children(objParent))
		{
			if (objChild.getLocalName().equals(strName))
			{
				return objChild;
			}
		}
		return null;
	}

	private static String Value(Element objElement)
	{
		return objElement == null || "true".equals(objElement.getAttributeNS(XSI, "nil")) ? null : objElement.getTextContent();
	}

	private static String Text(Element objParent, String strName)
	{
		return Value(Child(objParent, strName));
	}

	/** The items of a String[] or Long[] parameter. */
	private static List<String> ChildTexts(Element objArray)
	{
		List<String> lsText = new ArrayList<String>();
		for (Element objItem : Children(objArray))
		{
			lsText.add(Value(objItem));
		}
		return lsText;
	}

	/** The Key/Value pairs of a DictionaryEntry[] parameter. */
	private static List<String[]> Pairs(Element objArray)
	{
		List<String[]> lsPair = new ArrayList<String[]>();
		for (Element objEntry : Children(objArray))
		{
			lsPair.add(new String[] {Text(objEntry, "Key"), Text(objEntry, "Value")});
		}
		return lsPair;
	}

	// Reply writing: the text after "<Value" up to "</Value>". A scalar is untyped text (the app
	// reads it as a SoapPrimitive); arrays carry a type so that an empty one is still an object;
	// DictionaryEntry Key and Value are typed xsd:string (the app casts them to String).

	private static String Scalar(String strText)
	{
		return ">" + Escape(strText);
	}

	private static String Strings(Iterable<String> lsText)
	{
		StringBuilder objXML = new StringBuilder(" xsi:type=\"ArrayOfString\">");
		for (String strText : lsText)
		{
			objXML.append("<string>").append(Escape(strText)).append("</string>");
		}
		return objXML.toString();
	}

	private static String Entries(List<String[]> lsPair)
	{
		StringBuilder objXML = new StringBuilder(" xsi:type=\"ArrayOfDictionaryEntry\">");
		for (String[] aryPair : lsPair)
		{
			objXML.append("<DictionaryEntry><Key xsi:type=\"xsd:string\">").append(Escape(aryPair[0])).append("</Key>");
			objXML.append(aryPair[1] == null ? "<Value xsi:nil=\"true\" />" : "<Value xsi:type=\"xsd:string\">" + Escape(aryPair[1]) + "</Value>");
			objXML.append("</DictionaryEntry>");
		}
		return objXML.toString();
	}

	private static String Envelope(String strBody)
	{
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"" + XSI
				+ "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" + strBody + "</soap:Body></soap:Envelope>";
	}

	private static String Escape(String strText)
	{
		return strText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static void Send(HttpExchange objExchange, int iCode, String strType, String strBody) throws Exception
	{
		byte[] aryBody = strBody.getBytes(StandardCharsets.UTF_8);
		objExchange.getResponseHeaders().set("Content-Type", strType);
		objExchange.sendResponseHeaders(iCode, aryBody.length);
		try (OutputStream objOutput = objExchange.getResponseBody())
		{
			objOutput.write(aryBody);
		}
	}
}
