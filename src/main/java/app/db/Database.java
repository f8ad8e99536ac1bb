package app.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * The database every DAO works through. app.data.DatabaseProvider implements it over the light
 * edition's file (and the full edition's song base), app.dao.DatabaseHelper over the full edition's
 * user file. Where the two helpers name one operation differently, each name answers through the
 * other, so a helper implements one of the pair.
 */
public interface Database {

	Cursor executeQuery(String sql);

	Cursor rawQuery(String sql, String[] selectionArgs);

	void executeUpdate(String sql) throws Exception;

	void insert(String table, ContentValues values) throws Exception;

	void update(String table, ContentValues values, String where, String[] whereArgs) throws Exception;

	Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) throws Exception;

	Cursor queryDistinct(boolean distinct, String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having, String orderBy, String limit) throws Exception;

	Integer getLastInsertId(String table, String column) throws Exception;

	void close();

	void resetInstance();

	default void reopen() { resetInstance(); }

	default int getVersion() { return getDatabaseVersion(); }

	default int getDatabaseVersion() { return getVersion(); }

	default boolean openDatabase() { return createDatabase(); }

	default boolean createDatabase() { return openDatabase(); }

	default void notAvailable() throws Exception { throw new Exception("Método não disponível"); }

	boolean createTables();

	boolean createIndexes();

	boolean createRecentTable();

	boolean insertGenres();

	boolean createRecentIndex();

	boolean createFavoriteArtistIndex();

	boolean createFavoriteSongIndex();

	boolean createRepertoireIndex();

	boolean createRepertoireSongIndex();

	default boolean createCifraIndex() { return createChordIndex(); }

	default boolean createChordIndex() { return createCifraIndex(); }

	default boolean createMusicIndex() { return createSongIndex(); }

	default boolean createSongIndex() { return createMusicIndex(); }

	default boolean dropMusicIndex() { return dropSongIndex(); }

	default boolean dropSongIndex() { return dropMusicIndex(); }

	default boolean dropCifraIndexes() { return dropChordIndexes(); }

	default boolean dropChordIndexes() { return dropCifraIndexes(); }

	/*
	 * The setup steps that the configuration screen runs in this order (with createTables and
	 * createIndexes) each time the app's version changes, on a new or an existing file.
	 */

	/** Opens the file, creating it with its tables, indexes and genres when it is missing. */
	default void initialize() { openDatabase(); }

	/** Adds the tables that files of earlier versions lack. */
	default void updateTables() { createRecentTable(); }

	/** Fills the genre list when the genero table is still empty. */
	default void loadData() {
		Cursor cursor = executeQuery("select count(*) from genero");
		if (cursor.moveToFirst() && cursor.getInt(0) == 0)
			insertGenres();
		cursor.close();
	}

	/** Raises the version stamp of a file of an earlier version (DatabaseProvider's migrateVersion). */
	default void updateData() { migrateVersion(); }

	default void migrateVersion() { }

	/** Gives the space of deleted rows back to the file system. */
	default void cleanUp() throws Exception { executeUpdate("VACUUM"); }

	/** Refreshes the statistics that SQLite's query planner uses for the indexes. */
	default void optimize() throws Exception { executeUpdate("ANALYZE"); }

	/** The steps above leave nothing pending: the file stays open for the app as it is. */
	default void finishSetup() { }
}
