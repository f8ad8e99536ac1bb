package app.model;

import app.cifras.BassPlayback;

import com.gardetix.modelo.CodeMessagePair;

/**
 * One fingering of a chord of the chord dictionary on a fretted instrument. The setters number the
 * strings from 1, the highest; the getters number them as a chart draws them, from 1, the lowest,
 * on the left. A fret is counted from the diagram's first fret (its position); 0 is an open string.
 * A string that is not played is marked nao_tocar.
 */
public abstract class ChordSource {

	protected final CodeMessagePair chord;
	protected int startFret;
	protected int barreFret;
	protected final int[] frets;
	protected final boolean[] play;

	protected ChordSource(CodeMessagePair chord, int strings) {
		this.chord = chord;
		this.frets = new int[strings];
		this.play = new boolean[strings];
	}

	public void setStartFret(int startFret) {
		this.startFret = startFret;
	}

	public Integer getPosition() {
		return startFret;
	}

	public void setBarreFret(int barreFret) {
		this.barreFret = barreFret;
	}

	public Integer getBarreFret() {
		return barreFret;
	}

	/**
	 * How many strings are played open.
	 */
	public Integer getOpenStrings() {
		int open = 0;
		for (int i = 0; i < frets.length; i++) {
			if (frets[i] == 0 && play[i]) {
				open++;
			}
		}
		return open;
	}

	protected BassPlayback playback(int string) {
		return play[play.length - string] ? BassPlayback.tocar : BassPlayback.nao_tocar;
	}

	public Integer getFretString1() {
		return frets[frets.length - 1];
	}

	public Integer getFretString2() {
		return frets[frets.length - 2];
	}

	public Integer getFretString3() {
		return frets[frets.length - 3];
	}

	public Integer getFretString4() {
		return frets[frets.length - 4];
	}

	public BassPlayback getPlaybackString1() {
		return playback(1);
	}

	public BassPlayback getPlaybackString2() {
		return playback(2);
	}

	public BassPlayback getPlaybackString3() {
		return playback(3);
	}

	public BassPlayback getPlaybackString4() {
		return playback(4);
	}
}
