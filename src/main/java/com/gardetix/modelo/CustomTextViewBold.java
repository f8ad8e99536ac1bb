/*
 * Text view that always draws a font loaded from the app assets in bold style, caching the loaded
 * Typeface in a static field shared by every instance.
 */
package com.gardetix.modelo;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomTextViewBold extends TextView {
	public CustomTextViewBold(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (boldTypeface == null) {
			boldTypeface = Typeface.createFromAsset(context.getAssets(), 
			      "fonts/san_francisco.otf");
		}
		// Passing BOLD lets the platform synthesize bold when the font file has no bold face.
		this.setTypeface(boldTypeface, Typeface.BOLD);
	}
	public CustomTextViewBold(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (boldTypeface == null) {
			boldTypeface = Typeface.createFromAsset(context.getAssets(), 
			      "fonts/san_francisco.otf");
		}
		this.setTypeface(boldTypeface, Typeface.BOLD);
	}
	public static Typeface boldTypeface;
}
