package app.listener;

/**
 * A screen that opens the chord editor for the song in the list row at position.
 */
public interface ChordEditor {
    public void editChord(int position);
}
