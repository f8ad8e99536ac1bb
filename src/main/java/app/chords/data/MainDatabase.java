package app.chords.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.SettingsStore;

import org.apache.log4j.Logger;

/**
 * Main database
 */
public class MainDatabase extends SQLiteOpenHelper {

    private final Context context;
    private static final Logger log = Logger.getLogger(MainDatabase.class);
    /**
     * Static, and set in the constructor to "main.2000.<package name>.obb".
     */
    private static String databaseName;
    private static MainDatabase instance;
    private static SQLiteDatabase database;
    /**
     * Per instance here, whereas ChordDatabase shares its flag statically.
     */
    private boolean closed;
    private String databaseDir;

    /**
     * Construtor do gerente da base de dados, define o nome e a pasta da base de dados
     *
     * @param context contexto da aplicação
     */
    public MainDatabase(Context context) {
        super(context, databaseName, null, 1);

        //Define o nome da base de dados usando o nome do pacote da APP
        databaseName = "main.2000." + context.getApplicationContext().getPackageName() + ".obb";
        this.context = context;
        databaseDir = SettingsStore.getDataDirectory(context);
    }


    /**
     * Obter a unica instancia do gerente de base de dados
     *
     * @return instância única
     */
    public static MainDatabase getInstance(Context context) {
        // Same steps as ChordDatabase, but nothing is copied. openOrCreateDatabase creates an
        // empty file when none exists.
        if (instance == null) {
            instance = new MainDatabase(context);

            try {
                instance.openDatabase();
            } catch (SQLException e) {
                log.error(e.getMessage(), e);
            }

            if (database == null) {
                try {
                    database = instance.getWritableDatabase();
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

        // Reopens after close(). Failures are only logged.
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
     * Querying the main DB
     *
     * @param query query string
     * @return cursor from main DB
     * @throws Exception e
     */
    public Cursor rawQuery(String query) throws Exception {
        try {
            // The query text runs as given, with no bind arguments.
            return database.rawQuery(query, null);
        } catch (Exception e) {
            throw new Exception(e);
        }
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
     * No schema is created or upgraded here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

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
        // Opens read-write at databaseDir + databaseName, creating the file if it is absent.
        MainDatabase.database = SQLiteDatabase.openOrCreateDatabase(databaseDir + databaseName, null);
        setClosed(false);

    }

    /**
     * Querying the main DB
     *
     * @param table  table-name
     * @param fields field list
     * @param where  statement
     * @param args   array with arguments
     * @param a      group by
     * @param b      having
     * @param order  order/sort
     * @param limit  limit
     * @return cursor from main DB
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
     * Set is Database closed
     *
     * @param closed boolean
     */
    public void setClosed(boolean closed) {
        this.closed = closed;
    }

}
