/*
 * Reads repertoire rows, each an id and a name, from the repertorio table. findById runs a
 * parameterised lookup by key. findAll fetches every row sorted by name and builds each Repertoire
 * directly from the cursor, without one query per row. Names are returned exactly as stored, with
 * no conversion step.
 */
package app.data2;

import android.content.Context;
import android.database.Cursor;

import app.model.Repertoire;

import java.util.ArrayList;
import java.util.List;

public class RepertoireDao {

	private ExtrasDbHelper database;
	private Context context;

	public RepertoireDao(Context pContext) throws Exception {
		this.database = ExtrasDbHelper.getInstance(pContext);
		this.context = pContext;
	}

	public Repertoire findById(Integer pCodigo) throws Exception {
		Cursor myCursor = null;
		try {
			myCursor = database.query(
					"repertorio",
					new String[]{"repe_cd_repertorio", "repe_nm_repertorio"},
					"repe_cd_repertorio = ?",
					new String[]{pCodigo.toString()},
					null,
					null,
					null,
					null);
			// moveToFirst returns false on an empty result, so a missing id falls through to
			// return null. The finally block closes the cursor even on the early return.
			if (myCursor.moveToFirst()) {
				return new Repertoire(myCursor.getInt(0), myCursor.getString(1));
			}
		} catch (Exception e) {
			// Failures are wrapped in a plain Exception.
			throw new Exception(e);
		} finally {
			if (myCursor != null && !myCursor.isClosed())
				myCursor.close();
		}
		return null;
	}

	public List<Repertoire> findAll() throws Exception {
		Cursor myCursor = null;
		List<Repertoire> retorno;
		try {
			retorno = new ArrayList<Repertoire>();
			myCursor = database.query(
					"repertorio",
					new String[]{"repe_cd_repertorio", "repe_nm_repertorio"},
							null,
							null,
							null,
							null,
							"repe_nm_repertorio",
							null);

			if (myCursor != null && myCursor.getCount() > 0) {
				myCursor.moveToFirst();
				while (!myCursor.isAfterLast()) {
					retorno.add(new Repertoire(myCursor.getInt(0),myCursor.getString(1)));
					myCursor.moveToNext();
				}
			}
		} catch (Exception e) {
			throw new Exception(e);
		} finally {
			if (myCursor != null && !myCursor.isClosed())
				myCursor.close();
		}
		return retorno;
	}

}
