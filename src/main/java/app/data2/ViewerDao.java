/*
 * Reads every row of the visualizador table through the shared ExtrasDbHelper and turns each row
 * into a NavItem. The stored base-type ordinal is mapped back by AppUtils. An empty table gives an
 * empty list, and the cursor is closed even when reading fails.
 */
package app.data2;

import android.content.Context;
import android.database.Cursor;

import com.gardetix.modelo.NavItem;

import app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ViewerDao {

	private ExtrasDbHelper database;

	public ViewerDao(Context context) throws Exception {		
		this.database = ExtrasDbHelper.getInstance(context);
	}
	
	public List<NavItem> listViewerSettings() throws Exception {
		Cursor cursor = null;
		try {
			List<NavItem> list = new ArrayList<NavItem>();
			cursor = database.query("visualizador", 
					new String[] { "musi_cd_musica",  "visu_vl_tipo_base", "visu_vl_rolagem", "visu_vl_tamanho_fonte", "visu_vl_mp3"}, 
					null, null, null, null, null, null
			);
			if (cursor != null && cursor.getCount() > 0) {
				for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
					// Indexes follow the projection order above. visu_vl_anotacao is not selected,
					// and the last argument is always null.
					list.add(new NavItem(
						cursor.getInt(0),
						AppUtils.getChordSourceFromOrdinal(cursor.getInt(1)),
						cursor.getInt(2),
						cursor.getInt(3),
						cursor.getString(4),
						null
					));
				}
			}
			return list;
		} catch (Exception ex) {
			throw new Exception(ex);
		} finally {
			if (cursor != null && !cursor.isClosed()) cursor.close();
		}
	}
}
