/*
 * Holds a song's viewer settings keyed by musicId. The class has only the default constructor, so
 * each field stays null until its setter is called.
 */
package app.model;

/**
 * A song's viewer settings (visualizador row, light edition).
 */
public class ConfiguracaoVisualizador {
	/**
	 * The song these settings belong to, stored as its id rather than as a Song object.
	 */
	private Integer musicId;
	private Integer scroll;
	private Integer fontSize;
	private String mp3;
	private String video;
	private String annotation;

	public Integer getMusicId() { return musicId; }
	public void setMusicId(Integer musicId) { this.musicId = musicId; }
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
