/*
 * Wraps a base CharSequence as spannable text through SpannableTextBase, covering either the whole
 * text or a sub-range. subSequence builds another slice on top of this one rather than copying
 * characters, and span calls go straight to the base class.
 */
package com.gardetix.modelo;

import android.text.GetChars;
import android.text.Spannable;

public class SpannableSlice extends SpannableTextBase implements CharSequence, GetChars, Spannable	{
	
	public SpannableSlice(CharSequence aBaseText) {
		
		super(aBaseText, 0, aBaseText.length());
	}
	
	private SpannableSlice(CharSequence aBaseText, int aStart, int anEnd) {
		
		super(aBaseText, aStart, anEnd);
	}
	
	@Override
	public void removeSpan(Object what) {
		super.removeSpan(what);
	}

	@Override
	public void setSpan(Object what, int start, int end, int flags) {
		super.setSpan(what, start, end, flags);
	}

	@Override
	public final CharSequence subSequence(int start, int end) {
		
		SpannableSlice ret = new SpannableSlice(this, start, end);
		return ret;
	}
}
