/*
 * Reads and writes each song's viewer settings in the visualizador table (scroll, font size, mp3,
 * video and annotation) through the shared DatabaseProvider connection. Rows are matched by
 * musi_cd_musica because the table has no primary key.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.db.Database;
import app.model.ConfiguracaoVisualizador;

public class LightCifraRepository {
	
	protected Database database;
	
	public LightCifraRepository(Context pContext) {
		database = DatabaseProvider.getInstance(pContext);
	}
	
	/**
	 * Returns null when the song has no row. If there are duplicate rows, only the first one the
	 * cursor returns is read.
	 */
	public ConfiguracaoVisualizador findByMusicId(Integer pMusicId) throws Exception {
		
		ConfiguracaoVisualizador lConfiguracao = null;
		Cursor Cursor = null;
		
		try {
			Cursor = database.query("visualizador",
					new String[] {"musi_cd_musica",
					"visu_vl_rolagem",
					"visu_vl_tamanho_fonte",
					"visu_vl_mp3",
					"visu_vl_video",
					"visu_vl_anotacao"},
					"musi_cd_musica = ?",
					new String[] {pMusicId.toString()},
					null, null, null, null );

			// The column indexes below follow the order of the column array passed to the query.
			if( Cursor != null && Cursor.getCount() > 0 ) {
				Cursor.moveToFirst();
				
				lConfiguracao = new ConfiguracaoVisualizador();
				lConfiguracao.setMusicId(Cursor.getInt(0));
				lConfiguracao.setScroll(Cursor.getInt(1));
				lConfiguracao.setFontSize(Cursor.getInt(2));
				lConfiguracao.setMp3(Cursor.getString(3));
				lConfiguracao.setVideo(Cursor.getString(4));
				lConfiguracao.setAnnotation(Cursor.getString(5));
				
				// Closed early on the found path; the finally block still covers the empty and
				// failing paths.
				Cursor.close();
			}

			return lConfiguracao;
		}
		catch(Exception Error) { 
			throw new Exception(Error);
		}
		finally {
			if( Cursor != null && !Cursor.isClosed() ) {
				Cursor.close();
			}
		}
	}
	
	public void insert(ConfiguracaoVisualizador pConfiguracao) throws Exception {
		try {
			ContentValues lValues = new ContentValues();
			lValues.put("musi_cd_musica", pConfiguracao.getMusicId());
			lValues.put("visu_vl_rolagem", pConfiguracao.getScroll());
			lValues.put("visu_vl_tamanho_fonte", pConfiguracao.getFontSize());
			lValues.put("visu_vl_mp3", pConfiguracao.getMp3());
			lValues.put("visu_vl_video", pConfiguracao.getVideo());
			lValues.put("visu_vl_anotacao", pConfiguracao.getAnnotation());
			
			// Nothing checks for an existing row first, so inserting twice for the same song
			// leaves two rows.
			database.insert("visualizador", lValues);
		}
		catch(Exception Error) { throw new Exception(Error); }
	}

	public void update(ConfiguracaoVisualizador pConfiguracao) throws Exception {
		try {
			ContentValues lValues = new ContentValues();
			lValues.put("musi_cd_musica", pConfiguracao.getMusicId());
			lValues.put("visu_vl_rolagem", pConfiguracao.getScroll());
			lValues.put("visu_vl_tamanho_fonte", pConfiguracao.getFontSize());
			lValues.put("visu_vl_mp3", pConfiguracao.getMp3());
			lValues.put("visu_vl_video", pConfiguracao.getVideo());
			lValues.put("visu_vl_anotacao", pConfiguracao.getAnnotation());
			
			// A null music id throws here, and the error is rethrown wrapped.
			String[] lMusicIds = new String[] { pConfiguracao.getMusicId().toString() };
			
			database.update("visualizador", lValues, "musi_cd_musica = ?", lMusicIds);
		}
		catch(Exception Error) { throw new Exception(Error); }
	}
	
	public boolean updateFontSize(Integer pFontSize) throws Exception {
		try {
			ContentValues lValues = new ContentValues();
			lValues.put("visu_vl_tamanho_fonte", pFontSize);
			
			// With no where clause, every row gets the new font size, so this changes the value
			// for all songs at once. It returns true whenever no exception is thrown, even if the
			// table is empty.
			database.update("visualizador", lValues, null, null);
		}
		catch(Exception Error) { throw new Exception(Error); }
		
		return true;
	}
}
