/*
 * Spinner that, when tapped, opens a multi-choice dialog instead of a dropdown and then shows a
 * one-line summary of the choices. setItems must be called first: it stores the items, resets the
 * shared selected array and shows the default label. The dialog edits that array directly through
 * onClick. Its OK button cancels the dialog, which runs onCancel to rebuild the summary and pass
 * the array to the callback.
 */
package com.gardetix.modelo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

public class MultiSpinner extends Spinner implements DialogInterface.OnMultiChoiceClickListener, DialogInterface.OnCancelListener {

	private List<String> items;
	private boolean[] selected;
	private String defaultLabel;
	private SelectionCallback callback;
	
	public MultiSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MultiSpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public String getItemAtPosition(int position) {
		// Returns null when no items are set or when the position is at or past the end of the
		// list.
		return items == null ? null : position < items.size() ? items.get(position) : null;
	}

	public boolean isSelected(int position) {
		return selected[position];
	}
	
	public void setItems(List<String> items, String defaultLabel, SelectionCallback callback) {
		this.items = items;
		this.defaultLabel = defaultLabel;
		this.callback = callback;
		// The selection array is recreated, so earlier choices are lost when the items are
		// replaced.
		selected = new boolean[items.size()];
		for (int i = 0; i < selected.length; i++) {
			selected[i] = false;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), 
				android.R.layout.simple_spinner_item, new String[] { defaultLabel }) { 
			
			@Override
	        public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View v = super.getDropDownView(position, convertView, parent);
				Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), 
			      "fonts/san_francisco.otf");
				((TextView) v).setTypeface(typeface);
				return v;
			}
			
			@Override
	        public View getView(int position, View convertView, ViewGroup parent) {
				View v = super.getView(position, convertView, parent);
				Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), 
			      "fonts/san_francisco.otf");
				((TextView) v).setTypeface(typeface);
				return v;
			}
		};
		setAdapter(adapter);
	}
	
	public List<String> getItems() {
		return this.items;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		StringBuffer spinnerBuffer = new StringBuffer();
		boolean someUnselected = false;
		for (int i = 0; i < items.size(); i++) {
			if (selected[i]) {
				spinnerBuffer.append(items.get(i));
				spinnerBuffer.append(", ");
			} 
			else {
				someUnselected = true;
			}
		}
		String spinnerText;
		// Example: items A, B, C with A and C chosen give "A, C, ", trimmed to "A, C". With all
		// three chosen the default label is shown, and with none chosen the text is empty.
		if (someUnselected) {
			spinnerText = spinnerBuffer.toString();
			if (spinnerText.length() > 2) {
				spinnerText = spinnerText.substring(0, spinnerText.length()-2);
			}
		} 
		else {
			spinnerText = defaultLabel;
		}
		// This replacement adapter is a plain ArrayAdapter, so the summary does not get the custom
		// font set in setItems.
		ArrayAdapter<?> adapter = new ArrayAdapter(getContext(), 
				android.R.layout.simple_spinner_item, new String[] { spinnerText });
		setAdapter(adapter);
		// The callback receives the live array rather than a copy, so later dialog clicks change
		// it.
		callback.onSelectionsChanged(selected);
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		if (isChecked) selected[which] = true;
		else selected[which] = false;
	}

	@Override
	public boolean performClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		// With cancelling disabled, the OK button is the only way to close the dialog and reach
		// onCancel.
		builder.setCancelable(false);
		builder.setMultiChoiceItems(items.toArray(new CharSequence[items.size()]), selected, this);
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.setOnCancelListener(this);
		builder.show();
		return true;
	}
	
	public static interface SelectionCallback {
		public void onSelectionsChanged(boolean[] selected);
	}
}
