package app.chord;

import java.util.List;

import app.cifras.NoteName;
import app.cifras.ScaleDegree;

/**
 * A chord built by ChordBuilder: its root (the bass when one is given), the scale degrees over
 * it and the notes they give, root first.
 */
public class ChordData {

	private NoteName root;
	private List<ScaleDegree> degrees;
	private List<NoteName> notes;

	public NoteName getRoot() {
		return root;
	}

	public void setRoot(NoteName root) {
		this.root = root;
	}

	public void setDegrees(List<ScaleDegree> degrees) {
		this.degrees = degrees;
	}

	public List<NoteName> getNotes() {
		return notes;
	}

	public void setNotes(List<NoteName> notes) {
		this.notes = notes;
	}
}
