/*
 * Mutable holder for one string, which starts null when built with no argument.
 */
package com.gardetix.modelo;

public class TextHolder {	
	String text;
	
	public TextHolder() {
		text = null;
	}

	public TextHolder(String text) {
		super();
		this.text = text;
    }

	public String getText() {
	    return text;
    }

	public void setText(String text) {
	    this.text = text;
    }
}
