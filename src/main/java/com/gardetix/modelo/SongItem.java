/*
 * Holds one song's data exactly as given to the constructor: index, title, artist, repertoire,
 * base kind, start and end positions, and an order. SongCursorAdapter reads the title, artist,
 * repertoire and kind.
 */
package com.gardetix.modelo;

import app.cifras.BaseType;

public class SongItem {	
	protected int index;
	protected String title;
	protected String artist;
	protected String repertoire;
	protected BaseType kind;
	/**
	 * These are boxed, so start, end and order may be null, and their getters return them
	 * unchanged.
	 */
	protected Integer startPos;
	protected Integer endPos;
	protected Integer order;
	
	public SongItem(int index, String title, String artist, String repertoire, BaseType kind,
            Integer startPos, Integer endPos, Integer order) {
	    super();
	    this.index = index;
		this.title = title;
		this.artist = artist;
		this.repertoire = repertoire;
		this.kind = kind;
	    this.startPos = startPos;
	    this.endPos = endPos;
	    this.order = order;
    }

	public Integer getStartPos() {
    	return startPos;
    }

	public Integer getEndPos() {
    	return endPos;
    }

	public Integer getOrder() {
	    return order;
    }

	public String getArtist() {
		return artist;
	}

	public String getTitle() {
		return title;
	}
	
	
	public String getRepertoire() {
	
		return repertoire;
	}
	
	public BaseType getKind() {
		return kind;
	}
}
