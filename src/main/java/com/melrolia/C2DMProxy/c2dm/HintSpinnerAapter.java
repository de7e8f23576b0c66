/*
 * Spinner adapter that keeps position 0 for a placeholder item. The placeholder is hidden in the
 * drop-down and shows the Spinner's prompt as hint text in the closed spinner. BindToTarget
 * attaches the adapter, inserts the placeholder and reads the prompt. IsSelected is true once a
 * real item is chosen. A flag set by SetInit is cleared by any touch on the Spinner, and IsInit
 * reports it.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class HintSpinnerAapter extends ArrayAdapter<Object> {
	private boolean m_blInit = false;
	private String m_strHint = "";
	
	public HintSpinnerAapter(Context context, int textViewResourceId, Object[] objects) {
		// Copied into an ArrayList because the list from Arrays.asList has a fixed size, and the
		// insert in BindToTarget would throw UnsupportedOperationException.
		super(context, textViewResourceId, new ArrayList(Arrays.asList(objects)));
	}
	
	public void BindToTarget(Spinner objTarget, Object objEmptyItem) {
		objTarget.setAdapter(this);
		objTarget.setOnTouchListener(new View.OnTouchListener() {
			 @Override
			 public boolean onTouch(View v, MotionEvent event) {
				 m_blInit = false;
				 return false;
			 }
		});
		
		// Shifts every real item up one place, so the item at index 0 of the original array now
		// sits at position 1.
		insert(objEmptyItem, 0);
		// The Spinner needs a prompt set before this call.
		m_strHint = objTarget.getPrompt().toString();
	}
	
	public void SetInit(boolean blInit) {
		m_blInit = blInit;
	}
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		View objResult = null;
		
		if (position == 0) {
			TextView objHint = new TextView(getContext());
			// Zero height and GONE keep the placeholder row from taking any room in the open list.
			objHint.setHeight(0);
			objHint.setVisibility(View.GONE);
			objResult = objHint;

		} else {
			 // Passing null instead of convertView keeps the hidden placeholder view from being
			 // reused for a real row.
			 objResult = super.getDropDownView(position, null, parent);
		}
		
		return objResult;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View objView = super.getView(position, convertView, parent);
		
		if (position == 0) {         
			// Assumes the item layout holds a TextView with android.R.id.text1.
			TextView view = (TextView) objView.findViewById(android.R.id.text1);
			objView = view;
			view.setText("");
			view.setHint(m_strHint);
		}
		
		return objView;
	}
	
	public boolean IsSelected(Spinner objTarget) {
		return objTarget.getSelectedItemPosition() != 0;
	}
	
	public boolean IsInit() {
		return m_blInit;
	}
}
