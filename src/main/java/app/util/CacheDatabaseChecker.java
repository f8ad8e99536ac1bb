/*
 * Answers whether the cached main database has rows in the artista, musica and musica_cifra
 * tables, with one count query per table against a MainDatabase instance that is fetched when
 * first needed. hasData combines the three checks with short-circuit AND, so it stops at the first
 * empty table. Every failure is logged and reported as false rather than thrown, so a caller
 * cannot tell an empty table from an unreadable one.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;

import app.chords.data.MainDatabase;
import org.apache.log4j.Logger;

public class CacheDatabaseChecker {
	
	/**
	 * Fetched by whichever method runs first and reused afterwards, so the context passed to later
	 * calls is ignored.
	 */
	private MainDatabase database;
	
	private final Logger logger = Logger.getLogger(CacheDatabaseChecker.class);	
	
	public CacheDatabaseChecker() {
		super();
	}
	
	public boolean hasArtists(Context context) {
		Cursor rs = null;
		
		try {
			if (database == null) {
				database = MainDatabase.getInstance(context);
			}
	
			rs = database.rawQuery("select count(*) from artista");			
			
			// count(*) yields a single row; moveToFirst guards the read, and a count of 0 falls
			// through to false.
			if (rs != null && rs.moveToFirst() && rs.getInt(0) > 0) {			
				return true;
			}				
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);

		}
		finally {
			// Runs after the return true above as well, so the cursor is closed on every path.
			if (rs != null) {
				if (!rs.isClosed()) {
					rs.close();
				}
			}
		}
		
		return false;
	}
	
	public boolean hasData(Context context) {
		try {
			if (database == null) {
				this.database = MainDatabase.getInstance(context);
			}
			
			// If artista is empty, the other two queries never run.
			return (hasArtists(context) && hasMusicas(context) && hasMusicaCifras(context));	
			
		}
		catch (Exception e){
			logger.error(e.getMessage(), e);
		}
		
		return false;
	}
	
	public boolean hasMusicaCifras(Context context) {
		Cursor rs = null;
		
		try {
			if (database == null) {
				database = MainDatabase.getInstance(context);
			}
	
			rs = database.rawQuery("select count(*) from musica_cifra");			
			
			if (rs != null && rs.moveToFirst() && rs.getInt(0) > 0) {			
				return true;
			}				
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);

		}
		finally {
			if (rs != null) {
				if (!rs.isClosed()) {
					rs.close();
				}
			}
		}
		
		return false;
	}
	
	public boolean hasMusicas(Context context) {
		Cursor rs = null;
		
		try {
			if (database == null) {
				database = MainDatabase.getInstance(context);
			}
	
			rs = database.rawQuery("select count(*) from musica");			
			
			if (rs != null && rs.moveToFirst() && rs.getInt(0) > 0) {			
				return true;
			}				
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);

		}
		finally {
			if (rs != null) {
				if (!rs.isClosed()) {
					rs.close();
				}
			}
		}
		
		return false;
	}
	
}
