/*
 * Pairs a list of lyric lines with a list of chords. The no-argument constructor starts both
 * empty, and the other stores the given lists as they are.
 */
package com.gardetix.modelo;

import java.util.ArrayList;
import java.util.List;

public class ChordLyrics {	
	List<String> lyrics;
	List<String> chords;
	
	public ChordLyrics() {
	    this.lyrics = new ArrayList<String>();
	    this.chords = new ArrayList<String>();
    }

	public ChordLyrics(List<String> lyrics, List<String> chords) {
		super();
		this.lyrics = lyrics;
	    this.chords = chords;
    }

	public List<String> getLyrics() {
    	return lyrics;
    }

	public List<String> getChords() {
    	return chords;
    }
	
}
