/*
 * A mutable key/value pair whose toString shows only the value, or an empty string when the value
 * is null.
 */
package com.melrolia.C2DMProxy.Services;

public class DictionaryEntry<T1, T2>
{
	private T1 m_objKey;
	private T2 m_objValue;
	
	public void SetKey(T1 objKey) {
		m_objKey = objKey;
	}
	
	public T1 GetKey() {
		return m_objKey;
	}
	
	public void SetValue(T2 objValue) {
		m_objValue = objValue;
	}
	
	public T2 GetValue() {
		return m_objValue;
	}
	
	public String toString() {
		return m_objValue != null ? m_objValue.toString() : "";
	}
}
