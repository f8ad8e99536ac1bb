/*
 * Mutable record for one page entry, holding title, artist, ranking, size, capo, tempo, counters
 * and on/off flags. Numeric fields are boxed Integers, so null means no value, and callers that
 * unbox them into int must check for null first.
 */
package com.gardetix.modelo;

import java.util.Date;

public class ProgressRecord {
	/**
	 * Every reference field starts null and every flag starts false, so a new record carries no
	 * data until its setters are called.
	 */
	public ProgressRecord() {
		pageId = null;
		enabled = false;
		title = null;
		artist = null;
		offline = false;
		hidden = false;
		rank = null;
		version = null;
		slug = null;
		favorite = false;
		updatedAt = null;
		fileSize = null;
		capo = null;
		bpm = null;
		rating = null;
		views = null;
		downloads = null;
		sortOrder = null;
	}
	public boolean isEnabled() { return enabled; } 
	public boolean isOffline() { return offline; } 
	public boolean isFavorite() { return favorite; } 
	/**
	 * Boxed getters may return null. For example, getBpm() on a new record returns null, and
	 * assigning that to an int throws NullPointerException.
	 */
	public Integer getPageId() { return pageId; } 
	public String getTitle() { return title; } 
	public String getArtist() { return artist; } 
	public Integer getRank() { return rank; } 
	public Integer getVersion() { return version; } 
	public String getSlug() { return slug; } 
	/**
	 * Returns the stored Date object itself, so changing it also changes this record.
	 */
	public Date getUpdatedAt() { return updatedAt; } 
	public Integer getFileSize() { return fileSize; } 
	public Integer getCapo() { return capo; } 
	public Integer getBpm() { return bpm; } 
	public Integer getRating() { return rating; } 
	public Integer getViews() { return views; } 
	public Integer getDownloads() { return downloads; } 
	public Integer getSortOrder() { return sortOrder; } 
	/**
	 * Setters store values without validation; a null or negative number is kept exactly as given.
	 */
	public void setPageId(Integer pageId) { this.pageId = pageId; } 
	public void setTitle(String title) { this.title = title; } 
	public void setArtist(String artist) { this.artist = artist; } 
	public void setRank(Integer rank) { this.rank = rank; } 
	public void setVersion(Integer version) { this.version = version; } 
	public void setSlug(String slug) { this.slug = slug; } 
	public void setUpdatedAt(Date updatedAt) { this.updatedAt = updatedAt; } 
	public void setFileSize(Integer fileSize) { this.fileSize = fileSize; } 
	public void setCapo(Integer capo) { this.capo = capo; } 
	public void setBpm(Integer bpm) { this.bpm = bpm; } 
	public void setRating(Integer rating) { this.rating = rating; } 
	public void setViews(Integer views) { this.views = views; } 
	public void setDownloads(Integer downloads) { this.downloads = downloads; } 
	public void setSortOrder(Integer sortOrder) { this.sortOrder = sortOrder; } 
	/**
	 * Flags are primitive booleans, so unlike the boxed fields they can never be null and default
	 * to false.
	 */
	public void setEnabled(boolean enabled) { this.enabled = enabled; } 
	public void setOffline(boolean offline) { this.offline = offline; } 
	public void setFavorite(boolean favorite) { this.favorite = favorite; } 
	private Integer pageId;
	private String title;
	private String artist;
	private Integer rank;
	private boolean enabled;
	private Integer version;
	private String slug;
	private Date updatedAt;
	private Integer fileSize;
	private Integer capo;
	private Integer bpm;
	private Integer rating;
	private Integer views;
	private Integer downloads;
	private Integer sortOrder;
	private boolean hidden;
	private boolean offline;
	private boolean favorite;
}
