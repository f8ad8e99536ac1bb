/*
 * Base type for per-instrument loaders that turn a chord into its fingering variations; it has no
 * constructor, so each subclass must set context and database itself.
 */
package app.chords.data;

import android.content.Context;

import app.model.ChordSource;

import com.gardetix.modelo.CodeMessagePair;

import java.util.List;

public abstract class ChordVariationDao {
	
	protected Context context;
	protected ChordDatabase database;
	
	public abstract List<ChordSource> loadVariations(CodeMessagePair chord);
	
}
