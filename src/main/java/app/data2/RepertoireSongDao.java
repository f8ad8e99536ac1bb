package app.data2;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import app.cifras.BaseType;
import app.model.Repertoire;
import app.model.RepertoireSong;

/**
 * Reads and writes the repertorio_musica table of the extras database. Rows are returned in
 * remu_vl_ordem order.
 */
public class RepertoireSongDao {
    
	private ExtrasDbHelper database;
	private Context context;
	private static final Logger LOG = Logger.getLogger(RepertoireSongDao.class);
	
	public RepertoireSongDao(Context context) throws Exception {
		this.database = ExtrasDbHelper.getInstance(context);
		this.context = context;
	}

	/**
	 * Turns a stored remu_vl_tipo_base ordinal back into an BaseType. Only nativa and extra are
	 * recognised, and any other value yields null.
	 */
	private BaseType toTipoBase(Integer i) {
		if (i == BaseType.nativa.ordinal()) return BaseType.nativa;
		if (i == BaseType.extra.ordinal()) return BaseType.extra;
		return null;
	}
	
	/**
	 * Retorna uma musica de repertório pelo código.
	 * @param codigo - código.
	 * @return musica de repertório localizada
	 * @throws Exception
	 */
	public RepertoireSong getRepertoireSong(Integer codigo) throws Exception {				
		Cursor cursor = null;		
		try {			
	    	cursor = database.query(
	    		"repertorio_musica",
	    		new String[] {
	    			"remu_cd_codigo", 
	    			"repe_cd_repertorio",  				    						    			
	    			"musi_cd_musica", 
	    			"remu_vl_tipo_base",
	    			"remu_vl_ordem"	  			    			
	    		}, 
	    		"remu_cd_codigo = ?", new String[] { codigo.toString() } , 
	    		null, 
	    		null,
				null,
				null);	
	    	
	    	
	    	// remu_cd_codigo is the primary key, so at most one row matches. With no match the
	    	// method returns null once the cursor is closed.
	    	if (cursor.moveToFirst()) {    				
	    		// The owning repertoire comes from a separate lookup by its stored id.
	    		RepertoireDao rDao = new RepertoireDao(context);		    					
				
	    		RepertoireSong m = new RepertoireSong(
	    			cursor.getInt(0),
	    			rDao.findById(cursor.getInt(1)),
	    			cursor.getInt(2),
	    			toTipoBase(cursor.getInt(3)),
	    			cursor.getInt(4)
				);		    					
								
				return m;
	    	}		    			    	
		} 
		catch (Exception e) {
			throw new Exception(e);
		} 
		finally {    		
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		return null;
	}
	
	/**
	 * Retorna uma lista com todas as músicas de um repertório.
	 * @param repertoire -
	 * @return lista de músicas do repertório
	 * @throws Exception
	 */
	public List<RepertoireSong> listByRepertoire(Repertoire repertoire) throws Exception {		
        
		List<RepertoireSong> list = null;
		Cursor cursor = null;		
			
		try {			
			list = new ArrayList<RepertoireSong>();					 
			// Only ids are read here. Each song is then loaded through getRepertoireSong, which
			// costs one query per song plus its repertoire lookup.
			cursor = database.query("repertorio_musica",
					new String[] {
						"remu_cd_codigo",
    				},
    				"repe_cd_repertorio = ?",
    				new String[] { repertoire.getId().toString() },
    				null,
    				null,
    				"remu_vl_ordem",
    				null
    			);
						
			// A repertoire with no songs yields an empty list, never null.
			if (cursor != null && cursor.getCount()>0) {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					list.add(
						getRepertoireSong(cursor.getInt(0))	
					);					
				}
			} 
						
		 }
		 catch (Exception e) {
			 throw new Exception(e);
		 } finally {    		
			 if (cursor != null && !cursor.isClosed()) cursor.close();
		}
		return list;
	}	
}
