/*
 * Reads C2DM client settings from device configuration, trying sources in a fixed order. First
 * comes a system property read by reflection, then an XML string held in CDA resources, then a
 * profile XML chosen by brand, carrier and locale. Each public getter walks that order and keeps
 * the caller's default when no source gives a value. The profile source is loaded lazily by
 * getCDAOneImageConfigration into the static sProfileMap and flags shared by all getters.
 * mIsOneImageRead is set once that load completes, so later getters reuse it.
 */
package com.melrolia.C2DMProxy;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import com.melrolia.C2DMProxy_Infocus.R;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class CDAHandler {
	private static final String TAG = "C2DMProxy";

	// FIH CDA files
	protected static NodeList GetNodeList(Context context, String strTagName) {
		// Returns null when the CDA resource is not marked valid, when the settings string is
		// blank, when parsing fails or when there is no root. Otherwise it returns every element
		// with the tag name under the root, and callers check the length and use item(0).
		NodeList objResult = null;
		TypedValue r_value = new TypedValue();
		try {
			Resources r = context.getResources();
			// Looks the resource up by name with references left unresolved; a missing resource
			// throws and ends in the catch, so null is returned.
			r.getValue("@FIHCDA@isCDAValid", r_value, false);
			if (r_value.coerceToString().equals("true") ) {
				
				r = context.getResources();
				r.getValue("@FIHCDA@getC2DMSettings",r_value,false);
				
				String strXml = r_value.coerceToString().toString();
				if(strXml == null || strXml.trim().equals("")) {
					return objResult;
				}
				
				// The whole settings document is held as one string value and parsed in memory
				// with a DOM builder.
				DocumentBuilderFactory objFactory = DocumentBuilderFactory
						.newInstance();
				DocumentBuilder objBuilder = objFactory.newDocumentBuilder();
				Document objDoc = objBuilder.parse(new InputSource(
						new StringReader(strXml)));

				Element objRoot = objDoc.getDocumentElement();
				if (objRoot != null) {
					objResult = objRoot.getElementsByTagName(strTagName);
				}
			}

		} catch (Exception e) {

			// Failures are only printed; objResult is still null at every point that can throw, so
			// the caller gets null.
			e.printStackTrace();
		}
		return objResult;
	}

	// Get FIH Confing items
	protected static boolean GetFIHConfig(String strItemName, boolean blDefault) {
		// Calls getBooleanCust(String) on com.fih.FihConfig by reflection, so this class loads
		// even where that class is absent. Any exception, including unboxing a null result, leaves
		// blDefault as the answer.
		boolean blResult = blDefault;

		try {
			Class<?> classType = null;
			classType = Class.forName("com.fih.FihConfig");
			Method md = classType.getMethod("getBooleanCust",
					new Class[] { String.class });
			blResult = (Boolean) md.invoke(null, strItemName);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return blResult;
	}
	
	/**
	 * Private constructor: the class is used only through its static members.
	 */
	private CDAHandler() {
		
	}
	
    public static String GetServerURL(Context context, String strDefault) {
        String strResult = strDefault;
        // An empty string from GetSystemProperty means the property is unset or could not be read,
        // so the CDA sources are tried next.
        String strServerURL = GetSystemProperty("ro.c2dm.server.url");
        if(strServerURL != ""){
            strResult = strServerURL.trim();
            if(!strResult.toLowerCase().matches("https?://.*")) {
                strResult = "http://" + strResult;
            }
            if(!strResult.endsWith("/")) {
                strResult += "/";
            }
            Log.i(TAG, "[CDAHandler] Get c2dm-server from System Property: " + strResult);
        } else {
            // Uses the text of the first c2dm-server element; an element with no child node leaves
            // the default untouched.
            NodeList objNode = GetNodeList(context, "c2dm-server");
            if ((objNode != null) && (objNode.getLength() > 0)
                    && (objNode.item(0).getFirstChild() != null)) {
                strResult = objNode.item(0).getFirstChild().getNodeValue().trim();
                if(!strResult.toLowerCase().matches("https?://.*")){
                    strResult = "http://" + strResult;
                }
                if(!strResult.endsWith("/")){
                    strResult += "/";
                }
                Log.i(TAG, "[CDAHandler] Get c2dm-server from CDA: " + strResult);
            }
            else {
                // The profile map is loaded only on the first fallback; after a completed load,
                // later getters read sProfileMap directly.
                if(!mIsOneImageRead) {
                    getCDAOneImageConfigration(context);
                }
                // A missing or empty profile entry keeps strDefault.
                if(mIsOneImage && sProfileMap != null && !TextUtils.isEmpty(sProfileMap.get("c2dm-server"))) {
                    strResult = sProfileMap.get("c2dm-server");
                    if(!strResult.toLowerCase().matches("https?://.*")){
                        strResult = "http://" + strResult;
                    }
                    if(!strResult.endsWith("/")){
                        strResult += "/";
                    }
                    Log.i(TAG, "[CDAHandler] Get c2dm-server from OneImage CDA: " + strResult);
                }
            }
        }

        return strResult;
    }
	
	/**
	 * Boolean.parseBoolean gives true only for "true" in any case. Any other text therefore yields
	 * false, and so does a key absent from a loaded profile map (null), rather than blDefault.
	 */
	public static boolean GetUseC2DM(Context context, boolean blDefault){
		boolean blResult = blDefault;
		String strUseC2DM = GetSystemProperty("ro.c2dm.use.gsf");
        if(strUseC2DM != ""){
            blResult = Boolean.parseBoolean(strUseC2DM.trim());
            Log.i(TAG, "[CDAHandler] Get c2dm-use-gsf from System Property: " + blResult);
        } else {
            NodeList objNode = GetNodeList(context, "c2dm-use-gsf");
            if ((objNode != null) && (objNode.getLength() > 0)
                    && (objNode.item(0).getFirstChild() != null)) {
                String strResult = objNode.item(0).getFirstChild()
                        .getNodeValue().trim();
                blResult = Boolean.parseBoolean(strResult);
                Log.i(TAG, "[CDAHandler] Get c2dm-use-gsf from CDA: " + blResult);
            }
            else {
                if(!mIsOneImageRead) {
                    getCDAOneImageConfigration(context);
                }
                // Unlike GetServerURL there is no emptiness check here, so an empty profile entry
                // also yields false.
                if(mIsOneImage && sProfileMap != null) {
                    String strResult = sProfileMap.get("c2dm-use-gsf");
                    blResult = Boolean.parseBoolean(strResult);
                    Log.i(TAG, "[CDAHandler] Get c2dm-use-gsf from OneImage CDA: " + blResult);
                }
            }
        }
        return blResult;
    }
        
    /**
     * Follows the same source order and parsing as GetUseC2DM. When the profile map is loaded but
     * lacks the key, the result is false, not blDefault.
     */
    public static boolean GetUseDebugAccount(Context context, boolean blDefault){
        boolean blResult = blDefault;
        String strUseDebugAccount = GetSystemProperty("ro.c2dm.use.debug.account");
        if(strUseDebugAccount != ""){
            blResult = Boolean.parseBoolean(strUseDebugAccount.trim());
            Log.i(TAG, "[CDAHandler] Get c2dm-use-debug-account from System Property: " + blResult);
        } else {
            NodeList objNode = GetNodeList(context, "c2dm-use-debug-account");
            if ((objNode != null) && (objNode.getLength() > 0)
                    && (objNode.item(0).getFirstChild() != null)) {
                String strResult = objNode.item(0).getFirstChild()
                        .getNodeValue().trim();
                blResult = Boolean.parseBoolean(strResult);
                Log.i(TAG, "[CDAHandler] Get c2dm-use-debug-account from CDA: " + blResult);
            } else {
                if(!mIsOneImageRead) {
                    getCDAOneImageConfigration(context);
                }
                if(mIsOneImage && sProfileMap != null) {
                    String strResult = sProfileMap.get("c2dm-use-debug-account");
                    blResult = Boolean.parseBoolean(strResult);
                    Log.i(TAG, "[CDAHandler] Get c2dm-use-debug-account from OneImage CDA: "  + blResult);
                }
            }
        }
        return blResult;
    }
    
    /**
     * Values are parsed as decimal ints. Text that is not a number throws NumberFormatException,
     * which is not caught here and reaches the caller. An empty or missing profile entry keeps
     * iDefault, as the TextUtils.isEmpty check skips it.
     */
    public static int GetKeepAliveInterval(Context context, int iDefault){
    	int iResult = iDefault;
        String strKeepAliveInterval = GetSystemProperty("ro.c2dm.keep.alive.interval");
        if(strKeepAliveInterval != ""){
            iResult = Integer.parseInt(strKeepAliveInterval.trim());
            Log.i(TAG, "[CDAHandler] Get c2dm-keep-alive-interval from System Property: " + iResult);
        } else {
        	// Get the keep alive time interval
            NodeList objNode = GetNodeList(
            		context, "c2dm-keep-alive-interval");
            if ((objNode != null)
                    && (objNode.getLength() > 0)
                    && (objNode.item(0).getFirstChild() != null)) {
                String strResult = objNode.item(0).getFirstChild()
                        .getNodeValue().trim();
                iResult = Integer.parseInt(strResult);
                Log.i(TAG, "[CDAHandler] Get c2dm-keep-alive-interval from CDA: " + iResult);

            } else {
                if(!mIsOneImageRead) {
                    getCDAOneImageConfigration(context);                
                }
                if(mIsOneImage && sProfileMap != null && !TextUtils.isEmpty(sProfileMap.get("c2dm-keep-alive-interval"))) {
                    String strResult = sProfileMap.get("c2dm-keep-alive-interval");                    
                    iResult = Integer.parseInt(strResult);
                    Log.i(TAG, "[CDAHandler] Get c2dm-keep-alive-interval from OneImage CDA: " + iResult);
                }
            }
        }
		return iResult;
    }
    
    /**
     * Returns whether the 3G module is enabled, the inverse of the stored disable flag. A property
     * value of "TRUE " is trimmed and lowercased and gives false. The log lines print the disable
     * flag itself, not the returned value.
     */
    public static boolean Get3GModule(boolean blDefault){
    	boolean blResult = true;
        String str3GModule = GetSystemProperty("ro.c2dm.disable.3g").trim().toLowerCase();
		if (str3GModule != ""){
			blResult = !Boolean.parseBoolean(str3GModule);
			Log.i(TAG, "[CDAHandler] Get NETWORK_DISABLE_3G_MODULE from System Property: " + !blResult);
		}
		else {
			// blDefault is negated going in and coming out, so when the FihConfig lookup fails the
			// method returns blDefault unchanged.
			blResult = !GetFIHConfig("NETWORK_DISABLE_3G_MODULE",!blDefault);
			Log.i(TAG, "[CDAHandler] Get NETWORK_DISABLE_3G_MODULE from CDA: " + !blResult);			
		}
		return blResult;
    }
    
    /**
     * Follows the same source order as the other boolean getters; a loaded profile map without the
     * key yields false.
     */
    public static boolean GetNoNeedAccount(Context context, boolean blDefault){
        boolean blResult = blDefault;
        String strNoNeedAccount = GetSystemProperty("ro.c2dm.no.need.account");
        if(strNoNeedAccount != ""){
            blResult = Boolean.parseBoolean(strNoNeedAccount.trim());
            Log.i(TAG, "[CDAHandler] Get c2dm-no-need-account from System Property: " + blResult);
        } else {
            NodeList objNode = GetNodeList(context, "c2dm-no-need-account");
            if ((objNode != null) && (objNode.getLength() > 0)
                    && (objNode.item(0).getFirstChild() != null)) {
                String strResult = objNode.item(0).getFirstChild()
                        .getNodeValue().trim();
                blResult = Boolean.parseBoolean(strResult);
                Log.i(TAG, "[CDAHandler] Get c2dm-no-need-account from CDA: " + blResult);
            } else {
                if(!mIsOneImageRead) {
                    getCDAOneImageConfigration(context);
                }
                if(mIsOneImage && sProfileMap != null) {
                    String strResult = sProfileMap.get("c2dm-no-need-account");                    
                    blResult = Boolean.parseBoolean(strResult);
                    Log.i(TAG, "[CDAHandler] Get c2dm-no-need-account from OneImage CDA: " + blResult);
                }
            }
        }
        return blResult;
    }
    
    /**
     * Calls android.os.SystemProperties.get(key, def) by reflection with "" as the default. An
     * unset key and a reflection failure therefore both give the empty string, which every getter
     * here treats as "not set".
     */
    public static String GetSystemProperty(String strKey) {
        String strResult = "";
        try {
            Class<?> classType = null;
            classType = Class.forName("android.os.SystemProperties");
            Method md = classType.getMethod("get",new Class[] {String.class,String.class});
            strResult = (String)md.invoke(null,strKey,"");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return strResult;     
    }
    
    /**
     * Maps element name to text from the selected profile XML; it is null until parserProfile runs
     * and is replaced on each run.
     */
    private static HashMap<String, String> sProfileMap = null;
    /**
     * True only when the OneImage validity resource reads "true".
     */
    private static boolean mIsOneImage = false;
    /**
     * Set at the end of getCDAOneImageConfigration; getters check it so the profile is read once
     * per process.
     */
    private static boolean mIsOneImageRead  = false;
    public static void getCDAOneImageConfigration(Context context) {     
        TypedValue r_value = new TypedValue();        
        Resources r = context.getResources();
        
        // A missing validity resource only clears the flag; the string checks below then decide
        // mIsOneImage from whatever r_value holds.
        try {
            r.getValue("@FIHCDAOneImage@isCDAValid", r_value, false);
        } catch (Exception e) {
            mIsOneImage = false;  // for resource not existed
        }
        
        if (r_value.equals(null)) {
            mIsOneImage = false;
        } else if (r_value.coerceToString()== null) {         
            mIsOneImage = false;
        } else if (r_value.coerceToString().equals("true")) {
            mIsOneImage = true;
        } else {
            mIsOneImage = false;
        }
     
        // Reads brand, carrier and locale from the profile-info string and picks the best-matching
        // file name from R.xml.profile. It then resolves "<this package>:xml/<name>" to a resource
        // id and parses that file into sProfileMap.
        if (true == mIsOneImage) {
         
                r.getValue("@FIHCDAOneImage@getProfileInfo", r_value, false);
                CdaProfileInfo cdaProfInfo = parserCDAProfileInfoWithPullParser(r_value.coerceToString().toString());
                String fileName = getCDAProfileName(context, cdaProfInfo);               
                String resString = context.getPackageName() + ":xml/" + fileName;

                int resXml = r.getIdentifier(resString, null, null);
                Log.i(TAG, "parserCDAProfileInfoWithPullParser() resString = " + resString + " resXml = " + resXml); 
                        
                // getIdentifier returns 0 when no such xml resource exists; nothing is parsed
                // then, and sProfileMap keeps its earlier value.
                if (resXml != 0) {
                    parserProfile(context, resXml);
                }
            }        
            mIsOneImageRead = true;    
        }
    
    /**
     * Flattens the profile XML into sProfileMap, keyed by element name. Text is stored at the end
     * tag under the last opened element's name. An element closed with no text since its start tag
     * is stored with an empty string. Example: <c2dm-server>host</c2dm-server> gives c2dm-server →
     * host, and <c2dm-use-gsf/> gives c2dm-use-gsf → "".
     */
    private static void parserProfile(Context c, int resXml) {

        String xmlTag = "";
        String xmlText = "";

        // Each run starts from a fresh map so no earlier profile entries linger; a parse failure
        // returns, keeping the entries read so far.
        sProfileMap = null;
        sProfileMap = new HashMap<String, String>();

        XmlResourceParser xrp = c.getResources().getXml(resXml);  
        
        try {
        	int eventType = xrp.getEventType();
            boolean blHaveValue = false;
        	while (eventType != XmlResourceParser.END_DOCUMENT) {                  
                if(eventType == XmlResourceParser.START_TAG) {                         
                    xmlTag = xrp.getName();
                    blHaveValue = false;
                }
                else if(eventType == XmlResourceParser.END_TAG) {                    
                    if(!blHaveValue){                        
                        xmlTag = xrp.getName();                   
                        xmlText = "";
                        sProfileMap.put(xmlTag, xmlText);   
                        // Advances here because continue skips the shared next() at the bottom of
                        // the loop.
                        eventType = xrp.next();
                        continue;                    
                    }
                    else if(!TextUtils.isEmpty(xmlTag)) {                        
                        sProfileMap.put(xmlTag, xmlText);                   
                    }
                }
                else if (eventType == XmlPullParser.TEXT){
                    xmlText = xrp.getText();
                    blHaveValue = true;
                }               
               eventType = xrp.next();               
            }
        } catch (IOException e) { 
            return;
        } catch (Exception e){
            return;
        } finally {
            // Closes the parser on every exit, including the early returns from the catches.
            if(xrp != null){
                xrp.close();
            }
        }
    }

    /**
     * Brand, carrier and locale taken from the profile-info string; a field stays null when its
     * tag never appears.
     */
    static class CdaProfileInfo {
        String strBrand;
        String strCarrier;
        String strLocale;
    }

    /**
     * Walks the string with a namespace-aware pull parser. At each Brand, Carrier or Locale end
     * tag (case-insensitive) it stores the most recent text seen. Returns an object with all-null
     * fields when the string is null, and null when parsing throws.
     */
    private static CdaProfileInfo parserCDAProfileInfoWithPullParser(String xmlstr){
        final String TAG_BRAND_NAME = "Brand";
        final String TAG_CARRIER_NAME = "Carrier";
        final String TAG_LOCALE_NAME = "Locale";         
            
        String xmlText = "" ;        
        CdaProfileInfo profileInfo = new CdaProfileInfo();
          
         
        try {
            if(null != xmlstr && "" != xmlstr ){
                XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(true);
                XmlPullParser xpp = factory.newPullParser();
                xpp.setInput(new StringReader(xmlstr));
    
                int eventType = xpp.getEventType();  
            
                while(eventType != XmlResourceParser.END_DOCUMENT){ 
                    switch(eventType){
                    case XmlResourceParser.START_TAG:   
                        break;  
                    case XmlResourceParser.TEXT:                        
                        xmlText = xpp.getText();
                        break;                        
                    case XmlResourceParser.END_TAG:
                           
                        String xmlTag =  xpp.getName();
                        if( TAG_BRAND_NAME.compareToIgnoreCase(xmlTag) == 0 ){
                            profileInfo.strBrand = xmlText;                         
                        }else if( TAG_CARRIER_NAME.compareToIgnoreCase(xmlTag) == 0 ){
                            profileInfo.strCarrier = xmlText;                            
                        }else if( TAG_LOCALE_NAME.compareToIgnoreCase(xmlTag) == 0 ){
                            profileInfo.strLocale = xmlText;                            
                        }          
                        break;
                    }
                  eventType = xpp.next();
                 }//End while
            }
         }catch(XmlPullParserException exp){
          profileInfo = null;  
         
         }catch(IOException exp){
          profileInfo = null;
         }catch(Exception exp){
          profileInfo = null;
         }
      
         return profileInfo;
    }
    
    private static String getCDAProfileName(Context c , CdaProfileInfo profInfo){
     
        String xmlTag = "";
        String xmlText = "";
        
        String strFileName = "";        
        
        final String BRAND_TAG = "Brand";
        final String CARRIER_TAG = "Carrier";
        final String LOCALE_TAG = "Locale";
        final String PROFILE_TAG ="Profile-Info";
        
        final String GENERIC_WORLD = "FIH Generic";
        
        String attrBrandVal = "";
        String attrCarrierVal = "";
        String attrLocalVal = "";
        
        
        float fWeight = 0;
        // R.xml.profile lists candidate profiles. Each Profile-Info element carries Brand, Carrier
        // and Locale attributes, and its text is the profile file name used to find the xml
        // resource.
        XmlResourceParser xrp = c.getResources().getXml(R.xml.profile);
     
        try {
            int eventType = xrp.getEventType();
            while (eventType != XmlResourceParser.END_DOCUMENT) {
            
             
                if(eventType == XmlResourceParser.START_TAG) {           
                    xmlTag = xrp.getName();                    
                    if( PROFILE_TAG.compareToIgnoreCase(xmlTag) == 0 ){
                        
                        if( xrp.getAttributeCount() >= 3 ){                            
                            attrBrandVal = xrp.getAttributeValue(null, BRAND_TAG);
                            attrCarrierVal = xrp.getAttributeValue(null, CARRIER_TAG);
                            attrLocalVal = xrp.getAttributeValue(null, LOCALE_TAG);
                        
                        }                                               
                    }
                } else if(eventType == XmlPullParser.END_TAG ){
                    
                    // xmlTag holds the name of the last start tag, so this test matches at the end
                    // tag that closes a Profile-Info element.
                    if( PROFILE_TAG.compareToIgnoreCase(xmlTag) == 0 ){
                    
                        // An exact case-insensitive match on all three fields wins outright; the
                        // break leaves the while loop, so later profiles are not considered.
                        if( profInfo.strBrand.compareToIgnoreCase(attrBrandVal) == 0  &&
                            profInfo.strCarrier.compareToIgnoreCase(attrCarrierVal) == 0  &&
                            profInfo.strLocale.compareToIgnoreCase(attrLocalVal) == 0 ){
                            
                         strFileName = xmlText;
                          
                         break;                           
                        }else{
                            
                            // Weights put brand above all else: a brand match scores 100 and a
                            // GENERIC_WORLD brand scores 50, both above the 11 that carrier plus
                            // locale can reach. Example: brand match with a generic carrier scores
                            // 100.5, which beats a generic brand with exact carrier and locale, 50
                            // + 1 + 10 = 61.
                            int iBrandWeight = 100;   
                            int iCarrierWeight = 1;
                            int iLocaleWeight = 10;

                            float fTotalWeight = 0.0f;
                            
                            if (profInfo.strBrand.compareToIgnoreCase(attrBrandVal) == 0) 
                                fTotalWeight += iBrandWeight;
                            else if (attrBrandVal.equals(GENERIC_WORLD)) 
                                fTotalWeight += 50.00f;
                            
                            if (profInfo.strCarrier.compareToIgnoreCase(attrCarrierVal) == 0) 
                                fTotalWeight += iCarrierWeight; 
                            else if (attrCarrierVal.equals(GENERIC_WORLD)) 
                                fTotalWeight += (iCarrierWeight/2.0f); 
                            
                            if (profInfo.strLocale.compareToIgnoreCase(attrLocalVal) == 0) 
                                fTotalWeight += iLocaleWeight; 
                            else if (attrLocalVal.equals(GENERIC_WORLD)) 
                                fTotalWeight += 5;
                            
                             // The test is strictly greater, so ties keep the earlier profile and
                             // a score of 0 is never chosen. With no match at all the result stays
                             // the empty string.
                             if (fTotalWeight > fWeight) {
                                fWeight = fTotalWeight;                                
                                 strFileName = xmlText;
                            }  
                        
                        }//End else  
                    }//End if    TAG_NAME    
                    
                } else if(eventType == XmlPullParser.TEXT){
                
                    xmlText = xrp.getText();
                }
             
                eventType = xrp.next();
            
            }//End while
        } catch (IOException e) {            
            // Any exception while walking, including comparing against a null profInfo or a null
            // field in it, makes the result null.
            strFileName = null;            
        } catch (Exception e) {             
            strFileName = null;            
        } finally {
           
            if(xrp != null){             
                xrp.close();
            }   
        }      
     
        return strFileName;
    }
}
