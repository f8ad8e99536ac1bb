/*
 * Holds two strings fixed at construction; nothing in this class changes them afterwards.
 */
package com.gardetix.modelo;

public class StringPair {
	protected String first;
	protected String second;
	
	public StringPair(String first, String second) {	    
		this.first = first;
		this.second = second;
    }

	public String getSecond() {
    	return second;
    }


	public String getFirst() {
    	return first;
    }
	

	
}
