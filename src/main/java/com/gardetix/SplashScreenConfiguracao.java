/*
 * Shows a fullscreen splash with the app version, then runs a background task that takes the
 * edition's database through nine setup steps while a percentage bar follows each step. When all
 * steps succeed, it records the app's version code as the last configured version. Afterwards, on
 * the UI thread, it checks migration state and the older database files. It then starts the
 * base-download screen, the main screen or the start activity, and finishes the splash in every
 * branch, including on error.
 */
package com.gardetix;

import app.db.Database;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.cifras.Edition;
import app.cifras.DatabaseVersion;
import app.dao.DatabaseHelper;
import app.data.DatabaseProvider;
import app.util.AppUtils;
import app.util.CacheDatabaseChecker;
import app.util.SessionHolder;
import app.util.SettingsStore;

import com.gardetix.modelo.AppEdition;
import com.cydetro.R;

import java.io.File;

import org.apache.log4j.Logger;

public class SplashScreenConfiguracao extends Activity {
    private TextView statusText;
    private TextView percentageText;
    private ProgressBar progressBar;
    private final Logger logger = Logger.getLogger(SplashScreenConfiguracao.class);
    private TextView versionText;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.setContentView(R.layout.layout_splashscreen_configuracao);
        try{
            statusText = this.findViewById(R.id.statusText);
            progressBar =  this.findViewById(R.id.progressBarEtapa);
            percentageText =  this.findViewById(R.id.textViewPorcentagem);
            versionText = this.findViewById(R.id.textVersaoSplashInicial);
            String version = "";
            // If the package lookup fails, the version label keeps what the layout gives it and
            // the splash carries on.
            try{
                final PackageInfo pinfo =
                        getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pinfo.versionName;
                versionText.setText(String.format(getString(R.string.versao_2_pontos_texto), version));
            }catch(PackageManager.NameNotFoundException exception){
                logger.error(exception.getMessage(), exception);
            }

            // Posting through a Handler bound to the main looper starts the task after onCreate
            // returns, still on the main thread, where AsyncTask.execute has to be called.
            new Handler().post(() -> {
                new DatabaseSetupTask(ApplicationCifrasOffline.getAppContext()).execute(null, null, null);
            });
        }catch(Exception exception){
            logger.error(exception.getMessage(), exception);
        }
    }

    /**
     * Runs the setup off the UI thread. progress counts finished steps out of maxProgress, which
     * matches the nine calls in doInBackground, and onProgressUpdate reads it back.
     */
    private class DatabaseSetupTask extends AsyncTask<String, Integer, Boolean> {
        private Context context;
        private Integer progress;
        private Integer maxProgress;

        public DatabaseSetupTask(Context context){
            this.context = context;
            this.progress = 0;
            this.maxProgress = 9;
        }

        @Override protected Boolean doInBackground(String... params){
            Database database = null;

            // The light edition uses DatabaseProvider and the full edition uses DatabaseHelper.
            // With any other edition, database stays null, the first call throws, and the catch
            // returns false.
            try {
                if(AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
                    database = DatabaseProvider.getInstance(this.context);
                }else if(AppEdition.getInstance2().getEdition() == Edition.FULL) {
                    database = DatabaseHelper.getInstance(this.context);
                }
                // Each step bumps progress before its call and publishes after it, so a step that
                // throws is counted in progress but never shown. The nine calls run strictly in
                // this order.
                progress++;
                database.initialize();
                publishProgress();
                progress++;
                database.createTables();
                publishProgress();
                progress++;
                database.updateTables();
                publishProgress();
                progress++;
                database.createIndexes();
                publishProgress();
                progress++;
                database.loadData();
                publishProgress();
                progress++;
                database.updateData();
                publishProgress();
                progress++;
                database.cleanUp();
                publishProgress();
                progress++;
                database.optimize();
                publishProgress();
                progress++;
                database.finishSetup();
                publishProgress();

                // The version code is stored only after all nine steps succeed; any exception
                // skips it and returns false.
                int versionCode = getPackageManager().getPackageInfo(
                        getPackageName(), 0).versionCode;

                SettingsStore.setLastConfigVersion(versionCode, this.context);
                return true;
            }catch(Exception exception){
                logger.error(exception.getMessage(), exception);
                return false;
            }
        }

        /**
         * The next screen is chosen from settings and from files on storage. Any exception here is
         * logged, and the splash finishes without starting another screen.
         */
        @Override protected void onPostExecute(Boolean result){
            try {
                String nomeBase = AppUtils.getStoragePath(this.context) + String.format(getString(R.string.nome_base_v2000), getPackageName());
                String nomeBaseExtra = AppUtils.getStoragePath(this.context) + getString(R.string.nome_base_extra_antiga);

                // The download branch is taken only when data is not marked as migrated and both
                // the v2000 base path and the older extra base path pass fileExistsOrDelete.
                // Otherwise the start activity opens.
                if (!SettingsStore.isDataMigrated(this.context) && AppUtils.fileExistsOrDelete(nomeBase, this.context) && AppUtils.fileExistsOrDelete(nomeBaseExtra, this.context)) {
                    CacheDatabaseChecker cacheDatabaseChecker = new CacheDatabaseChecker();

                    // With no cached data, the download screen opens with the v2000 ordinal in
                    // "problemaBase", which SplashScreenDownloadBase turns back into a
                    // DatabaseVersion.
                    if (cacheDatabaseChecker.hasData(this.context) == false) {
                        // A larger copy in the Download folder replaces the current base
                        File baseDownloads = new File(Environment.getExternalStorageDirectory()
                                + "/Download/" + String.format(getString(R.string.nome_base_v2000), getPackageName()));
                        File caminhoBaseDuplicada = new File(nomeBase);

                        if (baseDownloads.exists()) {
                            // The Download copy replaces the current file only when it is strictly
                            // larger, for example 40 MB against 12 MB; equal or smaller copies are
                            // left alone.
                            if (baseDownloads.length() > caminhoBaseDuplicada.length()) {
                                caminhoBaseDuplicada.delete();

                                AppUtils.copyFile(Environment.getExternalStorageDirectory() + "/Download/"
                                        , String.format(getString(R.string.nome_base_v2000), getPackageName())
                                        , SettingsStore.getDataDirectory(this.context));
                            }
                        }else {
                            baseDownloads.delete();
                        }

                        Intent intent = new Intent(this.context, SessionHolder.getInstance().getSession().getDownloadBaseActivityClass());
                        intent.putExtra("problemaBase", DatabaseVersion.v2000.ordinal());
                        startActivity(intent);
                        finish();
                    }else{
                        Intent intent = new Intent(this.context, SessionHolder.getInstance().getSession().getMainScreen());
                        startActivity(intent);
                        finish();
                    }
                }else{
                    Intent intent = new Intent(this.context, SessionHolder.getInstance().getSession().getStartActivityClass());
                    startActivity(intent);
                    finish();
                }
            }catch(Exception exception){
                logger.error(exception.getMessage(), exception);
                finish();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progressis) {
            // The percentage comes from the progress field, not the published values. After 3 of 9
            // steps it is 300 / 9 = 33.33, so the bar gets 33 and the label shows the formatted
            // double.
            double porcentagemCalculada =  (double) (this.progress * 100) / (double) this.maxProgress;
            progressBar.setProgress((int) porcentagemCalculada);
            percentageText.setText(String.format(getString(R.string.percentual2casas), porcentagemCalculada));
        }

        @Override
        protected void onPreExecute() {
            // The bar runs from 0 to 100 as a percentage, independent of the nine-step count.
            progressBar.setProgress(0);
            progressBar.setMax(100);
            progress = 0;
        }
    }
}
