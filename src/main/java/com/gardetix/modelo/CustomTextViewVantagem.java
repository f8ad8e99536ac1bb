/*
 * Text view using a thin asset font: one static Typeface is loaded by the first view constructed
 * and reused by every later one, and low-density screens get a fixed text size.
 */
package com.gardetix.modelo;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import app.util.AppUtils;

public class CustomTextViewVantagem extends AppCompatTextView {
	public CustomTextViewVantagem(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (CustomTextViewVantagem.typeface == null) {
			CustomTextViewVantagem.typeface = Typeface.createFromAsset(context.getAssets(),
			      "fonts/CocogooseProThin.ttf");
		}
		if (AppUtils.isLowDensityScreen(context)) {
			this.setTypeface(typeface);
			// Text size is in scaled pixels. The two-argument constructor uses 16, while the
			// three-argument one uses 20 plus bold, so the same view can look different depending
			// on how it is inflated.
			this.setTextSize(16f);
		} else {
			this.setTypeface(typeface);
		}
	}
	public CustomTextViewVantagem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (CustomTextViewVantagem.typeface == null) {
			CustomTextViewVantagem.typeface = Typeface.createFromAsset(context.getAssets(),
			      "fonts/CocogooseProThin.ttf");
		}
		if (AppUtils.isLowDensityScreen(context)) {
			this.setTypeface(typeface, Typeface.BOLD);
			this.setTextSize(20f);
		} else {
			this.setTypeface(typeface);
		}
	}
	public static Typeface typeface;
	
}
