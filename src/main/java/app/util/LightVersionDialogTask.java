/*
 * Shows a non-cancelable dialog pointing the user to the light edition's store listing, with a
 * checkbox to stop the notice. All the work happens in onPreExecute on the UI thread.
 * doInBackground does nothing, and onPostExecute only drops the builder reference.
 */
package app.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.cydetro.R;

import org.apache.log4j.Logger;

public class LightVersionDialogTask extends AsyncTask<Object, Object, Object> {

    private static final Logger log = Logger.getLogger(LightVersionDialogTask.class);

    private Context context;
    private AlertDialog.Builder builder;

    public LightVersionDialogTask(Context context) {
        super();
        this.context = context;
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
        builder = new AlertDialog.Builder(context);
        final String message = context.getString(R.string.mensagem_versao_light);
        builder.setIcon(R.drawable.icon48x48);
        // With cancelable off, the back key and outside taps don't close the dialog; only the two
        // buttons do.
        builder.setCancelable(false);
        builder.setTitle(context.getString(R.string.app_name_light));
        builder.setMessage(message).setPositiveButton(context.getString(R.string.play_store), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    try {
                        // The market: scheme opens the store app. When no activity handles it,
                        // ActivityNotFoundException falls back to the same listing over https. Any
                        // other failure, including one in the fallback, is only logged.
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getString(R.string.package_light))));
                    } catch (ActivityNotFoundException anfe) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + context.getString(R.string.package_light))));
                    }
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }
            }
        });

        builder.setNegativeButton(context.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        View layout = View.inflate(context, R.layout.layout_dica, null);
        CheckBox checkBox = layout.findViewById(R.id.checkboxDica);
        // Starts unchecked on every showing, because the dialog is rebuilt each time the task
        // runs.
        checkBox.setChecked(false);
        checkBox.setText(context.getString(R.string.marcar_como_lido));
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Checking the box stores false for the light-version notice at once, before
                    // any button is pressed. Unchecking it again does not restore the setting.
                    SettingsStore.setShowLightVersionInfo(false, context);
                }
            }
        });
        builder.setView(layout);
        builder.show();
    }
}
