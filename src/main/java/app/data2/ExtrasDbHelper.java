package app.data2;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gardetix.modelo.AppEdition;

import app.cifras.Edition;
import app.util.AppUtils;
import app.util.SettingsStore;

import java.io.File;
import java.util.Locale;

import org.apache.log4j.Logger;

public class ExtrasDbHelper extends SQLiteOpenHelper {
 
    /**
     * Joined to the data directory in openDatabase and also passed to SQLiteOpenHelper, which
     * resolves a bare name through Context.getDatabasePath.
     */
    private static String DB_NAME = "extras.obb";
	private Context context;
	/**
	 * Written into the file's user_version by createAllTables; this is separate from the version
	 * code given to the SQLiteOpenHelper constructor.
	 */
	private Integer version = 2000;
	protected static SQLiteDatabase db;
	private static ExtrasDbHelper instance;
	private final Logger log = Logger.getLogger(ExtrasDbHelper.class);
			
	/**
	 * Construtor da classe. Caso a base de dados não exista, será criada.
	 * @param context
	 */
    private ExtrasDbHelper(Context context, Integer vs) {
        super(context, DB_NAME, null, vs);
        this.context = context;
		// openDatabase logs its errors and returns false, so that result becomes an exception here
		// and no helper without a connection is handed out.
		if (!this.openDatabase()) {
			throw new IllegalStateException("Não foi possível abrir a base extras");
		}
        this.getWritableDatabase(); // força a criação do db
    }
    
    public static ExtrasDbHelper getInstance(Context ctx) throws Exception {   
		if (instance == null) {
			// The application context is kept so that the singleton does not hold a caller's
			// Activity.
			instance = new ExtrasDbHelper(ctx.getApplicationContext(), AppUtils.getVersionCode(ctx));			
		}      
        
        // This check runs on every call after the instance exists, so a LIGHT edition still builds
        // the helper but callers never receive it.
        if (AppEdition.getInstance2().getEdition() != Edition.FULL && AppEdition.getInstance2().getEdition() == Edition.LIGHT) {
        	throw new Exception("Não deve acessar a base extras na versão Light!!");
        }
        
		return instance;
	}
    
    public void addExtraColumns() {
    	// One try covers all three changes, so a failure on one column skips the ones after it.
    	// Each existence check makes reopening a file that already has the column a no-op.
    	try {
    		if (!this.columnExists("musica_cifra_extra", "muci_tx_afinacao"))
    			db.execSQL("ALTER TABLE musica_cifra_extra ADD COLUMN muci_tx_afinacao TEXT NULL;");
    		
    		if (!this.columnExists("musica_cifra_extra", "muci_vl_capo"))
    			db.execSQL("ALTER TABLE musica_cifra_extra ADD COLUMN muci_vl_capo INTEGER DEFAULT ( 0 );");
    		
    		if (!this.columnExists("musica_cifra_extra", "cifr_tx_tom"))
    			db.execSQL("ALTER TABLE musica_cifra_extra ADD COLUMN cifr_tx_tom TEXT NULL;");
    	} catch (Exception ex) {
    		log.error(ex.getMessage(), ex);
    	}
    }
            
	@Override
	public synchronized void close() {
		// db is the static connection from openDatabase; super.close handles any database
		// SQLiteOpenHelper opened for getWritableDatabase.
		if (db != null) db.close();
	    super.close();
	}
	
	/**
	 * Criação da tabela de artistas adicionados pelo usuário.	 
	 */
	public boolean createArtistaExtraTable() {
		
		// Each create method logs and returns false instead of throwing, for example when the
		// table already exists, because there is no IF NOT EXISTS.
		try {
			db.execSQL("CREATE TABLE artista_extra (" +				
				"	arti_cd_artista  INTEGER PRIMARY KEY," +
				"	arti_nm_artista  TEXT, " +
				"	arti_vl_tipo	 INTEGER DEFAULT ( 0 )" +
			");");
			return true;
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		return false;
	}
	
	public boolean createFavoritoArtistaTable() {
		
		try {
			db.execSQL("CREATE TABLE favorito_artista ( " +
				"		faar_cd_favorito 	INTEGER PRIMARY KEY, " +
				"	    arti_cd_artista  	INTEGER, " +
				"	    faar_vl_tipo_base  	INTEGER NOT NULL" +
			");");
			return true;
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		return false;
	}
	
	public boolean createFavoritoMusicaTable() {
		
		try {
			db.execSQL("CREATE TABLE favorito_musica ( " +
				"		famu_cd_favorito 	INTEGER PRIMARY KEY," +
				"		arti_cd_artista  	INTEGER, " +
				"		musi_cd_musica   	INTEGER, " +
				"      famu_vl_tipo_base  	INTEGER NOT NULL" +
			"); ");
			 
			return true;
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		return false;
	}
	 	
	/**
	 * Criação da tabela de cifras em html.
	 */
	public boolean createMusicaCifraExtraTable() {
				
		try {			
			// Only the song code and the blob are created here. The tuning, capo and key columns
			// come from addExtraColumns when an existing file is opened.
			db.execSQL("CREATE TABLE musica_cifra_extra ("
	    			+ "	musi_cd_musica INTEGER NOT NULL,"
	    			+ "	muci_bb_cifra  BLOB    NOT NULL"
	    	    + ");");
			return true;
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		return false;
	}
	
	/**
	 * Criação da tabela de músicas adicionadas pelo usuário.
	 */
	public boolean createMusicaExtraTable() {
		
		try {
			db.execSQL("CREATE TABLE musica_extra ( " +				
				"	musi_cd_musica   INTEGER PRIMARY KEY," +
				"	arti_cd_artista  NUMERIC," +
				"	musi_nm_musica   TEXT, " +
				"	musi_vl_tipo INTEGER DEFAULT ( 0 )" +				
			");");
			return true;
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		return false;
	}
	
	public boolean createRepertorioTable() {
		
		try {
			db.execSQL("CREATE TABLE repertorio ( " +
				"		repe_cd_repertorio INTEGER PRIMARY KEY AUTOINCREMENT, " +
				"		repe_nm_repertorio TEXT    NOT NULL UNIQUE" +
				");");
			return true;
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		return false;
	}
	
	/**
	 * remu_vl_ordem gives the position within a repertoire, and RepertoireSongDao sorts by it.
	 */
	public boolean createRepertorioMusicaTable() {
		
		try {
			// remu_vl_tipo_base holds an BaseType ordinal, which RepertoireSongDao maps back with
			// toTipoBase.
			db.execSQL("CREATE TABLE repertorio_musica ( " +
				"		remu_cd_codigo     INTEGER PRIMARY KEY AUTOINCREMENT," +
				"		repe_cd_repertorio INTEGER NOT NULL CONSTRAINT 'fk_repertorio' REFERENCES repertorio ( repe_cd_repertorio ), " +
				"		musi_cd_musica     INTEGER NOT NULL, " +
				"     remu_vl_tipo_base  INTEGER NOT NULL," + 
				"		remu_vl_ordem      INTEGER NOT NULL" +
			");");
			
			return true;
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		return false;
	}
	
	public boolean createVisualizadorTable() {
		
		try {
			db.execSQL("CREATE TABLE visualizador (" +				
				"		musi_cd_musica 	   INTEGER NOT NULL," +
				"       visu_vl_tipo_base  INTEGER NOT NULL," +
				"		visu_vl_rolagem INTEGER DEFAULT ( 16 ), " +
				"		visu_vl_tamanho_fonte INTEGER, " +
				"		visu_vl_mp3 TEXT, " +
				"		visu_vl_anotacao TEXT" +
			");");
			
			return true;
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		return false;
	}

	/**
	 * Responsável pela criação das tabelas.
	 * @return - operação bem sucedida ou não
	 */
	public boolean createAllTables() {

		try {
						
			// Only a failure in these two calls makes the result false. Each create method below
			// handles its own errors, and its boolean is not checked.
			db.setVersion(version);
			db.setLocale(Locale.getDefault());

			this.createArtistaExtraTable();
			this.createMusicaExtraTable();
			this.createMusicaCifraExtraTable();
			this.createFavoritoArtistaTable();
			this.createFavoritoMusicaTable();
			this.createRepertorioTable();
			this.createRepertorioMusicaTable();
			this.createVisualizadorTable();
			
			return true;
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
		}
		return false;
	}
	
	/**
	 * Runs SQL with no bound arguments; the caller owns the returned cursor and must close it.
	 */
	public Cursor rawQuery(String sql) {
		return db.rawQuery(sql, null);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// verificar
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// implementar
	}
	
    public boolean columnExists(String targetTable, String searchColumn) {
		boolean columnExists = false;

		Cursor c = db.rawQuery("PRAGMA table_info(" + targetTable + ")", null);

		if (c != null) {
			while (c.moveToNext()) {
				String columnName = c.getString(c.getColumnIndex("name"));
				if (searchColumn.equalsIgnoreCase(columnName)) {
					columnExists = true;
					break;
				}
			}
			c.close();
		}

		return columnExists;
	}
		
	/**
	 * Método responsável pela criação (caso a base não exista) e abertura da base de dados.
	 * @return
	 */
	public boolean openDatabase() {
	 
		try {
			
			// The directory string is joined straight to DB_NAME, so it must end with a separator
			// for the file to land inside that directory.
			File f = new File(SettingsStore.getDataDirectory(context)+DB_NAME);			
			// A new file gets the full schema, while an existing file only gets the columns it
			// lacks.
			if (!f.exists()) {
				f.delete();				
				db = SQLiteDatabase.openOrCreateDatabase(SettingsStore.getDataDirectory(context)+DB_NAME, null);				
				createAllTables();
			} else {				
				db = SQLiteDatabase.openOrCreateDatabase(SettingsStore.getDataDirectory(context)+DB_NAME, null);
				addExtraColumns();
			}
						
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
	        return false;
	    }
		return true;
	}
	
	/**
	 * Implementação de query.
	 * @param name
	 * @param columns
	 * @param selection
	 * @param selectionArgs
	 * @param groupBy
	 * @param having
	 * @param orderBy
	 * @param limit
	 * @return
	 */
	public Cursor query(String name, String[] columns, String selection, String[] selectionArgs, 
			String groupBy, String having, String orderBy, String limit) throws Exception {
		try {
			// Failures are logged and rethrown wrapped in a checked Exception. Callers must
			// declare or handle it.
			return db.query(name, columns, selection, selectionArgs, groupBy, having, orderBy, limit);	    
		} catch (Exception ex) {
			log.error(ex.getMessage(), ex);
			throw new Exception(ex);
		}
	}

    	
}
