/*
 * Reports whether the local database obtained from DatabaseProvider has rows in the artista,
 * musica and cifra tables, with one count query per table. The database handle is fetched on first
 * use and kept. hasData runs the three checks in that order with short-circuit AND. Any exception
 * is logged and turned into false, so an error reads the same as an empty table.
 */
package app.util;

import android.content.Context;
import android.database.Cursor;

import app.data.DatabaseProvider;
import app.db.Database;
import org.apache.log4j.Logger;

public class LocalDatabaseChecker {
	
	private Database database;
	
	private final Logger logger = Logger.getLogger(LocalDatabaseChecker.class);	
	
	public LocalDatabaseChecker() {
		super();
	}
	
	public boolean hasArtists(Context context) {
		Cursor rs = null;
		
		try {
			if (database == null) {
				database = DatabaseProvider.getDatabase(context);
			}
	
			rs = database.executeQuery("select count(*) from artista");			
			
			// The single count row is read only if the cursor exists and can move to it; a count
			// of zero falls through to false.
			if (rs != null && rs.moveToFirst() && rs.getInt(0) > 0) {			
				return true;
			}				
		}
		catch (Exception e) {
			logger.error(e.getMessage(), e);

		}
		finally {
			// Also runs after the return true above, so the cursor is closed on every path.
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
				this.database = DatabaseProvider.getDatabase(context);
			}
			
			// Returns false at the first empty table without querying the rest.
			return (hasArtists(context) && hasMusicas(context) && hasCifras(context));
			
		}
		catch (Exception e){
			logger.error(e.getMessage(), e);
		}
		
		return false;
	}
	
	public boolean hasCifras(Context context) {
		Cursor rs = null;
		
		try {
			if (database == null) {
				database = DatabaseProvider.getDatabase(context);
			}
	
			rs = database.executeQuery("select count(*) from cifra");			
			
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
				database = DatabaseProvider.getDatabase(context);
			}
	
			rs = database.executeQuery("select count(*) from musica");			
			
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
