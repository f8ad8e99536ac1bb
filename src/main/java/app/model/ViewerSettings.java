/*
 * Mutable holder for one song's viewer settings with only the implicit no-argument constructor, so
 * every field starts null until its setter runs and readers must allow for unset values.
 */
package app.model;

import app.cifras.BaseType;

/**
 * A song's viewer settings (visualizador row, full edition). baseType tells which base the song
 * is in.
 */
public class ViewerSettings {
	/**
	 * Read together with baseType, since a song id names a song only within its base.
	 */
	private Integer songId;
	private BaseType baseType;
	private Integer scroll;
	private Integer fontSize;
	private String mp3;
	private String video;
	private String annotation;

	public Integer getSongId() { return songId; }
	public void setSongId(Integer songId) { this.songId = songId; }
	public BaseType getBaseType() { return baseType; }
	public void setBaseType(BaseType baseType) { this.baseType = baseType; }
	public Integer getScroll() { return scroll; }
	public void setScroll(Integer scroll) { this.scroll = scroll; }
	public Integer getFontSize() { return fontSize; }
	public void setFontSize(Integer fontSize) { this.fontSize = fontSize; }
	public String getMp3() { return mp3; }
	public void setMp3(String mp3) { this.mp3 = mp3; }
	public String getVideo() { return video; }
	public void setVideo(String video) { this.video = video; }
	public String getAnnotation() { return annotation; }
	public void setAnnotation(String annotation) { this.annotation = annotation; }
}
