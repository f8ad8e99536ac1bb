/*
 * Fills the About layout once in onCreate with the app name chosen by the edition that AppEdition
 * reports and the version name read from the package manager; the Up button closes the screen.
 */
package com.gardetix;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.cifras.Edition;

import com.gardetix.modelo.AppEdition;
import com.cydetro.R;

import org.apache.log4j.Logger;

/**
 * The About screen that the main screen's drawer opens: the app's name for its edition, its
 * version and the support address.
 */
public class ActionBarSobre extends AppCompatActivity {

    private final Logger logger = Logger.getLogger(ActionBarSobre.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A failure here is only logged, so the screen still opens with whatever was filled so
        // far.
        try {
            setContentView(R.layout.layout_sobre);

            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setTitle(getString(R.string.sobre));

            TextView nameView = findViewById(R.id.textViewNomeApp);
            // Any edition other than light shows the full app name.
            nameView.setText(AppEdition.getInstance().getEdition() == Edition.LIGHT
                    ? getString(R.string.app_name_light) : getString(R.string.app_name));

            TextView versionView = findViewById(R.id.textViewVersao);
            // getPackageInfo declares NameNotFoundException even for the app's own package; if it
            // is thrown, the version text keeps the layout's value.
            try {
                versionView.setText(String.format(getString(R.string.versao),
                        getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
            } catch (PackageManager.NameNotFoundException e) {
                logger.error(e.getMessage(), e);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
