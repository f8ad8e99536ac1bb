/*
 * Text view that applies a font loaded from the app assets. One static Typeface is shared by all
 * instances, and text is enlarged on low-density screens.
 */
package com.gardetix.modelo;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.util.AppUtils;

public class CustomTextView extends AppCompatTextView {
	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only the first instance created loads the font; later views reuse the cached Typeface.
		if (CustomTextView.typeface == null) {
			CustomTextView.typeface = Typeface.createFromAsset(context.getAssets(), 
			      "fonts/san_francisco.otf");
		}
		if (AppUtils.isLowDensityScreen(context)) {
			this.setTypeface(typeface);
			this.setTextSize(20f);
		} else {
			this.setTypeface(typeface);
		}
	}
	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (CustomTextView.typeface == null) {
			CustomTextView.typeface = Typeface.createFromAsset(context.getAssets(), 
			      "fonts/san_francisco.otf");
		}
		if (AppUtils.isLowDensityScreen(context)) {
			// Unlike the two-argument constructor, this path also asks for bold style on
			// low-density screens.
			this.setTypeface(typeface, Typeface.BOLD);
			this.setTextSize(20f);
		} else {
			this.setTypeface(typeface);
		}
	}
	public static Typeface typeface;
	
}
