/*
 * Reads and writes per-song viewer settings (scroll, font size, mp3, video, annotation) in the
 * visualizador table, keyed by song id plus the ordinal of a BaseType. All access goes through the
 * shared Database obtained from DatabaseHelper. Each method wraps any failure in a checked
 * Exception for the caller.
 */
package app.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.db.Database;
import app.cifras.BaseType;
import app.util.AppUtils;
import app.model.ViewerSettings;

public class CifraRepository
{
	protected Database db;

	public CifraRepository(Context context)
	{
		// getInstance hands back the single process-wide helper, so every repository shares one
		// open database.
		db = DatabaseHelper.getInstance(context);
	}

	/**
	 * Returns null when no row matches the song and base type, so callers must handle a missing
	 * configuration themselves.
	 */
	public ViewerSettings getViewerSettings(Integer musicaId, BaseType tipoBase) throws Exception
	{
		ViewerSettings viewerConfig = null;
		Cursor cur = null;
		try
		{
			// The base type is matched by its enum ordinal as a string. For example, a BaseType
			// with ordinal 1 selects rows where visu_vl_tipo_base = 1, so reordering the enum
			// would point old rows at other types.
			cur = db.query("visualizador", new String[] {"musi_cd_musica", "visu_vl_tipo_base", "visu_vl_rolagem",
		                            "visu_vl_tamanho_fonte", "visu_vl_mp3", "visu_vl_video", "visu_vl_anotacao"},
					"musi_cd_musica = ? and visu_vl_tipo_base = ?", new String[]{musicaId.toString(), String.valueOf(tipoBase.ordinal())},null, null, null, null);

			if( cur!=null && cur.getCount()>0 )
			{
				// Only the first row is read; if several rows share the same song and base type,
				// the rest are ignored.
				cur.moveToFirst();
				viewerConfig = new ViewerSettings();
				viewerConfig.setSongId(cur.getInt(0));
				viewerConfig.setBaseType(AppUtils.getChordSourceFromOrdinal(cur.getInt(1)));
				viewerConfig.setScroll(cur.getInt(2));
				viewerConfig.setFontSize(cur.getInt(3));
				viewerConfig.setMp3(cur.getString(4));
				viewerConfig.setVideo(cur.getString(5));
				viewerConfig.setAnnotation(cur.getString(6));
				// Closing here and again in finally is harmless because the finally check skips a
				// cursor that is already closed.
				cur.close();
			}
		}catch(Exception e)
		{
			throw new Exception(e);
		}finally
		{
			if( cur!=null && !cur.isClosed() ) cur.close();
		}
		return viewerConfig;
	}

	public void insertViewerSettings(ViewerSettings viewerConfig) throws Exception
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put("musi_cd_musica", viewerConfig.getSongId());
			// Stored as the ordinal, matching how getViewerSettings filters and decodes the same
			// column.
			values.put("visu_vl_tipo_base", viewerConfig.getBaseType().ordinal());
			values.put("visu_vl_rolagem", viewerConfig.getScroll());
			values.put("visu_vl_tamanho_fonte", viewerConfig.getFontSize());
			values.put("visu_vl_mp3", viewerConfig.getMp3());
			values.put("visu_vl_video", viewerConfig.getVideo());
			values.put("visu_vl_anotacao", viewerConfig.getAnnotation());
			db.insert("visualizador", values);
		}catch(Exception e)
		{
			throw new Exception(e);
		}
	}

	/**
	 * The where clause matches on song id and base type. Only rows of that base type for that
	 * song receive these values.
	 */
	public void updateViewerSettings(ViewerSettings viewerConfig) throws Exception
	{
		try
		{
			ContentValues values = new ContentValues();

			values.put("musi_cd_musica", viewerConfig.getSongId());
			values.put("visu_vl_tipo_base", viewerConfig.getBaseType().ordinal());
			values.put("visu_vl_rolagem", viewerConfig.getScroll());
			values.put("visu_vl_tamanho_fonte", viewerConfig.getFontSize());
			values.put("visu_vl_mp3", viewerConfig.getMp3());
			values.put("visu_vl_video", viewerConfig.getVideo());
			values.put("visu_vl_anotacao", viewerConfig.getAnnotation());

			String[] argumentos = {viewerConfig.getSongId().toString(), String.valueOf(viewerConfig.getBaseType().ordinal())};
			db.update("visualizador", values, "musi_cd_musica = ? and visu_vl_tipo_base = ?", argumentos);
		}catch(Exception e)
		{
			throw new Exception(e);
		}
	}

	public boolean updateFontSize(Integer tamanho) throws Exception
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put("visu_vl_tamanho_fonte", tamanho);
			// A null where clause applies the new font size to every row in visualizador, across
			// all songs and base types.
			db.update("visualizador", values, null, null);
			return true;
		}catch(Exception e)
		{
			throw new Exception(e);
		}
	}
}
