package com.gardetix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.os.Process;
import android.os.StatFs;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gardetix.expansionfiles.PlayStoreDownloaderService;
import com.gardetix.modelo.MethodCallSpec;
import com.gardetix.modelo.MessageBus;
import com.gardetix.modelo.OrientationHelper;
import com.gardetix.volley.ControlaVolley;
import com.cydetro.R;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

import com.google.android.vending.expansion.downloader.DownloadClientFactory;
import com.google.android.vending.expansion.downloader.DownloadHelper;
import com.google.android.vending.expansion.downloader.DownloadServiceClient;
import com.google.android.vending.expansion.downloader.DownloadStateListener;
import com.google.android.vending.expansion.downloader.DownloadStub;
import com.google.android.vending.expansion.downloader.DownloaderAlarmHelper;

import androidx.documentfile.provider.DocumentFile;

import app.util.SettingsStore;
import app.util.AppUtils;
import app.util.CacheDatabaseChecker;
import app.util.LocalDatabaseChecker;
import app.util.SessionHolder;
import app.util.UriDownloadTask;

import app.data.DatabaseProvider;
import app.chords.data.ChordDatabase;
import app.cifras.AppEvent;
import app.cifras.CopyDestination;
import app.cifras.DatabaseVersion;

import app.db.Database;

import org.apache.commons.io.IOUtils;
import app.crypto.FileHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Observable;
import java.util.Observer;

import org.apache.log4j.Logger;

public class SplashScreenDownloader extends Activity implements DownloadStateListener, Observer {

    /**
     * Expected expansion file description; isObbPresent reads only element 0, passing its required
     * flag and version to DownloadHelper to build the OBB file name.
     */
    private static final BaseFileSpec[] BASE_FILE_SPECS = {
            new BaseFileSpec(true, 3100000, 198)
    };
    private final Logger logger = Logger.getLogger(SplashScreenDownloader.class);
    /**
     * Set by isObbPresent to the OBB name built from BASE_FILE_SPECS, and the same value is
     * written to SettingsStore as the database name.
     */
    private String obbFileName;
    /**
     * Self reference assigned in onCreate, used as the Intent context in restoreFromBackup and
     * update.
     */
    private SplashScreenDownloader splashActivity;
    private TextView percentText;
    private ProgressBar progressBar;
    private TextView versionText;
    private TextView statusText;
    private TextView downloadLabel;
    private TextView timeRemainingText;
    private TextView speedText;
    /**
     * Created in prepareBase only when the downloader service start returns non-zero; onResume and
     * onStop connect or disconnect it only when it is non-null, so on the direct-download path no
     * service callbacks are wired.
     */
    private DownloadStub downloaderClient;
    /**
     * Filled in onServiceConnected once the downloader service hands over its messenger.
     */
    private DownloadServiceClient downloadService;

    /**
     * Returns true when the copy in the download path is strictly longer than the one in the data
     * directory, after deleting the data-directory copy so the user can be asked to supply the
     * download file. A missing file has length 0, so a 500 MB download copy against no local copy
     * gives true, while equal lengths give false. It uses whatever database name SettingsStore
     * holds at call time. Any exception is logged and reported as false, which sends the caller on
     * to checkStorageSpace.
     */
    private boolean removeSmallerBackup()
    {
        try {
            File destiny = new File(SettingsStore.getDataDirectory(this) + SettingsStore.getDatabaseName(this));
            File download = new File(SettingsStore.getDownloadPath() + SettingsStore.getDatabaseName(this));
            if (download.exists() && download.length() > destiny.length()) {
                destiny.delete();
                return true;
            }
            return false;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Decides how the base reaches the data directory: from the OBB directory, from the Download
     * folder, through the Play downloader service, or by direct HTTP download through
     * BaseDownloadTask. Every successful path ends in openNextScreen, either directly here or from
     * the task's onPostExecute; exceptions are only logged.
     */
    private void prepareBase(){

        try {
            LocalDatabaseChecker localDatabaseChecker = new LocalDatabaseChecker();
            // Target path for a direct download: the storage path plus the versioned base name
            // formatted with the package name.
            String filePath = AppUtils.getStoragePath(this) + String.format(getString(R.string.nome_base_v3100000), getPackageName());
            // This call also stores the OBB-derived database name, which ensureBaseInPlace and
            // ensureStorageAccess depend on, so it has to come first.
            if (isObbPresent()) {
                if (ensureBaseInPlace()) {
                    // On failure ensureStorageAccess has already queued a dialog that ends the
                    // process, so nothing else must start here.
                    if (!ensureStorageAccess()) {
                        return;
                    }
                    // Short-circuit order: the version check runs only when the local base has
                    // data, so an empty base goes straight to a fresh download.
                    if (!localDatabaseChecker.hasData(SplashScreenDownloader.this) ||
                            !isBaseVersionValid()) {
                        new BaseDownloadTask(getString(R.string.download_base_link_v3100000),
                                filePath,
                                this).execute(null, null, null);
                    } else {
                        openNextScreen();
                    }
                } else {
                    // The OBB exists but copying it into the data directory failed, so the file is
                    // fetched over HTTP instead.
                    new BaseDownloadTask(getString(R.string.download_base_link_v3100000),
                            filePath,
                            this).execute(null, null, null);
                }
            } else {
                // No OBB file; ensureBaseInPlace returns false only when neither the data
                // directory nor the Download folder has a usable copy.
                if (!ensureBaseInPlace()) {
                    // API 27 and lower use the Play expansion downloader service; newer releases
                    // download the base directly from the link.
                    if (Build.VERSION.SDK_INT <= 27) {
                        setProgressVisible(true);
                        //Inicia o serviço de download
                        try {
                            // Pending intent that reopens this activity when the service's
                            // notification is tapped; CLEAR_TOP reuses an existing instance
                            // instead of stacking a new one.
                            Intent launchIntent = new Intent(this, SplashScreenDownloader.class);
                            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            PendingIntent pendingIntent =
                                    PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            int startResult = DownloaderAlarmHelper
                                    .startDownloadService(this, pendingIntent,
                                            PlayStoreDownloaderService.class);
                            // A non-zero result means the service was started, so a stub is
                            // created to receive its callbacks once onResume connects it; a zero
                            // result shows the corrupted-base dialog instead.
                            if (startResult != 0) {
                                downloaderClient = DownloaderAlarmHelper.createDownloadStub(this, PlayStoreDownloaderService.class);
                            } else {
                                showCorruptedDialog();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        new BaseDownloadTask(getString(R.string.download_base_link_v3100000),filePath,this).execute(null, null, null);
                    }
                } else {
                    // Base already in place; the same data and version checks decide between a
                    // fresh download and moving on.
                    if (ensureStorageAccess()) {
                        if (!localDatabaseChecker.hasData(SplashScreenDownloader.this) ||
                                !isBaseVersionValid()) {
                            new BaseDownloadTask(getString(R.string.download_base_link_v3100000),
                                    filePath,
                                    this).execute(null, null, null);
                        } else {
                            openNextScreen();
                        }
                    }
                }
            }
        } catch (Exception ex)
        {
            logger.error(ex.getMessage(), ex);
        }
    }

    /**
     * Chooses the next screen in this order: an old configuration version wins, then an unmigrated
     * install with both legacy files present, then on API 30 and above the backup import flow,
     * otherwise the setup screen. Every branch that reaches startActivity has assigned the intent,
     * and the activity finishes right after so Back cannot return to the splash.
     */
    private void openNextScreen()
    {
        Intent intent = null;
        String oldDatabasePath = AppUtils.getStoragePath(this) + String.format(getString(R.string.nome_base_v2000), getPackageName());
        String extraOldDatabasePath = AppUtils.getStoragePath(this) + getString(R.string.nome_base_extra_antiga);

        // Any saved configuration version below 3100019, for example 3100010, goes to the
        // old-version screen before any migration checks run.
        if (SettingsStore.getLastConfigVersion(this) < 3100019)
        {
            intent = new Intent(this, SessionHolder.getInstance().getSession().getOldVersionScreen());
        } else if (!SettingsStore.isDataMigrated(this)
                && AppUtils.fileExistsOrDelete(oldDatabasePath, this)
                && AppUtils.fileExistsOrDelete(extraOldDatabasePath, this))
        {
            // Legacy data still needs migrating; if the cache database already holds data the main
            // screen can open directly.
            CacheDatabaseChecker cacheDatabaseChecker = new CacheDatabaseChecker();
            if (cacheDatabaseChecker.hasData(this))
            {
                intent = new Intent(this, SessionHolder.getInstance().getSession().getMainScreen());
            } else {
                File oldDatabase = new File(SettingsStore.getDownloadPath() + String.format(getString(R.string.nome_base_v2000), getPackageName()));
                File localOldDatabase = new File(oldDatabasePath);
                // When the download-path copy of the v2000 base is longer than the local one, the
                // local one is deleted and replaced, so the problem screen opened next works on
                // the larger file.
                if (oldDatabase.exists())
                {
                    if (oldDatabase.length() > localOldDatabase.length()) {
                        localOldDatabase.delete();
                        AppUtils.copyFile(SettingsStore.getDownloadPath(), String.format(getString(R.string.nome_base_v2000), getPackageName()), SettingsStore.getDataDirectory(this));
                    }
                } else {
                    oldDatabase.delete();
                }

                intent = new Intent(this, SessionHolder.getInstance().getSession().getProblemBaseScreen());
                // The problem screen is told which base failed through the ordinal of
                // DatabaseVersion.v2000 under the "problemaBase" key.
                intent.putExtra("problemaBase", DatabaseVersion.v2000.ordinal());
            }
        } else if (Build.VERSION.SDK_INT >= 30) {
            // restoreFromBackup starts its own screen or dialog, so this method must return
            // without starting an intent or finishing.
            restoreFromBackup();
            return;
        } else {
            intent = new Intent(this, SessionHolder.getInstance().getSession().getSetupScreen());
        }

        startActivity(intent);
        finish();
    }

    /**
     * Offers a one-time import of the largest user database found. A readable file opens the
     * backup restore screen for result 1234; an unreadable one asks the user to pick it through
     * the system picker with request 2000, and onActivityResult handles both answers.
     * Already-imported, missing or deleted files go straight to the setup screen.
     */
    private void restoreFromBackup()
    {
        try {
            if (!SettingsStore.isUserBaseImported(this)) {
                String databasePath = AppUtils.findLargestUserDb();
                if (databasePath != null) {
                    Path createdFile = Paths.get(databasePath);
                    // fileExistsOrDelete gates the import; when it returns false the flow falls
                    // through to the setup screen.
                    if (AppUtils.fileExistsOrDelete(databasePath, this)) {
                        if (Files.isReadable(createdFile)) {
                            Intent intent = new Intent(this.splashActivity, SessionHolder.getInstance().getSession().getBackupRestoreScreen());
                            intent.putExtra("pathBackup", databasePath);
                            startActivityForResult(intent, 1234);
                        } else {
                            AppUtils.showImportDialog(String.format(getString(R.string.selecionar_arquivo_user),
                                            getString(R.string.nome_base_user),
                                            databasePath,
                                            getString(R.string.nome_base_user)),
                                    "*/*",
                                    2000,
                                    AppEvent.cancelou_selecionar_base_user,
                                    this);
                        }
                        // Returning skips finish, because the activity must stay alive to receive
                        // the result of the screen or picker it just opened.
                        return;
                    } else {
                        startActivity(new Intent(this, SessionHolder.getInstance().getSession().getSetupScreen()));
                    }
                } else {
                    startActivity(new Intent(this, SessionHolder.getInstance().getSession().getSetupScreen()));
                }
            } else {
                startActivity(new Intent(this, SessionHolder.getInstance().getSession().getSetupScreen()));
            }
            finish();
        } catch (Exception ex)
        {logger.error(ex.getMessage(), ex);}
    }

    /**
     * Opening the DatabaseProvider instance serves as a probe that the base in the data directory
     * can be opened. On failure a non-cancelable dialog is posted to the UI thread and false is
     * returned at once; the dialog's buttons end the process, so the caller must not continue.
     */
    private boolean ensureStorageAccess()
    {
        try {
            DatabaseProvider.getInstance(this);
            return true;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            Runnable runnable;
            // The message depends on where data is kept: internal storage asks the user to review
            // app permissions, SD card storage explains that the base on the card could not be
            // opened.
            if (!SettingsStore.isDataOnSdCard(this)) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenDownloader.this);
                        builder.setCancelable(false);
                        builder.setMessage(R.string.rever_permissao_acesso_app);
                        builder.setPositiveButton(SplashScreenDownloader.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Process.killProcess(Process.myPid());

                            }
                        });

                        builder.setIcon(R.drawable.icon48x48);
                        builder.setTitle(SplashScreenDownloader.this.getString(R.string.app_name_default));
                        builder.show();
                    }
                };
            } else {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenDownloader.this);
                        builder.setCancelable(false);
                        builder.setMessage(R.string.erro_abrir_base_cartao_sd);
                        builder.setPositiveButton(SplashScreenDownloader.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                Process.killProcess(Process.myPid());
                            }
                        });
                        // Turning off the SD card setting before killing the process makes the
                        // next launch look for the base in internal storage.
                        builder.setNeutralButton(SplashScreenDownloader.this.getString(R.string.modificar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                SettingsStore.setDataOnSdCard(false, SplashScreenDownloader.this);
                                Process.killProcess(Process.myPid());
                            }
                        });
                        builder.setIcon(R.drawable.icon48x48);
                        builder.setTitle(SplashScreenDownloader.this.getString(R.string.app_name_default));
                        builder.show();
                    }
                };
            }

            // The dialog is posted rather than shown directly because this method can be reached
            // from downloader callbacks off the UI thread.
            runOnUiThread(runnable);
            return false;
        }
    }


    /**
     * Returns true when the data directory already has a base or one was copied in, and false when
     * no source exists or a copy fails. With an OBB present, it copies only when the OBB is longer
     * than the local file; a 300 MB OBB against a missing local file (length 0) triggers a copy,
     * while equal sizes keep the local file and return true.
     */
    private boolean ensureBaseInPlace() {
        boolean fileCopied = true;
        File objFile = new File(getObbDir().getAbsolutePath() + "/" + SettingsStore.getDatabaseName(this));
        if (objFile.exists()) {
            File destiny = new File(SettingsStore.getDataDirectory(this) + SettingsStore.getDatabaseName(this));
            if (objFile.length() > destiny.length()) {
                destiny.delete();
                fileCopied = copyFileWithProgress(
                        getObbDir().getAbsolutePath() + "/",
                        SettingsStore.getDatabaseName(this),
                        SettingsStore.getDataDirectory(this));
            }
        } else {
            // No OBB file, so the public Download folder is the fallback source, consulted only
            // when the local base is empty or absent.
            objFile.delete();
            File destinyFile = new File(SettingsStore.getDataDirectory(this) + SettingsStore.getDatabaseName(this));
            if (destinyFile.length() <= 0) {
                File downloadFile = new File(Environment.getExternalStorageDirectory() + "/Download/" + SettingsStore.getDatabaseName(this));
                if (downloadFile.exists()) {
                    if (downloadFile.length() > destinyFile.length()) {
                        destinyFile.delete();
                        fileCopied = copyFileWithProgress(
                                Environment.getExternalStorageDirectory() + "/Download/",
                                SettingsStore.getDatabaseName(this),
                                SettingsStore.getDataDirectory(this));
                        // The Download copy is removed only after a successful copy, so a failed
                        // copy leaves the source for another attempt.
                        if (fileCopied) downloadFile.delete();
                    }
                } else {
                    downloadFile.delete();
                    // Nothing local and nothing in Download: false sends prepareBase to the
                    // downloader service or a direct download.
                    fileCopied = false;
                }
            }
        }
        return fileCopied;
    }

    /**
     * Copies origem + nomeArquivo into destino, creating the destination folder first, and drives
     * the progress bar on a 0 to 100 scale. Any exception, including a missing source, is logged
     * and returns false so callers can choose another source.
     */
    private boolean copyFileWithProgress(String origem, String nomeArquivo, String destino) {
        try {
            File folder = new File(destino);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File file = new File(origem + nomeArquivo);
            this.progressBar.setMax(100);
            try (InputStream input = new FileInputStream(file);
                 OutputStream output = new FileOutputStream(destino + nomeArquivo)) {
            byte[] data = new byte[4096];
            long total = 0;

            int count;
            while ((count = input.read(data)) != -1) {
                total += (long) count;
                output.write(data, 0, count);

                // Percentage of bytes copied so far; for a 10,000-byte file the first 4,096-byte
                // chunk gives 4,096 * 100 / 10,000 = 40.
                int prog = (int) (total * 100L / file.length());
                progressBar.setProgress(prog);
            }
            output.flush();
            }
            return true;
        } catch (FileNotFoundException ex) {
            logger.error(ex.getMessage(), ex);
            return false;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Builds the expected OBB file name from BASE_FILE_SPECS[0] and stores it as the database name
     * in SettingsStore before testing for the file, so the name is saved even when the OBB is
     * missing.
     */
    private boolean isObbPresent() {
        BaseFileSpec[] files = BASE_FILE_SPECS;
        if (files.length > 0) {
            BaseFileSpec xf = SplashScreenDownloader.BASE_FILE_SPECS[0];
            obbFileName = DownloadHelper.buildObbFileName(this, xf.isRequired, xf.version);
            SettingsStore.setDatabaseName(obbFileName, this);
            File fileForNewFile = new File(getObbDir().getAbsolutePath() + "/" + obbFileName);
            if (fileForNewFile.exists()) return true;
            else {
                fileForNewFile.delete();
            }
        }
        return false;
    }

    /**
     * First step after onCreate: if the download folder holds a larger base, the user is asked to
     * select it with request 3000, and the resulting MessageBus event later calls
     * checkStorageSpace; otherwise checkStorageSpace runs at once.
     */
    private void checkExistingBase()
    {
        try {
            if (!removeSmallerBackup()) {
                checkStorageSpace();
            } else {
                AppUtils.showImportDialog(String.format(getString(R.string.selecionar_arquivo_download), SettingsStore.getDatabaseName(this), SettingsStore.getDownloadPath(), SettingsStore.getDatabaseName(this)),
                        "*/*", 3000, AppEvent.cancelou_selecionar_base_download, this);
            }
        } catch (Exception ex)
        {logger.error(ex.getMessage(), ex);}
    }

    /**
     * Posts to the UI thread so downloader callbacks and background tasks can toggle the progress
     * views safely.
     */
    private void setProgressVisible(final boolean value) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    int visibility = value ? View.VISIBLE : View.GONE;
                    progressBar.setVisibility(visibility);
                    statusText.setVisibility(visibility);
                    percentText.setVisibility(visibility);
                    timeRemainingText.setVisibility(visibility);
                    speedText.setVisibility(visibility);
                    statusText.setVisibility(visibility);
                    progressBar.setVisibility(visibility);
                } catch (Exception ex)
                {
                    logger.error(ex.getMessage(), ex);
                }
            }
        });
    }


    /**
     * Wraps the service's messenger, sets the client state and hands over the stub's messenger so
     * the service can send progress and state changes back to this activity.
     */
    @Override
    public void onServiceConnected(Messenger m) {
        try {
            downloadService = DownloadClientFactory.create(m);
            downloadService.setClientState(1);
            downloadService.connect(downloaderClient.getMessenger());
        } catch (Exception ex)
        {logger.error(ex.getMessage(), ex);}
    }

    /**
     * Called by the downloader service; all view updates are posted to the UI thread.
     */
    @Override
    public void onDownloadProgress(final DownloadProgressInfo progress) {
        try {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    timeRemainingText.setText(String.format(getString(R.string.time_remaining), DownloadHelper.formatTimeRemaining(progress.mTimeRemaining)));
                    speedText.setText(String.format(getString(R.string.kilobytes_per_second), DownloadHelper.formatSpeed(progress.mCurrentSpeed)));

                    // The multiplication and division happen in long arithmetic before widening to
                    // double, so the result is whole: 150,000,000 of 300,000,000 bytes gives 50.
                    double percent = progress.mOverallProgress * (long) (100.0) / progress.mOverallTotal;

                    // Byte counts are shifted right by 8 (divided by 256) so they fit the int
                    // range of ProgressBar; a 300,000,000-byte total becomes a max of 1,171,875.
                    progressBar.setMax((int) (progress.mOverallTotal >> 8));
                    progressBar.setProgress((int) (progress.mOverallProgress >> 8));
                    percentText.setText(String.format(getString(R.string.percentual2casas), percent));
                }
            });
        } catch (Exception ex)
        {logger.error(ex.getMessage(), ex);}
    }

    /**
     * Shows the service's state text, then reacts to a few states: a finished download re-runs
     * prepareBase, which now finds the OBB, and failure states switch to the direct link.
     */
    @Override
    public void onDownloadStateChanged(final int newState) {
        try {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    statusText.setText(DownloadHelper.getStateText(newState));
                }
            });
            //download concluído
            if (newState == 5) {
                prepareBase();
            } else {
                switch (newState) {
                    //falhas do serviço: baixa a base pelo link direto
                    case 14:
                    // All of these states share one fallback: a BaseDownloadTask writing to the
                    // same target path prepareBase uses.
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                        String filePath = AppUtils.getStoragePath(this) + String.format(getString(R.string.nome_base_v3100000), getPackageName());
                        new BaseDownloadTask(getString(R.string.download_base_link_v3100000), filePath, this).execute(null, null, null);
                        break;
                }
            }
        } catch (Exception ex)
        {logger.error(ex.getMessage(), ex);}
    }

    /**
     * Handles three requests: 1234 is the backup restore screen, 2000 the user-database picker
     * from restoreFromBackup, and 3000 the download-base picker from checkExistingBase. Each
     * failure or wrong choice in the pickers shows the same picker again, so the user stays in the
     * loop until a valid file or a cancel event arrives.
     */
    @Override
    @SuppressLint("WrongConstant")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1234) {
            try {
                if (resultCode == RESULT_OK) {
                    // Only a successful restore marks the user base as imported, but the setup
                    // screen opens either way.
                    SettingsStore.setUserBaseImported(true, this);
                }

                Intent intent = new Intent(this, SessionHolder.getInstance().getSession().getSetupScreen());
                startActivity(intent);
                finish();
            } catch (Exception ex)
            {logger.error(ex.getMessage(), ex);}
        } else if (requestCode == 2000) {
            try {
                if (resultCode == RESULT_OK) {
                    // A picker result without a URI is ignored and leaves the activity waiting.
                    if (data.getData() == null) {
                        return;
                    }
                    DocumentFile uriFileInfo = DocumentFile.fromSingleUri(this, data.getData());
                    // The picked file is accepted only if its name matches the user base name and
                    // its path contains "/<package name>/"; it is then copied to cache by a task
                    // tagged importar_base_usuario, the event update reacts to.
                    if (uriFileInfo.getName().equals(getString(R.string.nome_base_user)) &&
                            uriFileInfo.getUri().getPath().contains("/" + getApplicationContext().getPackageName() + "/")) {
                        new UriDownloadTask(this , CopyDestination.cache, AppEvent.importar_base_usuario).execute(data.getData());
                    } else {
                        AppUtils.showImportDialog(String.format(getString(R.string.selecionar_arquivo_user_correto),
                                        getString(R.string.nome_base_user),
                                        AppUtils.findLargestUserDb(),
                                        getString(R.string.nome_base_user)),
                                "*/*",
                                2000,
                                AppEvent.cancelou_selecionar_base_user,
                                this);
                    }
                } else {
                    // A cancelled picker reopens the same dialog rather than moving on.
                    AppUtils.showImportDialog(String.format(getString(R.string.selecionar_arquivo_user_correto),
                                    getString(R.string.nome_base_user),
                                    AppUtils.findLargestUserDb(),
                                    getString(R.string.nome_base_user)),
                            "*/*",
                            2000,
                            AppEvent.cancelou_selecionar_base_user,
                            this);
                }
            } catch (Exception ex) {
                try {
                    logger.error(ex.getMessage(), ex);
                    AppUtils.showImportDialog(String.format(getString(R.string.selecionar_arquivo_user_correto),
                                    getString(R.string.nome_base_user),
                                    AppUtils.findLargestUserDb(),
                                    getString(R.string.nome_base_user)),
                            "*/*",
                            2000,
                            AppEvent.cancelou_selecionar_base_user,
                            this);
                } catch (Exception exx) {logger.error(exx.getMessage(), exx);}
            }
        } else if (requestCode == 3000) {
            try {
                // Used only to tell the user where to look when the picker has to be shown again.
                String downloadPath = Environment.getExternalStorageDirectory() + "/Download/";
                try {
                    if (data.getData() != null) {
                        DocumentFile uriFileInfo = DocumentFile.fromSingleUri(this, data.getData());

                        // Only a file whose name equals the stored database name is copied into
                        // the data directory; the task is tagged transferir_base_download, which
                        // update maps to checkStorageSpace.
                        if (uriFileInfo.getName().equals(SettingsStore.getDatabaseName(this))) {
                            new UriDownloadTask(this, CopyDestination.dados, AppEvent.transferir_base_download).execute(data.getData());
                        } else {
                            AppUtils.showImportDialog(String.format(getString(R.string.selecionar_arquivo_download_correto), SettingsStore.getDatabaseName(this), downloadPath, SettingsStore.getDatabaseName(this)), "*/*", 3000, AppEvent.cancelou_selecionar_base_download, this);
                        }
                    }
                } catch (Exception e) {
                    // A null result Intent or unreadable file info ends up here and the picker is
                    // shown again.
                    logger.error(e.getMessage(), e);
                    AppUtils.showImportDialog(String.format(getString(R.string.selecionar_arquivo_download_correto), SettingsStore.getDatabaseName(this), downloadPath, SettingsStore.getDatabaseName(this)), "*/*", 3000, AppEvent.cancelou_selecionar_base_download, this);
                }
            } catch (Exception ex)
            {logger.error(ex.getMessage(), ex);}
        }
    }

    /**
     * Registers as a MessageBus observer before any step that can post events, wires the views
     * with progress hidden, shows the version name, copies the chord database once per install
     * through its first getInstance call, and then starts the base check chain.
     */
    @Override
    protected void onCreate(Bundle savedInstance) {

        super.onCreate(savedInstance);
        try
        {
            setContentView(R.layout.layout_splashscreen_downloader);
            MessageBus.getInstance().addObserver(this);
            splashActivity = this;
            OrientationHelper.adjustOrientationIfLandscape(this);
            if (SettingsStore.isForcePortrait(this)) {
                OrientationHelper.adjustOrientation(this);
            }
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            versionText = findViewById(R.id.textVersaoSplashInicial);
            progressBar = findViewById(R.id.progressBarEtapa);
            progressBar.setMax(100);
            downloadLabel = findViewById(R.id.textViewDownload);
            percentText = findViewById(R.id.textViewPorcentagem);
            timeRemainingText = findViewById(R.id.textViewTempoRestante);
            speedText = findViewById(R.id.textViewVelocidadeDownload);
            statusText = findViewById(R.id.statusText);
            setProgressVisible(false);

            try {
                versionText.setText(String.format(getString(R.string.versao_2_pontos_texto),
                        this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName));
            }
            catch (PackageManager.NameNotFoundException e) {
                logger.error(e.getMessage(), e);
            }

            // The flag is set after getInstance returns, so an exception there leaves it unset and
            // the copy is retried on the next launch.
            if (!SettingsStore.isChordBaseCopied(this)) {
                ChordDatabase.getInstance(this);
                SettingsStore.setChordBaseCopied(true, this);
            }
            checkExistingBase();
        } catch (Exception ex)
        {logger.error(ex.getMessage(), ex);}
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering keeps the bus from calling update on a destroyed activity.
        MessageBus.getInstance().deleteObserver(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed and replaced by a confirmation dialog, so the setup flow is not left by
        // accident.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            ExitConfirmTask verificaSair = new ExitConfirmTask(this);
            verificaSair.execute(null, null, null);
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onResume() {
        // The stub exists only on the downloader-service path; connecting in onResume and
        // disconnecting in onStop ties service callbacks to the visible activity.
        if (downloaderClient != null)
            downloaderClient.connectClient(this);
        super.onResume();
    }

	@Override
    protected void onStop() {
        if (downloaderClient != null)
            downloaderClient.disconnectClient(this);
        super.onStop();
    }

    /**
     * Deletes leftover base files from older versions and removes the OBB copy of the current base
     * when a storage copy also exists. It then checks free space before any new base is copied or
     * downloaded, and continues to prepareBase when space suffices or data was already migrated.
     * Otherwise it shows a non-cancelable dialog that ends the process.
     */
    public void checkStorageSpace() {
        try {
            int blockSize;
            double availableBlocks;
            AppUtils.getStoragePath(this);
            String longDbName = String.format(getString(R.string.nome_base_v2000), getPackageName());
            String longDbPath = AppUtils.getObbPath(this) + String.format(getString(R.string.nome_base_v2000), getPackageName());
            String midDbPath = AppUtils.getStoragePath(this) + String.format(getString(R.string.nome_base_v3000), getPackageName());
            String midDbObbPath = AppUtils.getObbPath(this) + String.format(getString(R.string.nome_base_v3000), getPackageName());
            String newDbPath = AppUtils.getStoragePath(this) + String.format(getString(R.string.nome_base_v3100000), getPackageName());
            String newDbObbPath = AppUtils.getObbPath(this) + String.format(getString(R.string.nome_base_v3100000), getPackageName());
            String oldDbPath = AppUtils.getStoragePath(this) + getString(R.string.nome_base_extra_antiga);
            boolean longDbExists = AppUtils.fileExistsOrDelete(longDbPath, this);
            boolean midDbExistsInObb = AppUtils.fileExistsOrDelete(midDbObbPath, this);
            boolean midDbExistsInStorage = AppUtils.fileExistsOrDelete(midDbPath, this);
            boolean newDbExistsInObb = AppUtils.fileExistsOrDelete(newDbObbPath, this);
            boolean newDbExistInStorage = AppUtils.fileExistsOrDelete(newDbPath, this);
            boolean oldDbExists = AppUtils.fileExistsOrDelete(oldDbPath, this);
            double oldBaseSize = AppUtils.getFileSizeMb(oldDbPath);

            if (longDbExists) {
                try {
                    AppUtils.deleteRecursively(new File(longDbPath));
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }

            if (midDbExistsInObb) {
                try {
                    AppUtils.deleteRecursively(new File(midDbObbPath));
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }

            if (midDbExistsInStorage) {
                try {
                    AppUtils.deleteRecursively(new File(midDbPath));
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }

            // The OBB copy is deleted only when the storage copy also exists, so one copy of the
            // current base always remains.
            if (newDbExistsInObb && newDbExistInStorage) {
                try {
                    AppUtils.deleteRecursively(new File(newDbObbPath));
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }
            }


            if (Environment.getExternalStorageDirectory() == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setCancelable(false);
                builder.setMessage(getString(R.string.inserir_cartao_sd))
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Process.killProcess(Process.myPid());
                            }
                        });
                builder.setTitle(getString(R.string.sd_card));
                builder.setIcon(R.drawable.icon48x48);
                builder.show();
            }

            StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());

            // availableBlocks is a double, so the product with blockSize is computed in floating
            // point and cannot overflow int on large volumes.
            availableBlocks = stat.getAvailableBlocks();
            blockSize = stat.getBlockSize();

            // Free space in MB: 524,288 blocks of 4,096 bytes give 2,147,483,648 / 1,048,576 =
            // 2,048.
            double size = availableBlocks * blockSize / (1024.0 * 1024.0);
            boolean dataMigrated = SettingsStore.isDataMigrated(this);
            Integer limiteAparelho = SettingsStore.getBaseSizeLimit(this);
            double requiredSize = 0.0;
            if (!dataMigrated) {
                //adicionar tamanho da base
                if (!newDbExistInStorage)
                    requiredSize = limiteAparelho;
                // The device size limit from settings is required only when the current base is
                // not yet in storage, and the size of the old extra base is added on top; with a
                // limit of 1,500 and an old base of 200 the requirement is 1,700 MB, so 2,048 free
                // passes.
                if (oldDbExists) {
                    requiredSize += oldBaseSize;
                }
                if (size < requiredSize) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage(String.format(getString(R.string.liberar_espaco), requiredSize))
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Process.killProcess(Process.myPid());
                                }
                            });
                    builder.setTitle(getString(R.string.memoria));
                    builder.setCancelable(false);
                    builder.setIcon(R.drawable.icon48x48);
                    builder.show();
                } else {
                    prepareBase();
                }
            } else {
                prepareBase();
            }
        } catch (Exception ex)
        {logger.error(ex.getMessage(), ex);}

    }

    /**
     * Immutable description of an expansion file: whether it is required, its version and its size
     * in bytes.
     */
    private static class BaseFileSpec {
        public final boolean isRequired;
        public final int version;
        public final long size;

        BaseFileSpec(boolean fileIsRequired, int fileVersion,
                     long fileSize) {
            this.isRequired = fileIsRequired;
            this.version = fileVersion;
            this.size = fileSize;
        }
    }

    /**
     * Posted to the UI thread because it is called from task callbacks and the service path. "Yes"
     * opens the problem-base screen with the DatabaseVersion.v3100000 ordinal under "problemaBase"
     * and finishes; "No" ends the process; the dialog cannot be cancelled.
     */
    public void showCorruptedDialog() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(SplashScreenDownloader.this);
                builder.setMessage(R.string.base_corrompida)
                        .setPositiveButton(R.string.sim,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent it = new Intent(
                                                SplashScreenDownloader.this,
                                                SessionHolder.getInstance().getSession().getProblemBaseScreen());
                                        it.putExtra("problemaBase",
                                                DatabaseVersion.v3100000.ordinal());
                                        startActivity(it);
                                        finish();
                                    }
                                }
                        ).setNegativeButton(R.string.nao,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Process.killProcess(Process.myPid());
                            }
                        }
                );
                builder.setTitle(SplashScreenDownloader.this.getString(R.string.configuracao));
                builder.setIcon(R.drawable.icon48x48);
                builder.setCancelable(false);
                builder.show();
            }
        });
    }

    /**
     * MessageBus callback that resumes the flow after asynchronous copies or cancelled pickers. A
     * finished user-base import opens the backup restore screen for result 1234 with the path from
     * the first argument; a finished or cancelled download-base transfer re-runs
     * checkStorageSpace; a cancelled user-base pick goes to setup. The cast happens before the
     * source check, so a payload of another type throws, and the exception is only logged.
     */
    @Override
    public void update(Observable observable, Object data) {
        try {
            MethodCallSpec methodCallSpec = (MethodCallSpec) data;
            if (observable instanceof MessageBus) {
                if (methodCallSpec.getDirection() == AppEvent.importar_base_usuario) {
                    Intent intent = new Intent(this.splashActivity, SessionHolder.getInstance().getSession().getBackupRestoreScreen());
                    intent.putExtra("pathBackup", methodCallSpec.getArgs().get(0).toString());
                    startActivityForResult(intent, 1234);
                } else if (methodCallSpec.getDirection() == AppEvent.transferir_base_download ||
                        methodCallSpec.getDirection() == AppEvent.cancelou_selecionar_base_download) {
                    checkStorageSpace();
                } else if (methodCallSpec.getDirection() == AppEvent.cancelou_selecionar_base_user) {
                    startActivity(new Intent(this.splashActivity, SessionHolder.getInstance().getSession().getSetupScreen()));
                    finish();
                }
            }
        } catch (Exception ex) {logger.error(ex.getMessage(), ex);}
    }

    /**
     * Lower bound of the accepted base version range, inclusive; protected so subclasses can
     * change it.
     */
    protected Integer getMinVersion() {
        return 0;
    }

    /**
     * Upper bound of the accepted base version range, inclusive; a base at 3100000 passes and
     * 3100001 fails.
     */
    protected Integer getMaxVersion() {
        return 3100000;
    }

    /**
     * Reads the version from the database opened by DatabaseProvider and accepts it when it lies
     * within getMinVersion and getMaxVersion. Otherwise it shows a non-cancelable dialog whose OK
     * ends the process and returns false. An exception returns false without any dialog.
     */
    public boolean isBaseVersionValid() {
        try {
            Database database = DatabaseProvider.getDatabase(this);
            Integer minVersion = this.getMinVersion();
            Integer maxVersion = this.getMaxVersion();

            if (database.getDatabaseVersion() >= minVersion &&
                    database.getDatabaseVersion() <= maxVersion) {
                return true;
            }

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(this.getString(R.string.base_incompativel))
                    .setPositiveButton(this.getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            //exit
                                            Process.killProcess(Process.myPid());
                                        }
                                    });
                                }
                            });
            builder.setIcon(R.drawable.icon48x48);
            builder.setTitle(this.getString(R.string.base_invalida_titulo));
            builder.setCancelable(false);
            builder.show();
            return false;
        } catch (Exception ex) {
            logger.error(ex.getMessage(), ex);
            return false;
        }
    }

    /**
     * Confirmation shown when Back is pressed. The background step does nothing, so all the work
     * happens in onPreExecute on the UI thread: "Sim" finishes the given activity and "Não" only
     * closes the dialog.
     */
    public class ExitConfirmTask extends AsyncTask<Object, Object, Object> {

        private Activity activity;
        private AlertDialog.Builder dialogBuilder;

        public ExitConfirmTask(Activity activity) {
            this.activity = activity;
        }

        @Override
        protected Object doInBackground(Object... objects) {
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Dropping the builder reference does not close the dialog, which stays up until the
            // user answers it.
            if (dialogBuilder != null)
                dialogBuilder = null;
        }

        @Override
        protected void onPreExecute() {

            dialogBuilder = new AlertDialog.Builder(activity);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setMessage("Deseja sair do App e cancelar a configuração?")
                    .setPositiveButton("Sim", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            activity.finish();
                        }
                    });
            dialogBuilder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    return;
                }
            });
            dialogBuilder.setIcon(R.drawable.icon48x48);
            dialogBuilder.show();

        }
    }

    /**
     * Downloads the base over HTTP to dvFile, reporting status and percentage through
     * onProgressUpdate. It resolves one redirect by hand and then streams the body. onPostExecute
     * then validates the new file and either continues to the next screen or shows the
     * corrupted-base dialog.
     */
    private class BaseDownloadTask extends AsyncTask<Object, Object, Object> {
        /**
         * Content length from the second connection; stays 0 or becomes -1 when unknown, and then
         * onProgressUpdate skips the percentage.
         */
        private int totalLen;
        private SplashScreenDownloader activity;
        private String downloadurl;
        private String dvFile;
        /**
         * URL actually downloaded: the Location header of a 3xx answer, or the original URL
         * otherwise.
         */
        private String resolvedDownloadUrl;
        private String currentState;
        /**
         * Bytes written so far; updated on the worker thread and read in onProgressUpdate.
         */
        private int downloaded;

        public BaseDownloadTask(String download, String dvFile, SplashScreenDownloader activity) {

            // The resource link is turned into the final download address by ControlaVolley before
            // any connection is made.
            this.downloadurl = ControlaVolley.getInstance().getBaseDownloadUrl(download);
            this.dvFile = dvFile;
            this.activity = activity;
        }

        /**
         * Returns a Boolean that onPostExecute casts back; any exception during connection,
         * redirect or copy yields false.
         */
        @Override
        protected Boolean doInBackground(Object... params) {
            try {
                currentState = getString(R.string.state_connecting);
                publishProgress();

                URL uurl = new URL(downloadurl);
                HttpURLConnection con = (HttpURLConnection) uurl.openConnection();
                // Redirects are not followed here so the Location header of a 3xx answer can be
                // read and rewritten before the real request.
                con.setInstanceFollowRedirects(false);
                con.connect();

                InputStream rl = con.getInputStream();

                if (con.getResponseCode() >= 300 && con.getResponseCode() < 400) {
                    this.resolvedDownloadUrl = con.getHeaderField("Location");
                }
                else {
                    this.resolvedDownloadUrl = downloadurl;
                }

                IOUtils.close(con);
                // The text "redir" in the resolved URL is replaced by "download" before the second
                // request is made.
                this.resolvedDownloadUrl = this.resolvedDownloadUrl.replace("redir", "download");
                URL url = new URL(this.resolvedDownloadUrl);

                // This second connection uses the default redirect handling, so any further
                // redirects are followed automatically.
                URLConnection conection = url.openConnection();
                conection.connect();
                this.totalLen = conection.getContentLength();
                this.downloaded = 0;

                currentState = getString(R.string.state_downloading);
                publishProgress();

                try (BufferedInputStream bis = new BufferedInputStream(conection.getInputStream());
                     FileOutputStream outputStream = new FileOutputStream(this.dvFile)) {
                    byte data[] = new byte[1024];
                    int count;
                    int ln = 0;
                    while ((count = bis.read(data, 0, 1024)) != -1) {

                        this.downloaded += count;

                        outputStream.write(data, 0, count);
                        ln++;
                        // Progress is published every 80 reads of up to 1,024 bytes and once more
                        // when the total is reached; a 10,240-read file yields 128 updates.
                        if (ln % 80 == 0 || this.downloaded == this.totalLen) {
                            publishProgress();
                        }
                    }
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                    return false;
                }
                return true;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                return false;
            }
        }

        /**
         * Runs on the UI thread. A failed download shows the corrupted-base dialog. On success the
         * database instance is reset so the next access opens the new file, and only a base with
         * data and a valid version moves on to openNextScreen.
         */
        @Override
        protected void onPostExecute(Object result) {
            try {
                if (!(Boolean) result)
                {
                    statusText.setText(getString(R.string.state_failed));
                    this.activity.showCorruptedDialog();
                }
                else
                {
                    statusText.setText(getString(R.string.state_completed));
                    DatabaseProvider.getDatabase(ApplicationCifrasOffline.getAppContext()).resetInstance();

                    if (new LocalDatabaseChecker().hasData(this.activity) && this.activity.isBaseVersionValid()) {
                        this.activity.openNextScreen();
                    } else {
                        this.activity.showCorruptedDialog();
                    }
                }
            } catch (Exception ex) {logger.error(ex.getMessage(), ex);}
        }

        /**
         * Deletes any previous file at the target path before downloading, shows the progress
         * views but hides time and speed, which this path never computes, and clears the counters.
         */
        @Override
        protected void onPreExecute() {

            try {
                FileHelper.deleteFile(new File(this.dvFile));
                this.activity.setProgressVisible(true);
                timeRemainingText.setVisibility(View.GONE);
                speedText.setVisibility(View.GONE);
                String downloadString = getString(R.string.baixando_base_onedrive);
                downloadLabel.setText(downloadString);
                statusText.setText(getString(R.string.state_idle));
                this.downloaded = 0;
                this.totalLen = 0;
            }
            catch (Exception ex)
            {logger.error(ex.getMessage(), ex);}
        }

        /**
         * Always shows the current state text; the percentage is shown only when the content
         * length is known, for example 25,000,000 of 100,000,000 bytes gives 25 followed by the
         * formatted byte counts.
         */
        @Override
        protected void onProgressUpdate(Object... values) {
            try {
                if (this.totalLen > 0) {
                    double dp = 100.0 * this.downloaded / this.totalLen;
                    progressBar.setMax(100);
                    progressBar.setProgress((int) dp);

                    String downloaded = String.format(getString(R.string.percentual2casas), dp);

                    downloaded += " (" + DownloadHelper.formatProgress(this.downloaded, this.totalLen) + ")";

                    percentText.setText(downloaded);
                }
                statusText.setText(currentState);
            }
            catch (Exception ex)
            {logger.error(ex.getMessage(), ex);}
        }
    }
}
