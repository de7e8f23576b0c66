/*
 * Lays visible children out in rows that wrap at the available width. onMeasure and onLayout walk
 * the children with the same wrapping rule, so the size reported to the parent matches where
 * children are placed. onLayout reads the measured sizes that onMeasure left on each child, so it
 * relies on Android measuring before layout. GONE children take no space in either pass.
 */
package com.melrolia.C2DMProxy.c2dm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out from left to right and starts a new line when the next child does not
 * fit in the remaining width. Each line is as high as its highest child.
 */
public class BreakLineViewGroup extends ViewGroup
{
	public BreakLineViewGroup(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// An unspecified width never breaks the line.
		int iMaxWidth = Integer.MAX_VALUE;
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
		{
			// AT_MOST and EXACTLY give the usable width as the spec size less horizontal padding;
			// for example, 300 with 10 on each side leaves 280.
			iMaxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		}
		int iX = 0;
		int iY = 0;
		int iLineHeight = 0;
		int iWidth = 0;

		for (int i = 0; i < getChildCount(); i++)
		{
			View objChild = getChildAt(i);
			if (objChild.getVisibility() == GONE)
			{
				continue;
			}
			measureChild(objChild, widthMeasureSpec, heightMeasureSpec);
			// iX > 0 keeps a child wider than a whole row from leaving an empty row before it.
			// With a limit of 280 and children 200 and 100 wide, the second child starts at 200;
			// 300 > 280, so it moves down by the first row's height.
			if (iX > 0 && iX + objChild.getMeasuredWidth() > iMaxWidth)
			{
				iY += iLineHeight;
				iX = 0;
				iLineHeight = 0;
			}
			iX += objChild.getMeasuredWidth();
			iLineHeight = Math.max(iLineHeight, objChild.getMeasuredHeight());
			iWidth = Math.max(iWidth, iX);
		}

		// resolveSize keeps the spec size under EXACTLY and caps the wanted size under AT_MOST;
		// the height is the finished rows plus the last row's height.
		setMeasuredDimension(resolveSize(iWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(iY + iLineHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int iMaxX = r - l - getPaddingRight();
		int iX = getPaddingLeft();
		int iY = getPaddingTop();
		int iLineHeight = 0;

		for (int i = 0; i < getChildCount(); i++)
		{
			View objChild = getChildAt(i);
			if (objChild.getVisibility() == GONE)
			{
				continue;
			}
			int iWidth = objChild.getMeasuredWidth();
			int iHeight = objChild.getMeasuredHeight();
			// This is the rule onMeasure uses, counted from the left padding because positions
			// here include padding.
			if (iX > getPaddingLeft() && iX + iWidth > iMaxX)
			{
				iY += iLineHeight;
				iX = getPaddingLeft();
				iLineHeight = 0;
			}
			objChild.layout(iX, iY, iX + iWidth, iY + iHeight);
			iX += iWidth;
			iLineHeight = Math.max(iLineHeight, iHeight);
		}
	}
}
