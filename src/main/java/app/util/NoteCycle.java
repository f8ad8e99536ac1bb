package app.util;

import java.util.ArrayList;

/**
 * A list read as a circle: current() is the element under the cursor and advance() moves the
 * cursor on, from the last element back to the first (so the notes go B, C, C#, ...).
 */
public class NoteCycle<E> extends ArrayList<E> {

	private int cursor = 0;

	public E current() {
		return get(cursor);
	}

	public void advance() {
		cursor = (cursor + 1) % size();
	}
}
