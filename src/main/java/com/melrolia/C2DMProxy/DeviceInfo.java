/*
 * Collects identifying details of the device once and exposes them through getters and a formatted
 * User-Agent string. GetInstance creates a single instance with the application context, and its
 * constructor does all the reading. It first tries firmware build data from /proc/fver and falls
 * back to files under /system. It then adds a serial from app resources, telephony IDs, a SKU ID
 * and a customer group. The protected reader methods swallow I/O errors and return empty text,
 * false or null, so the constructor can move on to the next source. GetUserAgent(Context) runs
 * last because it reads every other field, and the no-argument GetUserAgent() fills in network
 * type and language on each call.
 */
package com.melrolia.C2DMProxy;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;

import com.melrolia.C2DMProxy_Infocus.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This class reads Devices Infomation
 * 
 */
public class DeviceInfo {

	private static final String TAG = "C2DMProxy";

	/**
	 * Shared singleton whose fields are assigned only during construction, so later changes to the
	 * files, SIM or resources are not seen while the class stays loaded.
	 */
	private static DeviceInfo m_Instance = null;

	private Context m_context;

	/**
	 * Fields start as empty text so getters return "" when a source yields nothing; the device ID
	 * is stored as TelephonyManager returns it and may be null.
	 */
	private String m_strInternalModel = "";
	private String m_strImageID = "";
	private String m_strVersion = "";
	private String m_strSubVersion = "";
	private String m_strCDAVersion = "";
	/**
	 * Field initializers run before the constructor body, so this value is ready when
	 * GetUserAgent(Context) falls back to it for a missing device ID.
	 */
	private String m_strSerialNumber = CDAHandler.GetSystemProperty("ro.serialno");
	private String m_strDeviceID = "";
	private String m_strMCC = "";
	private String m_strMNC = "";
	private String m_strSKUID = "";
	private String m_strCompanyGroup = "";
	private String m_strUserAgent = "";

	/**
	 * Get the only one instance of this class(singleton).
	 * 
	 * @param context
	 *            Context used to obtain the ApplicationContext.
	 */
	public static synchronized DeviceInfo GetInstance(Context context) {
		if (m_Instance == null) {
			// Storing the application context keeps the long-lived singleton from holding a
			// shorter-lived context such as an activity.
			m_Instance = new DeviceInfo(context.getApplicationContext());
		}
		return m_Instance;
	}

	private DeviceInfo() {
	}

	private DeviceInfo(Context context) {
		m_context = context;
		// ReadInfoFromFver sets model, version, image ID and sub-version only when it parses its
		// whole line; otherwise they come from build files. Example: build_proj "ABC_1234_56_78"
		// gives model "ABC", image "1234" and version "5678", with the remaining underscores
		// removed.
		if (!ReadInfoFromFver()) {
			String strBuildinfo = GetBuildInfo();
			int nStart = 0;
			int nSplit = strBuildinfo.indexOf("_", nStart);
			// With no underscore the whole line is the model and build_id supplies the rest:
			// "1234_5678" becomes "12345678", and only an 8-character result is split into image
			// "1234" and version "5678"; any other length leaves both empty.
			if (nSplit == -1) {
				m_strInternalModel = strBuildinfo;
				Log.i(TAG, "[DeviceInfo] Read from build_id");
				String strBuild_id = GetBuildVersion().replace("_", "");
				if (strBuild_id.length() == 8) {
					m_strImageID = strBuild_id.substring(0, 4);
					m_strVersion = strBuild_id.substring(4, 8);
				}
			} else {
				m_strInternalModel = strBuildinfo.substring(nStart, nSplit);
				Log.i(TAG, "[DeviceInfo] Read from build_proj");
				nStart = nSplit + 1;
				nSplit = strBuildinfo.indexOf("_", nStart);
				// A line with a single underscore, such as "ABC_1234", sets only the model; image
				// and version stay empty.
				if (nSplit != -1) {
					m_strImageID = strBuildinfo.substring(nStart, nSplit);
					nStart = nSplit + 1;
					m_strVersion = strBuildinfo.substring(nStart).replace("_",
							"");
				}
			}
			m_strSubVersion = GetBuildSubVersion();
		}

		m_strCDAVersion = GetCDASerialNumber();
		TelephonyManager objManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		m_strDeviceID = objManager.getDeviceId();
		// The operator code is MCC followed by MNC: "310260" gives MCC "310" and MNC "260", while
		// exactly three characters give an MCC and an empty MNC.
		String strSimIMSI = objManager.getSimOperator();
		if (strSimIMSI != null) {
			if (strSimIMSI.length() >= 3) {
				m_strMCC = strSimIMSI.substring(0, 3);
			}
			if (strSimIMSI.length() > 3) {
				m_strMNC = strSimIMSI.substring(3);
			}
		}

		m_strSKUID = GetSKUIDfromCDALog();

		// ReadInfoFromSutinfo returns null on any failure, which sends the lookup to the
		// build_cust file instead.
		m_strCompanyGroup = ReadInfoFromSutinfo();
		if (m_strCompanyGroup == null || m_strCompanyGroup.equals("")) {
			m_strCompanyGroup = GetBuildComapnyGroup();
		}

		// Must come after every other field is set, because the User-Agent template is built from
		// them.
		m_strUserAgent = GetUserAgent(m_context);

		Log.i(TAG, "[DeviceInfo] m_strInternalModel: " + m_strInternalModel);
		Log.i(TAG, "[DeviceInfo] m_strImageID: " + m_strImageID);
		Log.i(TAG, "[DeviceInfo] m_strVersion: " + m_strVersion);
		Log.i(TAG, "[DeviceInfo] m_strSubVersion: " + m_strSubVersion);
		Log.i(TAG, "[DeviceInfo] m_strCDAVersion: " + m_strCDAVersion);
		Log.i(TAG, "[DeviceInfo] m_strSerialNumber: " + m_strSerialNumber);
		Log.i(TAG, "[DeviceInfo] m_strDeviceID: " + m_strDeviceID);
		Log.i(TAG, "[DeviceInfo] m_strMCC: " + m_strMCC);
		Log.i(TAG, "[DeviceInfo] m_strMNC: " + m_strMNC);
		Log.i(TAG, "[DeviceInfo] m_strSKUID: " + m_strSKUID);
		Log.i(TAG, "[DeviceInfo] m_strCompanyGroup: " + m_strCompanyGroup);
	}

	/**
	 * Get Internal model type.
	 * 
	 * @return A string of internal model.
	 */
	public String GetInternalModel() {
		return m_strInternalModel;
	}

	/**
	 * Get Image ID.
	 * 
	 * @return A string of image id.
	 */
	public String GetImageID() {
		return m_strImageID;
	}

	/**
	 * Get Version with CDA.
	 * 
	 * @return Version, CDA version and sub-version, or the "unavailable"
	 *         text when no version is known.
	 */
	public String GetVersion() {
		// Example: version "5678", CDA "X9" and sub-version "01" give "5678.X901"; empty CDA or
		// sub-version parts simply add nothing.
		if (m_strVersion.length() == 0) {
			return m_context.getString(R.string.unavailable);
		} else {
			return m_strVersion + "." + m_strCDAVersion + m_strSubVersion;
		}
	}

	/**
	 * Get Version without CDA.
	 */
	public String GetVersionWithoutCDA() {
		return m_strVersion;
	}

	/**
	 * Get Sub-version.
	 */
	public String GetSubVersion() {
		return m_strSubVersion;
	}

	/**
	 * Get CDA version.
	 */
	public String GetCDAVersion() {
		return m_strCDAVersion;
	}

	/**
	 * Get serial number of device.
	 * 
	 * @return A string of serial number of device.
	 */
	public String GetSerialNumber() {
		return m_strSerialNumber;
	}

	/**
	 * Get deivce id.
	 * 
	 * @return A string of deivce id.
	 */
	public String GetDeviceID() {
		return m_strDeviceID;
	}

	/**
	 * Get MCC of Sim Card.
	 * 
	 * @return A string of MCC.
	 */
	public String GetSimMCC() {
		return m_strMCC;
	}

	/**
	 * Get MNC of Sim Card.
	 * 
	 * @return A string of MNC.
	 */
	public String GetSimMNC() {
		return m_strMNC;
	}

	/**
	 * Get infomation of SKUID.
	 * 
	 * @return Get infomation of SKUID.
	 */
	public String GetSKUID() {
		return m_strSKUID;
	}

	/**
	 * Get infomation of CompanyGroup.
	 * 
	 * @return Get infomation of CompanyGroup.
	 */
	public String GetCompanyGroup() {
		return m_strCompanyGroup;
	}

	/**
	 * Get infomation of User-Agent.
	 * 
	 * @return Get infomation of User-Agent.
	 */
	public String GetUserAgent() {
		// The stored template ends with Net and Lang placeholders, and network type and locale are
		// read fresh on each call. With an active "WIFI" network and an en-US locale the tail
		// becomes " Net:WIFI; Lang:en-US)". With no active network the Net part is cut out before
		// formatting, so the one remaining %s takes the language.
		String strUserAgent = m_strUserAgent;
		String strType = "";
		String strLang = String.format("%s-%s", Locale.getDefault()
				.getLanguage(), Locale.getDefault().getCountry());

		ConnectivityManager cManager = (ConnectivityManager) m_context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nInfo = cManager.getActiveNetworkInfo();
		if (nInfo != null) {
			strType = nInfo.getTypeName();
		}

		if (strType != null && !strType.replace(" ", "").equals("")) {
			strUserAgent = String.format(strUserAgent,
					strType.replace(" ", ""), strLang);
		} else {
			strUserAgent = String.format(strUserAgent.replace(" Net:%s;", ""),
					strLang);
		}

		return strUserAgent;
	}

	/**
	 * Returns the trimmed first line of /system/build_proj, or "" if the file is missing,
	 * unreadable or empty.
	 */
	protected String GetBuildInfo() {
		String strBuildInfo = "";
		try {
			BufferedReader objReader = new BufferedReader(new FileReader(
					"/system/build_proj"), 256);
			try {
				strBuildInfo = objReader.readLine();
			} finally {
				objReader.close();
			}
		} catch (IOException e) {
		}
		if (strBuildInfo == null) {
			strBuildInfo = "";
		}
		return strBuildInfo.trim();
	}

	protected String GetBuildVersion() {
		String strBuildVersion = "";
		try {
			BufferedReader objReader = new BufferedReader(new FileReader(
					"/system/build_id"), 256);
			try {
				strBuildVersion = objReader.readLine();
			} finally {
				objReader.close();
			}
		} catch (IOException e) {
		}
		if (strBuildVersion == null) {
			strBuildVersion = "";
		}
		return strBuildVersion.trim();
	}

	/**
	 * Prefers the second line of build_proj and reads /system/etc/fver only if that line is absent
	 * or empty. From fver it takes the text between the last '-' and the last '.', so
	 * "ABC-1234-07.img" gives "07"; if the '.' comes before the '-', nothing is taken.
	 */
	protected String GetBuildSubVersion() {
		String strSub = "";
		String strMlf = "";

		try {
			BufferedReader objReader = new BufferedReader(new FileReader(
					"/system/build_proj"), 256);
			try {
				objReader.readLine();
				strSub = objReader.readLine();
			} finally {
				objReader.close();
			}
		} catch (IOException e) {
		}

		if (strSub == null || strSub.equals("")) {
			try {
				BufferedReader objReader = new BufferedReader(new FileReader(
						"/system/etc/fver"), 256);
				try {
					strMlf = objReader.readLine();

					int nSub = strMlf == null ? -1 : strMlf.lastIndexOf("-");
					int nMf = strMlf == null ? -1 : strMlf.lastIndexOf(".");
					if (nSub != -1 && nMf > nSub) {
						Log.i(TAG, "[DeviceInfo] Read sub-version from fver");
						strSub = strMlf.substring(nSub + 1, nMf);
					}
				} finally {
					objReader.close();
				}
			} catch (IOException e) {
			}
			if (strSub == null) {
				strSub = "";
			}
			strSub = strSub.trim();
		} else {
			strSub = strSub.trim();
		}

		return strSub;
	}

	/**
	 * Joins every line of /system/build_cust with '|', so lines "A", "B", "C" give "A|B|C"; a
	 * missing or empty file gives "".
	 */
	protected String GetBuildComapnyGroup() {
		StringBuilder nSb = new StringBuilder();
		try {
			BufferedReader objReader = new BufferedReader(new FileReader(
					"/system/build_cust"), 256);
			try {
				String strComapinyGroup = objReader.readLine();
				String strShareGroup = objReader.readLine();
				// An empty file yields no group
				if (strComapinyGroup != null) {
					nSb.append(strComapinyGroup);
				}
				while (strShareGroup != null) {
					nSb.append("|");
					nSb.append(strShareGroup);
					strShareGroup = objReader.readLine();
				}
			} finally {
				objReader.close();
			}
		} catch (IOException e) {
		}

		return nSb.toString().trim();
	}

	/**
	 * Looks up a validity flag among the app resources by name. When it reads "true", the
	 * companion resource holds XML, and the text of its first serial-number element is returned.
	 * The first pair of resource names is tried before the second. If the first lookup throws
	 * NotFoundException, the catch block tries the second pair. Any other failure is printed and
	 * yields "".
	 */
	protected String GetCDASerialNumber() {
		String strCDA = "";
		try {

			Resources objResources = m_context.getResources();
			TypedValue objTypedValue = new TypedValue();
			objResources.getValue("@FIHCDAOneImage@isCDAValid", objTypedValue,
					false);

			if (objTypedValue.coerceToString().equals("true")) {
				objResources.getValue("@FIHCDAOneImage@getCdaInformation",
						objTypedValue, false);
				String strXML = objTypedValue.coerceToString().toString();
				if (strXML != null && !strXML.trim().equals("")) {
					DocumentBuilderFactory objDocumentBuilderFactory = DocumentBuilderFactory
							.newInstance();
					DocumentBuilder objDocumentBuilder = objDocumentBuilderFactory
							.newDocumentBuilder();
					Document objDocument = objDocumentBuilder
							.parse(new InputSource(new StringReader(strXML)));
					NodeList objNodeList = objDocument.getDocumentElement()
							.getElementsByTagName("serial-number");
					if (objNodeList != null) {
						strCDA = objNodeList.item(0).getFirstChild()
								.getNodeValue().trim();
					}
				}
			} else {
				// Reached when the first flag exists but does not read "true".
				objResources.getValue("@FIHCDA@isCDAValid", objTypedValue,
						false);
				if (objTypedValue.coerceToString().equals("true")) {
					objResources.getValue("@FIHCDA@getCdaInformation",
							objTypedValue, false);
					String strXML = objTypedValue.coerceToString().toString();
					if (strXML != null && !strXML.trim().equals("")) {
						DocumentBuilderFactory objDocumentBuilderFactory = DocumentBuilderFactory
								.newInstance();
						DocumentBuilder objDocumentBuilder = objDocumentBuilderFactory
								.newDocumentBuilder();
						Document objDocument = objDocumentBuilder
								.parse(new InputSource(new StringReader(strXML)));
						NodeList objNodeList = objDocument.getDocumentElement()
								.getElementsByTagName("serial-number");
						if (objNodeList != null) {
							strCDA = objNodeList.item(0).getFirstChild()
									.getNodeValue().trim();
						}
					}
				}
			}

		} catch (Resources.NotFoundException e) {
			try {
				Resources objResources = m_context.getResources();
				TypedValue objTypedValue = new TypedValue();
				objResources.getValue("@FIHCDA@isCDAValid", objTypedValue,
						false);
				if (objTypedValue.coerceToString().equals("true")) {
					objResources.getValue("@FIHCDA@getCdaInformation",
							objTypedValue, false);
					String strXML = objTypedValue.coerceToString().toString();
					if (strXML != null && !strXML.trim().equals("")) {
						DocumentBuilderFactory objDocumentBuilderFactory = DocumentBuilderFactory
								.newInstance();
						DocumentBuilder objDocumentBuilder = objDocumentBuilderFactory
								.newDocumentBuilder();
						Document objDocument = objDocumentBuilder
								.parse(new InputSource(new StringReader(strXML)));
						NodeList objNodeList = objDocument.getDocumentElement()
								.getElementsByTagName("serial-number");
						if (objNodeList != null) {
							strCDA = objNodeList.item(0).getFirstChild()
									.getNodeValue().trim();
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (strCDA == null) {
			strCDA = "";
		}
		return strCDA.trim();
	}

	/**
	 * Returns the first line of the CDALog ID file untrimmed, or "" when the file is absent or
	 * empty.
	 */
	protected String GetSKUIDfromCDALog() {
		String strSKUID = "";
		try {
			BufferedReader objReader = new BufferedReader(new FileReader(
					"/hidden/data/CDALog/ID"), 256);
			try {
				strSKUID = objReader.readLine();
				if (strSKUID == null) {
					strSKUID = "";
				}
			} finally {
				objReader.close();
			}
		} catch (IOException e) {
		}
		return strSKUID;
	}

	/**
	 * Expects a first line starting with "MLF" in any case and parses it from just after the first
	 * comma. The model runs up to the first '-', the version up to the next, one field is skipped,
	 * the image ID runs up to the next '-' and the sub-version up to the next '.'. Example:
	 * "MLF,ABC-1234-X-5678-01.bin" gives model "ABC", version "1234", image "5678" and sub-version
	 * "01".
	 */
	protected boolean ReadInfoFromFver() {
		boolean blFverExist = false;
		try {
			BufferedReader objReader = new BufferedReader(new FileReader(
					"/proc/fver"), 256);
			try {
				String strReadline = objReader.readLine();
				if (strReadline != null && strReadline.toUpperCase().startsWith("MLF")) {
					String strInternalModel = "";
					String strVersion = "";
					String strImageID = "";
					String strSubVersion = "";

					// Without a comma indexOf gives -1, so parsing starts at index 0.
					int nStart = strReadline.indexOf(",", 0) + 1;
					int nSplit = strReadline.indexOf("-", nStart);
					if (nSplit != -1) {
						strInternalModel = strReadline.substring(nStart,
								nSplit).trim();
					} else {
						// Early returns leave the fields untouched and still close the reader
						// through the finally block.
						return blFverExist;
					}
					nStart = nSplit + 1;

					nSplit = strReadline.indexOf("-", nStart);
					if (nSplit != -1) {
						strVersion = strReadline.substring(nStart, nSplit);
					} else {
						return blFverExist;
					}
					nStart = nSplit + 1;

					nSplit = strReadline.indexOf("-", nStart);
					if (nSplit != -1) {
						nStart = nSplit + 1;
						nSplit = strReadline.indexOf("-", nStart);
						if (nSplit != -1) {
							strImageID = strReadline.substring(nStart, nSplit);
						} else {
							return blFverExist;
						}
						nStart = nSplit + 1;

						nSplit = strReadline.indexOf(".", nStart);
						if (nSplit != -1) {
							strSubVersion = strReadline.substring(nStart,
									nSplit);
						} else {
							return blFverExist;
						}
					} else {
						return blFverExist;
					}

					Log.i(TAG, "[DeviceInfo] Read from /proc/fver");

					// Fields are assigned only here, after every delimiter has been found, so a
					// partly matching line changes nothing.
					m_strInternalModel = strInternalModel;
					m_strVersion = strVersion;
					m_strImageID = strImageID;
					m_strSubVersion = strSubVersion;

					blFverExist = true;
				} else {
					Log.i(TAG, "[DeviceInfo] Wrong strMlf format: "
							+ strReadline);
				}
			} finally {
				objReader.close();
			}
		} catch (IOException e) {
		}
		return blFverExist;
	}

	/**
	 * Builds "<country>,C|<operator>,O" from two fixed four-character slices of the first line
	 * when it starts with "PIDINFO1". A different prefix, a missing file, a short line or any
	 * other exception returns null.
	 */
	protected String ReadInfoFromSutinfo() {
		String strCountryCode = "";
		String strOperatorCode = "";
		try {
			BufferedReader objReader = new BufferedReader(new FileReader(
					"/proc/sutinfo"), 256);
			try {
				String strReadline = objReader.readLine();
				if (strReadline.toUpperCase().startsWith("PIDINFO1")) {

					strCountryCode = strReadline.substring(22, 26);
					strOperatorCode = strReadline.substring(34, 38);

				} else {
					Log.i(TAG, "[DeviceInfo] Wrong Sutinfo format: "
							+ strReadline);
					return null;
				}
			} finally {
				objReader.close();
			}
		} catch (Exception e) {
			return null;
		}
		return strCountryCode + ",C|" + strOperatorCode + ",O";
	}

	protected String GetUserAgent(Context context) {

		// Falls back to the serial number when the telephony device ID is null or empty.
		String strId = m_strDeviceID;
		if (strId == null || strId.equals("")) {
			strId = m_strSerialNumber;
		}

		StringBuffer sbUserAgent = new StringBuffer();
		sbUserAgent.append("ServiceCenter/1.0");
		// Produces "ServiceCenter/1.0 (SW:model_image_version.sub;", followed by the optional SKU,
		// Cust, DeviceID, MCC and MNC parts, each added only when non-empty.
		sbUserAgent.append(String.format(" (SW:%s_%s_%s.%s;",
				m_strInternalModel, m_strImageID, m_strVersion, m_strSubVersion));

		if (m_strSKUID != null && !m_strSKUID.equals("")) {
			sbUserAgent.append(String.format(" SKU:%s;", m_strSKUID));
		}
		// Commas become underscores and spaces are removed, so "1234,C|5678,O" becomes
		// "1234_C|5678_O".
		if (m_strCompanyGroup != null && !m_strCompanyGroup.trim().equals("")) {
			sbUserAgent
					.append(String.format(" Cust:%s;", m_strCompanyGroup
							.replace(',', '_').replace(" ", "")));
		}
		if (strId != null && !strId.trim().equals("")) {
			sbUserAgent.append(String
					.format(" DeviceID:%s;", strId.replace(" ", "")));
		}
		if (m_strMCC != null && !m_strMCC.equals("")) {
			sbUserAgent.append(String.format(" MCC:%s;", m_strMCC));
		}
		if (m_strMNC != null && !m_strMNC.equals("")) {
			sbUserAgent.append(String.format(" MNC:%s;", m_strMNC));
		}

		// Placeholders filled in by GetUserAgent()
		sbUserAgent.append(" Net:%s;");
		// The Net part must keep the exact text " Net:%s;", because GetUserAgent() removes it by
		// matching that string when no network is active.
		sbUserAgent.append(" Lang:%s)");

		String strApkName = context.getPackageName().replace(" ", "");

		// "Unknown" is kept if the package lookup or reading its versionName throws.
		String strVersionName = "Unknown";
		try {
			PackageInfo objPackage = context.getPackageManager()
					.getPackageInfo(strApkName, 0);
			strVersionName = objPackage.versionName.replace(" ", "");
		} catch (Exception e) {
		}

		// Adds the app's package name and version after the closing parenthesis, then the fixed
		// kSOAP token.
		sbUserAgent.append(String.format(" %s/%s", strApkName, strVersionName));

		sbUserAgent.append(" kSOAP/2.0");

		return sbUserAgent.toString();
	}
}
