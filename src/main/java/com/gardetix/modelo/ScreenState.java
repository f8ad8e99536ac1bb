/*
 * Holds a screen's title, selected index and loading flag. A new state starts with no title, a
 * null selected index and loading off.
 */
package com.gardetix.modelo;

public class ScreenState {

	private String title;
	private Integer selectedIndex;
	private boolean loading;
	
	public ScreenState() {
	    selectedIndex = null;
		title = null;
		setLoading(false);
    }

	public Integer getSelectedIndex() {
	    return selectedIndex;
    }

	public String getTitle() {
	    return title;
    }

	public void setSelectedIndex(Integer selectedIndex) {
	    this.selectedIndex = selectedIndex;
    }

	public void setLoading(boolean loading) {
	    this.loading = loading;
    }

	public void setTitle(String title) {
	    this.title = title;
    }
}
