/*
 * Owns the app's SQLite file and the one shared connection that repositories reach through the
 * Database interface. getInstance builds a single provider, whose constructor opens the file in
 * the settings data directory. On first creation it builds every table, then the indexes, then
 * seeds the genre list; on later opens it only adds the indexes or the recente table that the
 * settings flags mark as missing. The connection sits in a static field, so all query, insert,
 * update and index helpers act on whichever connection was opened last. Errors are logged and then
 * either become a false result or are rethrown wrapped in a plain Exception.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.cifras.Edition;
import app.db.Database;
import app.model.Genre;
import app.util.SettingsStore;

import com.gardetix.modelo.AppEdition;

import java.io.File;
import java.util.Locale;

import lombok.SneakyThrows;

import org.apache.log4j.Logger;

public class DatabaseProvider extends SQLiteOpenHelper implements Database {
	
	/**
	 * Uses the runtime class, so a subclass logs under its own name.
	 */
	protected final Logger logger = Logger.getLogger(this.getClass());
	
	/**
	 * Default file name; getInstance overwrites it from settings before the first construction.
	 */
	protected static String databaseName = "light.obb";
	/**
	 * Written into the file's user_version by createTables and migrateVersion.
	 */
	protected static Integer databaseVersion = 3100000;
	
	protected Context context;
	/**
	 * Static, so it outlives any one provider; resetInstance replaces it with a newly opened
	 * connection.
	 */
	protected static SQLiteDatabase database;
	
	protected static DatabaseProvider instance = null;
	
	public static Database getInstance(Context pContext) {
		// Not synchronized, so two threads making the first call together could each build a
		// provider. Only the first call's context affects the file name and the stored context.
		if( instance == null ) {
			databaseName = SettingsStore.getDatabaseName(pContext);
			// Passes the application context, so the singleton never holds a shorter-lived context
			// such as an activity.
			instance = new DatabaseProvider(pContext.getApplicationContext(), databaseVersion);
		}
		
	    return instance;
	}

	public static Database getDatabase(Context pContext) {
		return getInstance(pContext);
	}
	
	@SneakyThrows
	protected DatabaseProvider(Context pContext, Integer pVersion) {
		// The helper gets the same name and version, but the tables are built through the static
		// connection opened in openDatabase.
		super(pContext, databaseName, null, pVersion);
		
		try {
			context = pContext;
			
			//Abre o banco de dados, ou cria se nao existir.
			if( !openDatabase() )
				throw new Exception("Não foi possível criar a base de dados.");
			
			//Chama o método que precisa do banco de dados.
			getWritableDatabase();
			
			//Faz a migração da versão
			migrateVersion();
		}
		catch (Exception Error) {
			// A checked Exception is rethrown from a constructor without a throws clause;
			// @SneakyThrows is what lets this compile.
			throw Error;
		}
	}

	@Override
	public boolean openDatabase() {
		try {
			// The path is plain concatenation, so the data directory string must end with a
			// separator.
			File lDatabase = new File(SettingsStore.getDataDirectory(context)+databaseName);
			
			//Verifica se o arquivo ja existe
			if( !lDatabase.exists() ) {
				// Runs only when the file is absent, so it has no file to remove.
				lDatabase.delete();
				
				database = SQLiteDatabase.openOrCreateDatabase(
						SettingsStore.getDataDirectory(context)+databaseName, null);
			
				// Order matters: indexes need their tables, and insertGenres needs the genero
				// table. The boolean results are not checked, so only an exception thrown here
				// makes this method return false.
				createTables();
				createIndexes();
				insertGenres();
			}
			else {
				database = SQLiteDatabase.openOrCreateDatabase(
						SettingsStore.getDataDirectory(context)+databaseName, null);
			
				// The flag is set only after every index succeeds, so a partly failed run is
				// retried on the next open.
				if( !SettingsStore.isIndexesCreated(context) )
					createIndexes();

				// Only the LIGHT edition gets the recente table added to an existing file;
				// createRecentTable uses IF NOT EXISTS, so running it again is harmless.
				if( AppEdition.getInstance().getEdition() == Edition.LIGHT 
						&& !SettingsStore.isRecentTableCreated(context) )
					createRecentTable();
			}
			
			return true;
		}
		catch(Exception Error) {
			logger.error(Error.getMessage(), Error);
			return false;
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase pDatabase) {
		
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase pDatabase, int pOldVersion, int pNewVersion) {
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase pDatabase, int pOldVersion, int pNewVersion) {
		
	}

	public boolean createTables() {
		
		try {
			// Stamps a new file with the current version, so migrateVersion's check for 3000 will
			// not match it.
			database.setVersion(databaseVersion);
			// Sets the locale used for localized collation in this connection.
			database.setLocale(Locale.getDefault());
			
			// Each create method catches and logs its own failure, so one failed table does not
			// stop the rest. Only a failure in setVersion or setLocale skips all of them. Every
			// table except recente uses plain CREATE TABLE, so a second run on an existing file
			// fails for each of those tables.
			createGenreTable();
			createArtistTable();
			createMusicTable();
			createCifraTable();
			createFavoriteArtistTable();
			createFavoriteSongTable();
			createRecentTable();
			createRepertoireTable();
			createRepertoireSongTable();
			createVisualizerTable();
		}
		catch(Exception Error) {
			logger.error(Error.getMessage(), Error);
			return false;
		}

		return true;
	}

	public boolean dropIndex(String pIndexName) {

		// The existence check means DROP INDEX never runs on a missing index, but an execSQL
		// failure still reaches the caller.
		if( indexExists(pIndexName) ) {

			// The name is concatenated into the SQL, not bound, so it must be a literal index
			// name.
			String lSQL = "DROP INDEX "+pIndexName;
			database.execSQL(lSQL);

			return true;
		}

		return false;
	}

	public boolean indexExists(String pIndexName) {

		try {
			// The name is bound as a parameter; a count above zero means the index exists.
			Cursor lCursor = rawQuery(
					"SELECT name FROM sqlite_master WHERE type='index' AND name=?;",
					new String[] {pIndexName});

			boolean lExists = lCursor != null && lCursor.getCount() > 0;

			if( lCursor != null )
				lCursor.close();

			return lExists;
		}
		catch(Exception Error) {
			logger.error(Error.getMessage(), Error);
			// A failed lookup is reported as "no such index", so dropIndex then does nothing.
			return false;
		}
	}
	
	public boolean createIndexes() {
		// Every index method uses IF NOT EXISTS and throws on failure. The first failure skips the
		// remaining indexes and leaves the flag unset.
		try {

			createArtistIndex();
			createMusicIndex();
			createCifraIndex();
			createGenreIndex();
			createRepertoireIndex();
			createRepertoireSongIndex();
			createFavoriteArtistIndex();
			createFavoriteSongIndex();
			createRecentIndex();
			
			SettingsStore.setIndexesCreated(true, context);
			
			return true;
		}
		catch(Exception Error ) {
			logger.error(Error.getMessage(), Error);
			return false;
		}
	}
	
	public boolean createArtistIndex() {
		String lSQL = "CREATE INDEX IF NOT EXISTS indice_artista" +
    			" ON artista (arti_cd_artista,arti_nm_artista);";
		
    	database.execSQL(lSQL);
    	
    	return true;
	}
	
	@Override
	public boolean createRecentIndex() {
		String lSQL = "CREATE INDEX IF NOT EXISTS indice_recente" +
    			" ON recente (rece_cd_recente,arti_cd_artista,musi_cd_musica);";
		
    	database.execSQL(lSQL);
    	
    	return true;
	}
	
	public boolean createArtistTable() {
		try {
			// INTEGER PRIMARY KEY makes arti_cd_artista the rowid, so an insert without a value
			// gets the next id. NOCASE makes name comparisons ignore ASCII case only.
			String lSQL = "CREATE TABLE artista " +
					"(" +
					"\tarti_cd_artista     INTEGER PRIMARY KEY, " +
					"  gene_cd_genero      INTEGER, " +
					"\tarti_nm_artista     COLLATE NOCASE, " +
					"   arti_vl_letra       TEXT NOT NULL, " +
					"  arti_vl_acesso      INTEGER DEFAULT ( 0 )" +
					");";

			database.execSQL(lSQL);

			return true;
		}
		catch(Exception Error ) {
			logger.error(Error.getMessage(), Error);
			return false;
		}
	}
	
	@Override
	public boolean createCifraIndex() {
		String lSQL = "CREATE INDEX IF NOT EXISTS indice_cifra" +
    			" ON cifra (musi_cd_musica);";
		
    	database.execSQL(lSQL);
    	
    	return true;
	}
	
	public boolean createCifraTable() {
		try {
			String lSQL = "CREATE TABLE cifra " +
					"(" +
					"\tcifr_cd_cifra \t\tINTEGER PRIMARY KEY AUTOINCREMENT, " +
					"\tmusi_cd_musica \t\tINTEGER NOT NULL, " +
					"\tcifr_bb_cifra  \t\tBLOB    NOT NULL, " +
					"\tcifr_tx_afinacao\tTEXT, " +
					"\tcifr_vl_capo\t\tINTEGER DEFAULT ( 0 ), " +
					"\tcifr_tx_tom\t\t\tTEXT" +
					");";

			database.execSQL(lSQL);

			return true;
		}
		catch(Exception Error ) {
			logger.error(Error.getMessage(), Error);
			return false;
		}
	}
	
	@Override
	public boolean createFavoriteArtistIndex() {
		String lSQL = "CREATE INDEX IF NOT EXISTS indice_favorito_artista" +
    			" ON favorito_artista (faar_cd_favorito,arti_cd_artista);";
		
    	database.execSQL(lSQL);
    	
    	return true;
	}
	
	public boolean createFavoriteArtistTable() {
		try {
			String lSQL = "CREATE TABLE favorito_artista " +
					"( " +
					"\t\tfaar_cd_favorito \tINTEGER PRIMARY KEY, " +
					"\t    arti_cd_artista  \tINTEGER" +
					");";

			database.execSQL(lSQL);

			return true;
		}
		catch(Exception Error ) {
			logger.error(Error.getMessage(), Error);
			return false;
		}
	}
	
	@Override
	public boolean createFavoriteSongIndex() {
		String lSQL = "CREATE INDEX IF NOT EXISTS indice_favorito_musica" +
    			" ON favorito_musica (famu_cd_favorito,arti_cd_artista,musi_cd_musica);";
		
    	database.execSQL(lSQL);
    	
    	return true;
	}
	
	public boolean createFavoriteSongTable() {
		try {
			String lSQL = "CREATE TABLE favorito_musica " +
					"( " +
					"\t\tfamu_cd_favorito \tINTEGER PRIMARY KEY," +
					"\t\tarti_cd_artista  \tINTEGER, " +
					"\t\tmusi_cd_musica   \tINTEGER" +
					"); ";

			database.execSQL(lSQL);
			
			return true;
		}
		catch(Exception Error ) {
			logger.error(Error.getMessage(), Error);
			return false;
		}
		
	}
	
	public boolean createGenreIndex() {
		String lSQL = "CREATE INDEX IF NOT EXISTS indice_genero" +
    			" ON genero (gene_cd_genero);";
		
    	database.execSQL(lSQL);
    	
    	return true;
	}
	
	public boolean createGenreTable() {
		try {
			String lSQL = "CREATE TABLE genero " +
					"(" +
					"\tgene_cd_genero  INTEGER PRIMARY KEY," +
					"\tgene_nm_genero  COLLATE NOCASE" +
					");";

			database.execSQL(lSQL);

			return true;
		}
		catch(Exception Error ) {
			logger.error(Error.getMessage(), Error);
			return false;
		}
	}
	
	@Override
	public boolean createMusicIndex() {
		String lSQL = "CREATE INDEX IF NOT EXISTS indice_musica" +
    			" ON musica (musi_cd_musica,musi_nm_musica);";
		
    	database.execSQL(lSQL);
    	
    	return true;
	}
	
	public boolean createMusicTable() {
		try {
			// arti_cd_artista is NUMERIC here, unlike the INTEGER artist columns in the other
			// tables.
			String lSQL = "CREATE TABLE musica " +
					"( " +
					"\tmusi_cd_musica   INTEGER PRIMARY KEY," +
					"\tarti_cd_artista  NUMERIC," +
					"\tmusi_nm_musica   COLLATE NOCASE, " +
					"  musi_vl_tipo     INTEGER DEFAULT ( 0 ), " +
					"  musi_vl_acesso   INTEGER DEFAULT ( 0 )" +
					")";

			database.execSQL(lSQL);

			return true;
		}
		catch(Exception Error ) {
			logger.error(Error.getMessage(), Error);
			return false;
		}
		
	}
	
	public boolean createRecentTable() {
		try {
			// The only table created with IF NOT EXISTS, because openDatabase may also run this on
			// an existing file.
			String lSQL = "CREATE TABLE IF NOT EXISTS recente " +
					"( " +
					"\t\trece_cd_recente \tINTEGER PRIMARY KEY," +
					"\t\tarti_cd_artista  \tINTEGER, " +
					"\t\tmusi_cd_musica   \tINTEGER" +
					"); ";

			database.execSQL(lSQL);
			
			// Recorded so that later opens skip this step.
			SettingsStore.setRecentTableCreated(true, context);

			return true;
		}
		catch(Exception Error ) {
			logger.error(Error.getMessage(), Error);
			return false;
		}
	}
	
	@Override
	public boolean createRepertoireIndex() {
		String lSQL = "CREATE INDEX IF NOT EXISTS indice_repertorio" +
    			" ON repertorio (repe_cd_repertorio,repe_nm_repertorio);";
		
    	database.execSQL(lSQL);
    	
    	return true;
	}
	
	public boolean createRepertoireTable() {
		try {
			String lSQL = "CREATE TABLE repertorio " +
					"( " +
					"\t\trepe_cd_repertorio INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"\t\trepe_nm_repertorio TEXT    NOT NULL UNIQUE" +
					");";

			database.execSQL(lSQL);

			return true;
		}
		catch(Exception Error ) {
			logger.error(Error.getMessage(), Error);
			return false;
		}
	}
	
	@Override
	public boolean createRepertoireSongIndex() {
		String lSQL = "CREATE INDEX IF NOT EXISTS indice_repertorio_musica" +
    			" ON repertorio_musica (repe_cd_repertorio,musi_cd_musica);";
		
    	database.execSQL(lSQL);
    	
    	return true;
	}
	
	public boolean createRepertoireSongTable() {
		try {
			String lSQL = "CREATE TABLE repertorio_musica " +
					"( " +
					"\t\tremu_cd_codigo     INTEGER PRIMARY KEY AUTOINCREMENT," +
					"\t\trepe_cd_repertorio INTEGER NOT NULL CONSTRAINT 'fk_repertorio' REFERENCES repertorio ( repe_cd_repertorio ), " +
					"\t\tmusi_cd_musica     INTEGER NOT NULL," +
					"\t\tremu_vl_ordem      INTEGER NOT NULL" +
					");";

			database.execSQL(lSQL);

			return true;
		}
		catch(Exception Error ) {
			logger.error(Error.getMessage(), Error);
			return false;
		}
	}
	
	public boolean createVisualizerTable() {
		try {
			// There is no primary key, so a row is found by musi_cd_musica alone and nothing stops
			// two rows for the same song. A new row's scroll value defaults to 16.
			String lSQL = "CREATE TABLE visualizador " +
					"(" +
					"\t\tmusi_cd_musica \t   INTEGER NOT NULL," +
					"\t\tvisu_vl_rolagem INTEGER DEFAULT ( 16 ), " +
					"\t\tvisu_vl_tamanho_fonte INTEGER, " +
					"\t\tvisu_vl_mp3 TEXT, " +
					"\t\tvisu_vl_video TEXT, " +
					"\t\tvisu_vl_anotacao TEXT" +
					");";

			database.execSQL(lSQL);

			return true;
		}
		catch(Exception Error ) {
			logger.error(Error.getMessage(), Error);
			return false;
		}
	}
	
	public boolean insertGenres() {
		String[] lGenres = new String[] {"Alternativo",
				"Axé",
				"Blues",
				"Bolero",
				"Bossa Nova",
				"Brega",
				"Clássico",
				"Country",
				"Cuarteto",
				"Cumbia",
				"Dance",
				"Disco",
				"Eletrônica",
				"Emocore",
				"Fado",
				"Folk",
				"Forró",
				"Funk",
				"Funk Carioca",
				"Gospel/Religioso",
				"Grunge",
				"Guarânia",
				"Gótico",
				"Hard Rock",
				"Hardcore",
				"Heavy Metal",
				"Hip Hop/Rap",
				"House",
				"Indie",
				"Industrial",
				"Infantil",
				"Instrumental",
				"J-Pop/J-Rock",
				"Jazz",
				"Jovem Guarda",
				"K-Pop/K-Rock",
				"MPB",
				"Mambo",
				"Marchas/Hinos",
				"Mariachi",
				"Merengue",
				"Música andina",
				"New Age",
				"New Wave",
				"Pagode",
				"Pop",
				"Pop Rock",
				"Post-Rock",
				"Power-Pop",
				"Psicodelia",
				"Punk Rock",
				"R&B",
				"Ranchera",
				"Reggae",
				"Reggaeton",
				"Regional",
				"Rock",			
				"Rock Progressivo",
				"Rock and Roll",
				"Rockabilly",
				"Romântico",
				"Salsa",
				"Samba",
				"Samba Enredo",
				"Sertanejo",
				"Ska",
				"Soft Rock",
				"Soul",
				"Surf Music",
				"Tango",
				"Tecnopop",
				"Trova",
				"Velha Guarda",
				"World Music",				
				"Zamba",
				"Zouk"};

		try {
			// The 76 names are inserted in array order with a null id, outside any transaction. A
			// failed insert stops the loop and leaves the earlier genres in place.
			GenreDao lDao = new GenreDao(context);

			for( String lGenre : lGenres ) {
				lDao.insert(new Genre(null, lGenre));
			}

			return true;
		}
		catch(Exception Error ) {
			logger.error(Error.getMessage(), Error);
			return false;
		}

	}
	
	@Override
	public Cursor executeQuery(String pSQL) {
		// Takes no bound arguments, so any values must already be in the SQL. The caller must
		// close the returned cursor.
		return database.rawQuery(pSQL, null);
	}

	@Override
	public void executeUpdate(String pSQL) throws Exception {
		try {
			database.execSQL(pSQL);
		}
		catch(Exception Error) {
			logger.error(Error.getMessage(), Error);
			throw new Exception(Error);
		}
	}

	@Override
	public void insert(String pTableName, ContentValues pColumnValues) throws Exception {
		try {
			// SQLiteDatabase.insert reports failure by returning -1 instead of throwing, so that
			// case is turned into an exception here.
			if( database.insert(pTableName, null, pColumnValues) == -1 )
				throw new Exception("Erro ao inserir na tabela "+pTableName);
		}
		catch(Exception Error) {
			logger.error(Error.getMessage(), Error);
			// Wrapping means callers see a plain Exception whose cause is the original error.
			throw new Exception(Error);
		}
	}

	@Override
	public void update(String pTableName, ContentValues pColumnValues, String pWhere,
			String[] pWhereArgs) throws Exception {
		try {
			// The number of affected rows is discarded, so an update that matches no rows still
			// succeeds silently.
			database.update(pTableName, pColumnValues, pWhere, pWhereArgs);
		}
		catch(Exception Error) {
			logger.error(Error.getMessage(), Error);
			throw new Exception(Error);
		}
	}

	@Override
	public Cursor query(String pTableName, String[] pColumns, String pWhere,
			String[] pWhereArgs, String pGroupBy, String pHaving, String pOrderBy,
			String pLimit) throws Exception {
		try {
			return database.query(pTableName, pColumns, pWhere, pWhereArgs, pGroupBy,
					pHaving, pOrderBy, pLimit);
		}
		catch(Exception Error) {
			logger.error(Error.getMessage(), Error);
			throw new Exception(Error);
		}
	}

	@Override
	public Cursor queryDistinct(boolean pMakeDistinct, String pTableName,
			String[] pColumns, String pWhere, String[] pWhereArgs, String pGroupBy,
			String pHaving, String pOrderBy, String pLimit)  throws Exception {
		try {
			return database.query(pMakeDistinct, pTableName, pColumns, pWhere, pWhereArgs, pGroupBy,
					pHaving, pOrderBy, pLimit);
		}
		catch(Exception Error) {
			// Unlike the other wrappers, this one rethrows without logging.
			Exception Exception = new Exception(Error);
			throw Exception;
		}
	}
	
	@Override
	public Cursor rawQuery(String pSQL, String[] pSelectionArgs) {
		// Values in pSelectionArgs are bound to the ? placeholders in order.
		return database.rawQuery(pSQL, pSelectionArgs);
	}
	
	@Override
	public boolean dropMusicIndex() {
		return dropIndex("indice_musica");
	}
	
	@Override
	public boolean dropCifraIndexes() {
		// The second index is tried only if the first existed. For example, if indice_cifra is
		// missing, this returns false and indice_cifra_musica is left as it is.
		if( dropIndex("indice_cifra") ) {
			return dropIndex("indice_cifra_musica");
		}
		
		return false;
	}

	@Override
	public void notAvailable() throws Exception {
		throw new Exception("Método não disponível");
	}
	
	@Override
	public synchronized void close() {
		// Closes the shared static connection before the helper's own one. The singleton still
		// points at this closed provider until resetInstance replaces it.
		if( database != null )
			database.close();

		super.close();
	}

	@Override
	public Integer getLastInsertId(String pTableName, String pColumnName) throws Exception {
		try {
			// Returns the largest value in the column, not the rowid of the last insert. Table and
			// column names are concatenated into the SQL.
			Cursor Cursor = executeQuery(" select "+pColumnName+"   " +
				                         "from "+pTableName+"  " +
					                     "order by "+pColumnName+" desc "+
					                     "limit 1" );

			try {
				if( Cursor.moveToFirst() )
					return Cursor.getInt(0);
				else
					throw new Exception("Erro ao pegar o código da tabela após insert");
			}
			finally {
				Cursor.close();
			}
		}
		catch(Exception Error) {
			throw new Exception(Error);
		}
	}

	@Override
	public void resetInstance() {
		close();
		// Reuses the file name already held in the static field; settings are not read again,
		// unlike getInstance's first call.
		DatabaseProvider.instance = new DatabaseProvider(context.getApplicationContext(), databaseVersion);
	}
	
	@Override
	public int getVersion() {
		// Reads user_version from the static connection, not from the helper's connection.
		return database.getVersion();
	}
	
	public void migrateVersion() {
		try {
			// Only a file stamped 3000 is moved to the current version; any other value is left
			// unchanged.
			if( database.getVersion() == 3000 )
				database.setVersion(databaseVersion);
		}
		catch(Exception Error ) {
			logger.error(Error.getMessage(), Error);
		}
	}
}
