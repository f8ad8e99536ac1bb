package app.chords.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.gardetix.modelo.CurrentHolder;

import app.cifras.Instrument;
import app.util.SettingsStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Controlar os acordes dentro da base de dados e definir qual instrumento usar
 */
public class ChordDatabase extends SQLiteOpenHelper {
    /**
     * Static, and overwritten by every constructor call with the chord asset for the current
     * instrument.
     */
    private static String assetName = "acordes.obb";
    private static final Logger log = Logger.getLogger(ChordDatabase.class);
    /**
     * The copy always lands at data directory + "coff", whatever the instrument. databaseExists
     * checks only this path, so a copy made for one instrument stays in use after the instrument
     * changes, until deleteDatabase removes it.
     */
    private static String fileSuffix = "coff";
    private static ChordDatabase instance;
    private static SQLiteDatabase database;
    private static List<String> chordNames;
    /**
     * Static and shared by every instance; it changes only through setClosed.
     */
    private static boolean closed;
    private Context context;
    private String databaseDir;

    /**
     * Construtor privado do gerente da base de dados: escolhe o ficheiro de acordes do instrumento
     * e abre ou copia a base de dados
     *
     * @param context contexto da aplicação
     */
    private ChordDatabase(Context context) {
        super(context, assetName, null, 1);
        String assetName;

        // Definir qual instrumento vai ser usado pelos acordes
        if (CurrentHolder.getCurrent() == Instrument.cavaco) {
            assetName = "acordesCavaco.obb";
            ChordDatabase.assetName = assetName;
        } else if (CurrentHolder.getCurrent() == Instrument.violao) {
            assetName = "acordes.obb";
            ChordDatabase.assetName = assetName;
        } else if (CurrentHolder.getCurrent() == Instrument.ukulele) {
            assetName = "acordesUkulele.obb";
            ChordDatabase.assetName = assetName;
        } else {
            ChordDatabase.assetName = "acordes.obb";
        }

        this.context = context;
        databaseDir = SettingsStore.getDataDirectory(context);

        // The asset is copied when there is no copy yet; getInstance then opens the file.
        copyIfMissing();
    }

    /**
     * Verificar se existe a base de dados
     *
     * @return se a base de dados existe
     */
    private boolean databaseExists() {
        boolean exists = false;

        try {
            // Only the file's presence is checked, so a partial or stale file counts as present.
            String name = SettingsStore.getDataDirectory(context) + fileSuffix;
            File dbFile = new File(name);
            exists = dbFile.exists();
        } catch (SQLiteException e) {
            log.error(e.getMessage(), e);
        }

        return exists;
    }

    /**
     * Copiar a base de dados a partir da pasta assets
     *
     * @throws IOException exception
     */
    private void copyFromAssets() throws IOException {
        String path = databaseDir + fileSuffix;
        try (InputStream inputStream = context.getAssets().open(assetName);
             OutputStream outputStream = new FileOutputStream(path)) {
            // Copies in 1 MiB blocks and overwrites any file already at the path.
            byte[] buffer = new byte[1024 * 1024];
            int length;
            while ((length = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, length);
            }

            outputStream.flush();
        }
    }

    /**
     * Obter a unica instancia do gerente de base de dados
     *
     * @return instância única
     */
    public static ChordDatabase getInstance(Context context) {
        // On the first call the file is opened here. If there is still no handle, the helper's
        // writable database is created, the asset is copied, and the file is reopened read-only.
        if (instance == null) {
            instance = new ChordDatabase(context);

            try {
                instance.openDatabase();
            } catch (SQLException e) {
                log.error(e.getMessage(), e);
            }

            if (database == null) {
                try {
                    database = instance.getWritableDatabase();
                    instance.copyFromAssets();
                } catch (Exception e) {
                    log.error(e.getMessage(), e);
                }

                try {
                    instance.openDatabase();
                } catch (SQLException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

        // Reopens after close(). Open failures are only logged, so the handle can still be
        // unusable.
        if (instance.isClosed()) {
            try {
                instance.openDatabase();
            } catch (SQLException e) {
                log.error(e.getMessage(), e);
            }
        }

        return instance;
    }

    /**
     * Fechar a base de dados
     */
    @Override
    public synchronized void close() {
        // The closed flag is set only when there was a handle to close.
        if (database != null) {
            database.close();
            setClosed(true);
        }

        super.close();
    }

    /**
     * The schema comes from the copied asset, so nothing is created or upgraded here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }


    /**
     * Copiar a base de dados dos assets se ela ainda não existir
     */
    public void copyIfMissing() {
        if (databaseExists()) {
            // Existing database; do nothing
        } else {
            this.getReadableDatabase();

            // An IOException is only logged, so the file may be missing or partial afterwards.
            try {
                this.copyFromAssets();
            } catch (IOException e) {
                log.error(e.getMessage(), e);
            }
        }
    }

    /**
     * Obter todos os acordes do banco de dados
     *
     * @return lista com todos os acordes
     * @throws Exception exception
     */
    public List<String> getChordNames() throws Exception {
        Cursor cursor = null;

        try {
            // Names are cached statically after the first call. deleteDatabase resets the cache;
            // an instrument change alone does not.
            if (chordNames != null) {
                return chordNames;
            }

            chordNames = new ArrayList<>();
            // Runs through the static instance, sorted by chord name, and keeps only
            // acor_nm_acorde.
            cursor = instance.query("acorde",
                    new String[]{"acor_cd_acorde", "acor_nm_acorde"},
                    null, null, null, null, "acor_nm_acorde", null);

            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    chordNames.add(cursor.getString(1));
                    cursor.moveToNext();
                }
            }

            return chordNames;
        } catch (Exception e) {
            throw new Exception(e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Se a base de dados está fechada
     *
     * @return boolean
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Open the database
     */
    public void openDatabase() {
        // Always opens read-only. It throws SQLException when the file is missing, and the callers
        // here catch and log it.
        database = SQLiteDatabase.openDatabase(
                SettingsStore.getDataDirectory(context) + fileSuffix, null, SQLiteDatabase.OPEN_READONLY);
        setClosed(false);
    }

    /**
     * Querying the chords DB
     *
     * @param table  table-name
     * @param fields field list
     * @param where  statement
     * @param args   array with arguments
     * @param a      group by
     * @param b      having
     * @param order  order/sort
     * @param limit  limit
     * @return cursor from chords DB
     * @throws Exception e
     */
    public Cursor query(String table, String[] fields, String where, String[] args, String a, String b, String order, String limit) throws Exception {
        try {
            return database.query(table, fields, where, args, a, b, order, limit);
        } catch (Exception e) {
            throw new Exception(e);
        }
    }

    /**
     * Delete database
     */
    public void deleteDatabase() {
        try {
            // Closes and clears the singleton, the handle and the name cache, so the next
            // getInstance rebuilds them and copies the asset for the current instrument.
            close();
            instance = null;
            database = null;
            chordNames = null;
            String path = SettingsStore.getDataDirectory(context) + fileSuffix;
            File file = new File(path);
            file.delete();
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Set is Database closed
     *
     * @param closed boolean
     */
    public void setClosed(boolean closed) {
        ChordDatabase.closed = closed;
    }
}
