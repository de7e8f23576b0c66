/*
 * Converts ksoap2 SOAP response objects into plain Java arrays of strings, longs, key/value
 * entries or rows of key/value entries. Each method treats its input as a SoapObject whose child
 * properties are the array elements. It sizes the result from getPropertyCount and fills it in
 * order. A null input gives a zero-length array. Any exception while filling prints its stack
 * trace and returns a zero-length array, so a caller cannot tell an empty response from a
 * malformed one.
 */
package com.melrolia.C2DMProxy.Services;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class ParseValue
{
    /**
     * Each child property is itself a SoapObject whose own properties named "Key" and "Value"
     * become the entry's key and value; properties with other names are skipped. The casts to T1
     * and T2 are unchecked, so the stored objects are whatever getProperty returned, and a wrong
     * type shows up only where the caller uses them.
     */
    public static <T1, T2> DictionaryEntry<T1, T2>[] ParseDictionaryEntryArray(Object objValue)
    {
        SoapObject            objSoap;
        DictionaryEntry<T1, T2>    objResult[];
        int                     iCount;
        
        // If the input is empty
        objSoap = (SoapObject)objValue;
        // Stays 0 for a null input, so the array is empty and the loop body never runs.
        iCount = 0;
        
        // Parse the response
        if (objSoap != null)
            iCount = objSoap.getPropertyCount();
        
        objResult = new DictionaryEntry[iCount];
        try
        {
            for (int i=0; i<iCount; i++)
            {
                SoapObject objCurrent = (SoapObject)objSoap.getProperty(i);
                objResult[i] = new DictionaryEntry<T1, T2>();
                for (int j=0; j<objCurrent.getPropertyCount(); j++)
                {
                    PropertyInfo objInfo = new PropertyInfo();
                    objCurrent.getPropertyInfo(j, objInfo);
                    // The name match is exact and case-sensitive: a property named "key" would be
                    // ignored.
                    if (objInfo.name.compareTo("Key") == 0){
                        @SuppressWarnings("unchecked")
						T1 objEntryKey = (T1) objCurrent.getProperty(j);
                        objResult[i].SetKey(objEntryKey);
                    }
                    else if (objInfo.name.compareTo("Value") == 0){
                        @SuppressWarnings("unchecked")
						T2 objEntryValue = (T2) objCurrent.getProperty(j);
                        objResult[i].SetValue(objEntryValue);
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            // Entries already filled are discarded; e.g. if the third of five items is not a
            // SoapObject, the caller gets length 0, not two entries.
            objResult = new DictionaryEntry[0];
        }
        
        // Return the result
        return objResult;
    }
    
    public static String[] ParseStringArray(Object objValue)
    {
        SoapObject  objSoap;
        String[]    objResult;
        int         iCount;
        
        // If the input is empty
        objSoap = (SoapObject)objValue;
        iCount = 0;
        
        // Parse the response
        if (objSoap != null)
            iCount = objSoap.getPropertyCount();
        
        objResult = new String[iCount];
        try
        {
            for (int i=0; i<iCount; i++)
                objResult[i] = ((SoapPrimitive)objSoap.getProperty(i)).toString();
        }
        catch(Exception e)
        {
            e.printStackTrace();
            objResult = new String[0];
        }
        
        // Return the result
        return objResult;
    }
    
    public static Long[] ParseLongArray(Object objValue)
    {
        SoapObject  objSoap;
        Long[]      objResult;
        int         iCount;
        
        // If the input is empty
        objSoap = (SoapObject)objValue;
        iCount = 0;
        
        // Parse the response
        if (objSoap != null)
            iCount = objSoap.getPropertyCount();
        
        objResult = new Long[iCount];
        try
        {
            // Each element's text goes through Long.parseLong, so "42" becomes 42, while "4.2" or
            // an out-of-range value throws and empties the whole result.
            for (int i=0; i<iCount; i++)
                objResult[i] = Long.parseLong(((SoapPrimitive)objSoap.getProperty(i)).toString());
        }
        catch(Exception e)
        {
            e.printStackTrace();
            objResult = new Long[0];
        }
        
        // Return the result
        return objResult;
    }
    
    public static <T1, T2> DictionaryEntry<T1, T2>[][] ParseDictionaryEntryArrayArray(Object objValue)
    {
        SoapObject              objSoap;
        DictionaryEntry<T1, T2>[][]  objResult;
        int                     iCount;        
        
        // If the input is empty
        objSoap = (SoapObject)objValue;
        iCount = 0;
        
        // Parse the response
        if (objSoap != null)
            iCount = objSoap.getPropertyCount();
        
        // Only the outer dimension is sized here; each row gets its own length below, so rows can
        // differ, e.g. items holding 2 and 0 entries give rows of length 2 and 0.
        objResult = new DictionaryEntry[iCount][];
        try
        {
            for (int i=0; i<iCount; i++)
            {
                SoapObject objCurrent = (SoapObject)objSoap.getProperty(i);
                int iFieldCount = objCurrent.getPropertyCount();
                objResult[i] = new DictionaryEntry[iFieldCount];
                for (int j=0; j<iFieldCount; j++)
                {
                    // Three levels: outer items, then one SoapObject per entry, then its Key and
                    // Value properties, matched the same way as in ParseDictionaryEntryArray.
                    SoapObject objField = (SoapObject)objCurrent.getProperty(j);
                    objResult[i][j] = new DictionaryEntry<T1, T2>();
                    for (int k=0; k<objField.getPropertyCount(); k++)
                    {
                        PropertyInfo objInfo = new PropertyInfo();
                        objField.getPropertyInfo(k, objInfo);
                        if (objInfo.name.compareTo("Key") == 0){
                            @SuppressWarnings("unchecked")
							T1 objEntryKey = (T1) objField.getProperty(k);
                            objResult[i][j].SetKey(objEntryKey);
                        }
                        else if (objInfo.name.compareTo("Value") == 0){
                            @SuppressWarnings("unchecked")
							T2 objEntryValue = (T2) objField.getProperty(k);
                            objResult[i][j].SetValue(objEntryValue);
                        }
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            objResult = new DictionaryEntry[0][];
        }
        
        // Return the result
        return objResult;
    }

}
