/*
 * Ordered, growable list of ChordLyrics entries. setItems replaces the list outright, and getItems
 * hands back the stored list itself, not a copy.
 */
package com.gardetix.modelo;

import java.util.ArrayList;
import java.util.List;

public class ItemList {
    List<ChordLyrics> items;
       
    public ItemList() {	
    	items = new ArrayList<ChordLyrics>();
    }
    
    public void addItem(ChordLyrics item) {
    	items.add(item);
    }
    
	public List<ChordLyrics> getItems() {
    	return items;
    }

	public void setItems(List<ChordLyrics> items) {
    	this.items = items;
    }
    
    
    
}
