package com.gardetix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;

import app.cifras.AccountPlan;
import app.cifras.Edition;
import app.cifras.Instrument;
import app.util.AppUtils;
import app.util.SessionData;
import app.util.SessionHolder;
import app.util.SettingsStore;

import com.gardetix.modelo.AppEdition;
import com.gardetix.modelo.CurrentHolder;
import com.cydetro.R;

import org.apache.log4j.Logger;

/**
 * The splash that starts each edition. It checks the signing certificate against the edition's
 * payload, sets the edition up (setupAppConfig, before any database is opened), shows a wait
 * dialog and then moves on (initDataDelayed). The light edition's subclasses override the three
 * hooks; this class itself starts the full edition, which goes on to SplashScreenDownloader (the
 * song base in place), then the setup, migration, main or login screens that it chooses.
 */
public class SplashScreen extends Activity {

    private final Logger logger = Logger.getLogger(SplashScreen.class);
    protected ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setContentView(R.layout.layout_splashscreen);
            TextView versionText = findViewById(R.id.textVersaoSplashInicial);
            try {
                versionText.setText(String.format(getString(R.string.versao_2_pontos_texto),
                        getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
            } catch (PackageManager.NameNotFoundException e) {
                logger.error(e.getMessage(), e);
            }

            // A certificate other than the payload's ends the process.
            AppUtils.verifySignature(this, getEncodedPayload());
            setupAppConfig();
            progressDialog = ProgressDialog.show(this, getString(R.string.app_name_default), getString(R.string.aguarde), true);
            initDataDelayed();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * The edition's signing certificate, encoded. The full edition's is not in the code, so its
     * check refuses.
     */
    protected String getEncodedPayload() {
        return null;
    }

    /**
     * The full edition, free plan: its instrument (violão until one is chosen), edition and
     * screens, before the database is opened.
     */
    protected void setupAppConfig() {
        if (SettingsStore.getInstrument(this) == null) {
            CurrentHolder.setCurrent(Instrument.violao);
            SettingsStore.setInstrument(Instrument.violao, this);
        } else {
            CurrentHolder.setCurrent(SettingsStore.getInstrument(this));
        }

        AppEdition.getInstance2().setFlavor(AccountPlan.GRATUITA);
        AppEdition.getInstance2().setEdition(Edition.FULL);
        SessionHolder.getInstance().setSession(new SessionData());
    }

    /**
     * After 2000 ms, hands over to SplashScreenDownloader, which puts the song base in place and
     * opens the next screen.
     */
    protected void initDataDelayed() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    startActivity(new Intent(SplashScreen.this, SplashScreenDownloader.class));
                    finish();
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }, 2000);
    }

    @Override
    protected void onDestroy() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }
}
