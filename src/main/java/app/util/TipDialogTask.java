/*
 * Shows a tip message in a non-cancelable dialog with an OK button and a mark-as-read checkbox.
 * The dialog is built and shown in onPreExecute on the UI thread, while doInBackground does
 * nothing. Any error while building is logged, and the tip is then simply not shown.
 */
package app.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.cydetro.R;

import org.apache.log4j.Logger;

public class TipDialogTask extends AsyncTask<Object, Object, Object> {

    private static final Logger log = Logger.getLogger(TipDialogTask.class);

    private Activity activity;
    private String message;
    private AlertDialog.Builder builder;

    public TipDialogTask(Activity activity, String message) {
        super();
        this.activity = activity;
        // The message is shown as given; the title is always the default app name.
        this.message = message;
    }

    @Override
    protected Object doInBackground(Object... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (builder != null) {
            builder = null;
        }
    }

    @Override
    protected void onPreExecute() {
        try {

            builder = new AlertDialog.Builder(activity);
            builder.setMessage(message).setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });

            builder.setIcon(R.drawable.icon48x48);
            builder.setTitle(activity.getString(R.string.app_name_default));
            builder.setCancelable(false);
            // The OK listener is empty, so pressing OK only performs the dialog's default
            // dismissal.
            builder.setMessage(message).setPositiveButton(activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });

            View layout = View.inflate(activity, R.layout.layout_dica, null);
            CheckBox checkBox = layout.findViewById(R.id.checkboxDica);
            checkBox.setChecked(false);
            checkBox.setText(activity.getString(R.string.marcar_como_lido));
            checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking the box turns off the storage-info setting immediately; unchecking
                    // does not turn it back on.
                    if (isChecked) {
                        SettingsStore.setShowStorageInfo(false, activity);
                    }
                }
            });
            builder.setView(layout);
            builder.show();

        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}
