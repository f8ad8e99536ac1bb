/*
 * Opens the app's SQLite file once per process, builds the schema, indexes and seed genres on
 * first run, and exposes thin query, insert and update wrappers used by the DAO classes. The
 * constructor calls createDatabase, which either creates everything on a new file or patches an
 * existing one according to flags kept in SettingsStore. All operations run on one static
 * SQLiteDatabase shared by every instance. Failures inside the wrappers are logged and rethrown
 * through sneakyThrow, so callers see the original checked exception without a throws clause.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gardetix.ApplicationCifrasOffline;
import com.cydetro.R;

import app.db.Database;
import app.util.SettingsStore;
import app.model.Genre;

import java.io.File;
import java.util.Locale;

import org.apache.log4j.Logger;

public class DatabaseHelper extends SQLiteOpenHelper implements Database
{
	protected final Logger logger = Logger.getLogger(getClass());

	/**
	 * Static so that instances created by reopen or resetInstance reassign the same connection
	 * that every wrapper method uses.
	 */
	protected static SQLiteDatabase database;
	/**
	 * Passed to SQLiteOpenHelper and written into the file by createTables; getDatabaseVersion
	 * reads back whatever the file holds.
	 */
	protected static Integer version = 3100000;
	protected static DatabaseHelper instance = null;
	protected String dbName;
	protected Context context;
	
	private DatabaseHelper(Context context, Integer version) {
		// The database name comes from a string resource, and the same value is kept in dbName to
		// build the file path in createDatabase.
		super(context, context.getString(R.string.nome_base_user), null, version);
		this.context = context;
		this.dbName = context.getString(R.string.nome_base_user);
		try
		{
			if(!createDatabase())
			{
				throw new Exception("Não foi possível criar a base de dados.");
			}
			// onCreate and onUpgrade are empty, so this call creates no schema; tables exist only
			// because createDatabase ran just before.
			this.getWritableDatabase();
		}catch(Throwable t)
		{
			// Any failure, including the "could not create" exception above, leaves the
			// constructor through sneakyThrow without a checked throws clause.
			throw sneakyThrow(t);
		}
	}
	
	public static Database getInstance(Context context) {
		if(instance == null) {
			// The application context is stored, so the singleton does not hold on to an Activity
			// passed by a caller.
			instance = new DatabaseHelper(context.getApplicationContext(), version);
		}
		return instance;
	}

	public static Database getDatabase(Context context) {
		return getInstance(context);
	}

	public boolean createArtistIndex() {
        database.execSQL("CREATE INDEX IF NOT EXISTS indice_artista " +
                "ON artista " +
                "(arti_cd_artista,arti_nm_artista);");
        return true;
    }

	public boolean createGenreIndex() {
        database.execSQL("CREATE INDEX IF NOT EXISTS indice_genero " +
                "ON genero " +
                "(gene_cd_genero);");
        return true;
    }
	
	/**
	 * The index methods do not catch their own errors, so the first failure stops the sequence and
	 * skips setIndexesCreated. createDatabase then tries again on the next start, which works
	 * because every index uses IF NOT EXISTS.
	 */
	public boolean createIndexes() {
		try	{
			createArtistIndex();
			createSongIndex();
			createChordIndex();
			createGenreIndex();
			createRepertoireIndex();
			createRepertoireSongIndex();
			createFavoriteArtistIndex();
			createFavoriteSongIndex();
			createRecentIndex();

			SettingsStore.setIndexesCreated(true, context);
			return true;
		}catch(Exception e) {
			logger.error(e.getMessage(), e);
			return false;
		}
	}
	
	public boolean createArtistTable() {
		try	{
			database.execSQL
					( "CREATE TABLE artista ("
					+ "\tarti_cd_artista     INTEGER PRIMARY KEY," +
					 "   gene_cd_genero      INTEGER, " +
					 "\tarti_nm_artista     COLLATE NOCASE," +
					 "    arti_vl_letra       TEXT NOT NULL," +
					 "   arti_vl_acesso      INTEGER DEFAULT ( 0 ));");
            return true;
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	public boolean createChordTable() {
		try
		{
			database.execSQL
					( "CREATE TABLE cifra ("
					+ "\tcifr_cd_cifra \t\tINTEGER PRIMARY KEY AUTOINCREMENT, " +
					 "\tmusi_cd_musica \t\tINTEGER NOT NULL, " +
					 "\tcifr_bb_cifra  \t\tBLOB    NOT NULL, " +
					 "\tcifr_tx_afinacao\tTEXT, " +
					 "\tcifr_vl_capo\t\tINTEGER DEFAULT ( 0 ), " +
					 "\tcifr_tx_tom\t\t\tTEXT);");
            return true;
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	public boolean createFavoriteArtistTable() {
		try
		{
			database.execSQL
					( "CREATE TABLE favorito_artista ( "
					+ "\t\tfaar_cd_favorito \tINTEGER PRIMARY KEY, " +
					 "\t    arti_cd_artista  \tINTEGER, " +
					 "\t    faar_vl_tipo_base  \tINTEGER NOT NULL);");
            return true;
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	public boolean createFavoriteSongTable() {
		try
		{
			database.execSQL
					( "CREATE TABLE favorito_musica ( "
					+ "\t\tfamu_cd_favorito \tINTEGER PRIMARY KEY," +
					 "\t\tarti_cd_artista  \tINTEGER, " +
					 "\t\tmusi_cd_musica   \tINTEGER," +
					"        famu_vl_tipo_base  \tINTEGER NOT NULL); ");
            return true;
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	public boolean createGenreTable() {
		try
		{
			database.execSQL
					( "CREATE TABLE genero ("
					+ "\tgene_cd_genero  INTEGER PRIMARY KEY," +
					 "\tgene_nm_genero  COLLATE NOCASE);");
            return true;
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	public boolean createSongTable() {
		try
		{
			database.execSQL
					( "CREATE TABLE musica ( "
					+ "\tmusi_cd_musica   INTEGER PRIMARY KEY,"	   +
					  "\tarti_cd_artista  NUMERIC,"				   +
					  "\tmusi_nm_musica   COLLATE NOCASE,  "  +
					  " musi_vl_tipo     INTEGER DEFAULT ( 0 ),  "  +
					  " musi_vl_acesso   INTEGER DEFAULT ( 0 ))" );
            return true;
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			return false;
		}
	}
	public boolean createRecentTable() {
		try
		{
			// IF NOT EXISTS lets createDatabase run this on an existing file whose flag was never
			// set, without failing if the table is already present.
			database.execSQL
					( "CREATE TABLE IF NOT EXISTS recente ( "
					+ "\t\trece_cd_recente \tINTEGER PRIMARY KEY," +
					 "\t\tarti_cd_artista  \tINTEGER, " +
					 "\t\tmusi_cd_musica   \tINTEGER," +
					"        rece_vl_tipo_base  \tINTEGER NOT NULL); ");
			// The flag is set only after the statement succeeds, so a failed attempt is retried on
			// the next open.
			SettingsStore.setRecentTableCreated(true, context);
            return true;
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	public boolean createRepertoireTable() {
		try
		{
			database.execSQL
					( "CREATE TABLE repertorio ( "
					+ "\t\trepe_cd_repertorio INTEGER PRIMARY KEY AUTOINCREMENT, " +
					 "\t\trepe_nm_repertorio TEXT    NOT NULL UNIQUE);");
            return true;
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	public boolean createRepertoireSongTable() {
		try
		{
			// Each repertoire entry must reference an existing repertorio row; remu_vl_ordem holds
			// the song's position within the repertoire.
			database.execSQL
					( "CREATE TABLE repertorio_musica ( "
					+ "\t\tremu_cd_codigo     INTEGER PRIMARY KEY AUTOINCREMENT,"     +
					  "\t\trepe_cd_repertorio INTEGER NOT NULL CONSTRAINT 'fk_repertorio' REFERENCES repertorio ( repe_cd_repertorio ), " +
					  "\t\tmusi_cd_musica     INTEGER NOT NULL,"   +
					  "       remu_vl_tipo_base  INTEGER NOT NULL,"+
					  "\t\tremu_vl_ordem      INTEGER NOT NULL);" );

            return true;
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	public boolean createViewerTable() {
		try
		{
			database.execSQL
					( "CREATE TABLE visualizador ("
					+ "\t\tmusi_cd_musica \t   INTEGER NOT NULL," +
					  "       visu_vl_tipo_base  INTEGER NOT NULL," +
					 "\t\tvisu_vl_rolagem INTEGER DEFAULT ( 16 ), " +
					 "\t\tvisu_vl_tamanho_fonte INTEGER, " +
					  "\t\tvisu_vl_mp3 TEXT, " +
					  "\t\tvisu_vl_video TEXT, " +
					 "\t\tvisu_vl_anotacao TEXT);");
            return true;
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	public boolean createTables() {
		try {
			// The version and locale are set before any table exists. The create methods log their
			// own errors and return false, and their results are not checked here, so this
			// method's result reflects only setVersion, setLocale and anything they throw.
			database.setVersion(version);
			database.setLocale(Locale.getDefault());
			// Genre comes first and viewer last; only repertorio_musica declares a reference, and
			// it is created after repertorio.
			createGenreTable();
			createArtistTable();
			createSongTable();
			createChordTable();
			createFavoriteArtistTable();
			createFavoriteSongTable();
			createRecentTable();
			createRepertoireTable();
			createRepertoireSongTable();
			createViewerTable();
            return true;
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			return false;
		}

	}

	public boolean dropIndex(String indexName) {
        boolean dropped = false;
        // Checking sqlite_master first makes a missing index return false instead of making DROP
        // INDEX throw.
        if(indexExists(indexName)) {
            String strSql = "DROP INDEX "+indexName;
            database.execSQL(strSql);
            dropped = true;
        }
        return dropped;
    }

    @Override
    public boolean dropSongIndex() {
        return dropIndex("indice_musica");
    }

    @Override
    public boolean dropChordIndexes() {
        // Because && short-circuits, indice_cifra_musica is only dropped when indice_cifra existed
        // and was dropped, and true needs both drops to happen.
        if(dropIndex("indice_cifra") && dropIndex("indice_cifra_musica")) {
            return true;
        }else {
            return false;
        }
    }

    public boolean indexExists(String indexName) {
        try
        {
            String strSql = "SELECT name FROM sqlite_master WHERE type='index' AND name='"+indexName+"';";
            Cursor cur = executeQuery(strSql);
            // Any row returned from sqlite_master means the index exists; a null or empty cursor
            // counts as absent.
            boolean exists = !(cur==null || cur.getCount()<=0);
            if (cur != null)
                cur.close();
            return exists;
        }catch(Exception e) {
            logger.error(e.getMessage(), e);
        }
        return false;
    }

    public boolean insertGenres() {
		String[] genre = new String[]{"Alternativo","Axé","Blues","Bolero","Bossa Nova" ,
				"Brega","Clássico","Country","Cuarteto","Cumbia", "Dance","Disco",
				"Eletrônica","Emocore","Fado","Folk","Forró","Funk" ,"Funk Carioca","Gospel/Religioso","Grunge",
				"Guarânia","Gótico", "Hard Rock","Hardcore", "Heavy Metal", "Hip Hop/Rap" ,"House", "Indie", "Industrial", "Infantil",
				"Instrumental", "J-Pop/J-Rock", "Jazz","Jovem Guarda","K-Pop/K-Rock", "MPB", "Mambo","Marchas/Hinos", "Mariachi",
				"Merengue", "Música andina", "New Age", "New Wave", "Pagode", "Pop", "Pop Rock", "Post-Rock",
				"Power-Pop", "Psicodelia", "Punk Rock", "R&B", "Ranchera","Reggae", "Reggaeton","Regional",
				"Rock", "Rock Progressivo", "Rock and Roll","Rockabilly","Romântico", "Salsa", "Samba", "Samba Enredo",
				"Sertanejo", "Ska", "Soft Rock", "Soul", "Surf Music", "Tango", "Tecnopop", "Trova", "Velha Guarda",
				"World Music", "Zamba", "Zouk"};
		String generoNome;
		try
		{
			// Each genre is saved with a null id, leaving id assignment to GenreDao. An exception
			// stops the loop, so the genres saved before it remain in the table.
			GenreDao genreDao = new GenreDao(context);
			for(int i=0; i<genre.length;i++)
			{
				generoNome = genre[i];
				genreDao.save(new Genre(null, generoNome));
			}

            return true;
		}catch(Exception e){
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	@Override
	public synchronized void close()
	{
		// The static connection opened by createDatabase is closed first, then the helper's own
		// connection through super.close.
		if(database != null)
		{
			database.close();
		}
		super.close();
	}

	/**
	 * SQLiteDatabase.insert reports errors by returning -1, which is thrown here as an Exception.
	 * The new id must be read through getLastInsertId.
	 */
	@Override
	public void insert(String tabela, ContentValues contentValues)
	{
		try
		{
			if (database.insert(tabela, null, contentValues) == -1)
				throw new Exception("Erro ao inserir na tabela " + tabela);
		}catch(Exception e)
		{
			logger.error(e.getMessage(), e);
			throw sneakyThrow(new Exception(e));
		}
	}

	@Override
	public Cursor executeQuery(String strSql)
	{
		return database.rawQuery(strSql, null);
	}

	@Override
	public void executeUpdate(String strSql)
	{
		try
		{
			database.execSQL(strSql);
		}catch(Exception e)
		{
			logger.error(e.getMessage(), e);
			throw sneakyThrow(new Exception(e));
		}
	}

	@Override
	public void update(String tabela, ContentValues values, String whereClause, String[] whereArgs)
	{
		try
		{
			// The number of affected rows is discarded, so a where clause that matches nothing
			// completes silently.
			database.update(tabela, values, whereClause, whereArgs);
		}catch(Exception e)
		{
			logger.error(e.getMessage(), e);
			throw sneakyThrow(new Exception(e));
		}
	}

	@Override
	public Cursor queryDistinct(boolean distinct, String tabela, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy, String limit)
	{
		Cursor cur = null;

		try
		{
			cur = database.query(distinct, tabela, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		}catch(Exception e)
		{
			throw sneakyThrow(new Exception(e));
		}
		return cur;
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    @Override
	public void onCreate(SQLiteDatabase db) {}

	@Override
	public void onUpgrade(SQLiteDatabase db, int arg1, int arg2) {}

	@Override
	public Cursor query(String tabela, String[] columns, String selection, String[] selectionArgs,
	                    String groupBy, String having, String orderBy, String limit)
	{
		Cursor cur = null;

		try
		{
			cur = database.query(tabela, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		}catch(Exception e)
		{
			logger.error(e.getMessage(), e);
			throw sneakyThrow(new Exception(e));
		}
		return cur;
	}

	@Override
	public void resetInstance()
	{
		// Building a new helper reruns createDatabase, which reopens the static connection; the
		// previous instance is not closed here.
		instance = new DatabaseHelper(ApplicationCifrasOffline.getAppContext(),version);
	}

	@Override
	public boolean createRecentIndex() {
        database.execSQL("CREATE INDEX IF NOT EXISTS indice_recente " +
                "ON recente " +
                "(rece_cd_recente,arti_cd_artista,musi_cd_musica);");
        return true;
    }

	@Override
	public boolean createChordIndex() {
        database.execSQL("CREATE INDEX IF NOT EXISTS indice_cifra " +
                "ON cifra " +
                "(musi_cd_musica);");
		return true;
    }

	@Override
	public boolean createFavoriteSongIndex() {
        database.execSQL("CREATE INDEX IF NOT EXISTS indice_favorito_musica " +
                "ON favorito_musica " +
                "(famu_cd_favorito,arti_cd_artista,musi_cd_musica);");
        return true;
    }

	@Override
	public void reopen() {
		// Same as resetInstance but uses the stored context; it also does not close the previous
		// instance.
		instance = new DatabaseHelper(context.getApplicationContext(), version);
	}

	@Override
	public boolean createRepertoireIndex() {
        database.execSQL("CREATE INDEX IF NOT EXISTS indice_repertorio " +
                "ON repertorio " +
                "(repe_cd_repertorio,repe_nm_repertorio);");

        return true;
    }

	@Override
	public boolean createSongIndex() {
        database.execSQL("CREATE INDEX IF NOT EXISTS indice_musica " +
                "ON musica " +
                "(musi_cd_musica,musi_nm_musica);");

        return true;
    }

	@Override
	public Integer getLastInsertId(String tabela, String coluna)
	{
		Integer id;
		try
		{
			// Reads the largest value of the column, not the rowid of the last insert. For
			// example, after inserting id 7 into a table that already holds id 12, this returns
			// 12.
			String sql=" select "+coluna+ "   from "+tabela +"  order by "+coluna+ " desc limit 1";
			Cursor cur = executeQuery(sql);
			try
			{
				if(cur.moveToFirst())
				{
					id = cur.getInt(0);
				}else
				{
					// An empty table has no row to read, so this is reported as an error rather
					// than returned as null.
					throw new Exception("Erro ao pegar o código da tabela após insert");
				}
			}
			finally
			{
				// The cursor is closed even when the empty-table exception is thrown, before the
				// outer catch wraps it.
				cur.close();
			}

		}catch(Exception e)
		{
			throw sneakyThrow(new Exception(e));
		}
		return id;
	}

	@Override
	public boolean createFavoriteArtistIndex() {
		database.execSQL("CREATE INDEX IF NOT EXISTS indice_favorito_artista " +
				"ON favorito_artista " +
				"(faar_cd_favorito,arti_cd_artista);");

		return true;
	}

	@Override
	public boolean createRepertoireSongIndex() {
        database.execSQL("CREATE INDEX IF NOT EXISTS indice_repertorio_musica " +
                "ON repertorio_musica " +
                "(repe_cd_repertorio,musi_cd_musica);");

        return true;
    }

	@Override
	public int getDatabaseVersion() {
		return database.getVersion();
	}

	// Opens the database file, creating tables, indexes and genres when it does not exist yet
	@Override
	public boolean createDatabase() {
		try
		{
			// The data directory string is joined to dbName with no separator added, so it must
			// already end with one.
			File file = new File(SettingsStore.getDataDirectory(context) + dbName);
			if(!file.exists())
			{
				file.delete();
				database = SQLiteDatabase.openOrCreateDatabase(SettingsStore.getDataDirectory(context) + dbName, null);
				createTables();
				createIndexes();
				insertGenres();
			}else
			{
				database = SQLiteDatabase.openOrCreateDatabase(SettingsStore.getDataDirectory(context) + dbName, null);
				// On an existing file only pieces recorded as missing are added. A file created by
				// the branch above has no such check, because createIndexes and createRecentTable
				// set their flags on success.
				if(!SettingsStore.isIndexesCreated(context))
				{
					createIndexes();
				}
				if(!SettingsStore.isRecentTableCreated(context)) {
					createRecentTable();
				}
			}
            return true;
		}catch(Exception e)
		{
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
