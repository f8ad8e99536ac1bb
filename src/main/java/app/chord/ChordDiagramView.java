/*
 * Renders a four-string ukulele chord diagram with the same geometry as ChordChartView: a fret
 * grid, dots numbered by finger, a play-state marker under each string, an optional barre and a
 * starting-fret label, or a red X when the chord is null. A compact flag chosen at construction
 * selects half-scale drawing methods and a 135x200 view instead of 265x370. Finger numbers come
 * from AppUtils.countFingeringsUkulele for the string being drawn. All drawing goes through the
 * inherited paint; each step sets the color, style and text size it needs and leaves them set for
 * the next.
 */
package app.chord;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import app.util.AppUtils;

import org.apache.log4j.Logger;

import app.cifras.BassPlayback;

import app.model.ChordSource;

public class ChordDiagramView extends CanvasView {

	private final Logger log = Logger.getLogger(ChordDiagramView.class);

	/**
	 * Null when the given source is null, which makes onDraw draw the red X.
	 */
	private UkuleleChordVariation chord;
	private boolean compact;

	public ChordDiagramView(Context context, ChordSource chord, boolean compact) {
		super(context, null);
		// Any ChordSource that is not a UkuleleChordVariation makes this cast throw
		// ClassCastException.
		this.chord = ((UkuleleChordVariation) chord);
		this.compact = compact;

		if (this.compact) {
			viewWidth = 135;
			viewHeight = 200;
		} else {
			viewWidth = 265;
			viewHeight = 370;
		}
	}

	/**
	 * Draws a 200-point red X with its baseline at (70, 240) for both layouts, leaving FILL and
	 * red set on the paint.
	 */
	public void drawCross(Canvas c) {

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.RED);
		paint.setTextSize(200);
		c.drawText("X", 70, 240, paint);
	}

	public void drawGrid(Canvas c) {

		int curColor = Color.rgb(70, 30, 0);
		paint.setColor(curColor);

		// Horizontal bars every 60 pixels from y 20 to 320, three pixels thick; the first is
		// doubled upward and widened to mark the nut.
		for (int i = 0; i < 6; i++) { // Desenha as cordas e as traves
			if (i == 0) {
				// Primeiro grosso horizontal
				c.drawLine(70 - 1, 20 + (60 * i) - 1, 70 + 126,		20 + (60 * i) - 1, paint);
				c.drawLine(70 - 1, 20 + (60 * i) - 2, 70 + 126,		20 + (60 * i) - 2, paint);
			}

			c.drawLine(70, 20 + (60 * i), 70 + 123, 20 + (60 * i), paint);
			c.drawLine(70, 20 + (60 * i) + 1, 70 + 123, 20 + (60 * i) + 1, paint);
			c.drawLine(70, 20 + (60 * i) + 2, 70 + 123, 20 + (60 * i) + 2, paint);
		}

		// Strings at x 70, 111, 152 and 193, each three pixels wide, running the 303-pixel grid
		// height.
		for (int i = 0; i < 4; i++) { // Desenha os trastes
			c.drawLine(70 + (41 * i), 20, 70 + (41 * i), 20 + 303, paint);
			c.drawLine(70 + (41 * i) + 1, 20, 70 + (41 * i) + 1, 20 + 303, paint);
			c.drawLine(70 + (41 * i) + 2, 20, 70 + (41 * i) + 2, 20 + 303, paint);
		}
	}

	public void drawCompactGrid(Canvas c) {

		int curColor = Color.rgb(70, 30, 0);
		paint.setColor(curColor);

		// Half scale: bars every 30 pixels from y 10 to 160 and strings every 20 pixels from x 35
		// to 95.
		for (int i = 0; i < 6; i++) { // Desenha as cordas e as traves
			if (i == 0) { // Primeiro grosso horizontal
				c.drawLine(35 - 1, 10 + (30 * i) - 1, 35 + 63, 10 + (30 * i) - 1, paint);
				c.drawLine(35 - 1, 10 + (30 * i) - 2, 35 + 63, 10 + (30 * i) - 2, paint);
			}

			c.drawLine(35, 10 + (30 * i), 35 + 61, 10 + (30 * i), paint);
			c.drawLine(35, 10 + (30 * i) + 1, 35 + 61, 10 + (30 * i) + 1, paint);
			c.drawLine(35, 10 + (30 * i) + 2, 35 + 61, 10 + (30 * i) + 2, paint);
		}

		for (int i = 0; i < 4; i++) { // Desenha os trastes
			c.drawLine(35 + (20 * i), 10, 35 + (20 * i), 10 + 153, paint);
			c.drawLine(35 + (20 * i) + 1, 10, 35 + (20 * i) + 1, 10 + 153, paint);
			c.drawLine(35 + (20 * i) + 2, 10, 35 + (20 * i) + 2, 10 + 153, paint);
		}
	}

	public void drawDots(Canvas c) {

		Integer traste = 0;
		int curColor = Color.rgb(70, 30, 0);
		int numbColor = Color.rgb(224, 190, 144);
		Integer corda = 0;

		paint.setColor(curColor);
		paint.setStrokeWidth(2);
		paint.setTextSize(30);

		// Strings are visited from index 3 down to 0; each case pairs an x column (corda) with
		// that string's fret and play state.
		for (int i = 0; i < 4; i++) { // Coloca os pontos pretos do acorde

			BassPlayback curString = BassPlayback.tocar;

			switch (i) {
			case 0:
				corda = 3;
				traste = chord.getFretString4();
				curString = chord.getPlaybackString4();
				break;
			case 1:
				corda = 2;
				traste = chord.getFretString3();
				curString = chord.getPlaybackString3();
				break;
			case 2:
				corda = 1;
				traste = chord.getFretString2();
				curString = chord.getPlaybackString2();
				break;
			case 3:
				corda = 0;
				traste = chord.getFretString1();
				curString = chord.getPlaybackString1();
				break;
			}

			// Null or non-positive frets draw no dot, and the null check guards the unboxing in
			// the comparison; fret 3 on string index 1 centres the dot at (111, 170).
			if (traste != null && traste > 0) {

				paint.setStyle(Paint.Style.FILL);
				c.drawCircle(70 + (corda * 41), 20 + (traste * 60) - 30, 15, paint);
				// The paint switches to the light colour for the finger number and back
				// afterwards, because the later markers use whatever colour the paint holds.
				paint.setColor(numbColor);
				c.drawText(AppUtils.countFingeringsUkulele(corda, chord).toString(),
						70 + (corda * 41) - 8, 20 + (traste * 60) - 30 + 10, paint);
				paint.setColor(curColor);
			}

			// The style picked here shapes the marker circle at y 350: hollow for tocar, filled
			// for baixo. nao_tocar draws an x instead and skips the circle.
			if (curString == BassPlayback.tocar) {

				paint.setStyle(Paint.Style.STROKE);

			} else if (curString == BassPlayback.nao_tocar) {

				paint.setStyle(Paint.Style.FILL);
				c.drawText("x", 70 + (corda * 41) - 5, 360, paint);
				continue;

			} else if (curString == BassPlayback.baixo) {

				paint.setStyle(Paint.Style.FILL_AND_STROKE);

			} else {
				// Unrecognised play states, null included, skip the circle.
				continue;
			}

			c.drawCircle(70 + (corda * 41), 350, 8, paint);
		}

		// The bar is centred on the dot height for the barre fret and spans x 60 to 205; fret 1
		// gives y 45 to 55.
		if (chord.getBarreFret() > 0) { // Desenha a pestana
			paint.setStyle(Paint.Style.FILL);
			c.drawRect(70 - 10, 20 + (chord.getBarreFret() * 60) - 30 - 5,	70 + 135,
					20 + (chord.getBarreFret() * 60) - 30 + 5, paint);
		}

		if (chord.getPosition() > 0) { // Coloca o número da casa
			paint.setStyle(Paint.Style.FILL);
			c.drawText(chord.getPosition() + "ª", 0, 60, paint);
		}
	}

	public void drawCompactDots(Canvas c) {

		Integer traste = 0;
		int curColor = Color.rgb(70, 30, 0);
		int numbColor = Color.rgb(224, 190, 144);
		Integer corda = 0;

		paint.setColor(curColor);
		paint.setStrokeWidth(2);
		paint.setTextSize(30);

		for (int i = 0; i < 4; i++) { // Coloca os pontos pretos do acorde
			BassPlayback curString = BassPlayback.tocar;

			switch (i) {
			case 0:
				corda = 3;
				traste = chord.getFretString4();
				curString = chord.getPlaybackString4();
				break;
			case 1:
				corda = 2;
				traste = chord.getFretString3();
				curString = chord.getPlaybackString3();
				break;
			case 2:
				corda = 1;
				traste = chord.getFretString2();
				curString = chord.getPlaybackString2();
				break;
			case 3:
				corda = 0;
				traste = chord.getFretString1();
				curString = chord.getPlaybackString1();
				break;
			}
			if (traste != null && traste > 0) {
				paint.setStyle(Paint.Style.FILL);
				// Fret 3 on string index 1 centres the compact dot at (55, 85), radius 7.
				c.drawCircle(35 + (corda * 20), 10 + (traste * 30) - 15, 7, paint);
				paint.setColor(numbColor);
				paint.setColor(curColor);
			}

			if (curString == BassPlayback.tocar) {

				paint.setStyle(Paint.Style.STROKE);

			} else if (curString == BassPlayback.nao_tocar) {

				paint.setStyle(Paint.Style.FILL);
				// Text size 20 stays set for the rest of the loop and for the position label.
				paint.setTextSize(20);
				c.drawText("x", 35 + (corda * 20) - 5, 180, paint);
				continue;

			} else if (curString == BassPlayback.baixo) {

				paint.setStyle(Paint.Style.FILL_AND_STROKE);

			} else {
				continue;
			}

			c.drawCircle(35 + (corda * 20), 175, 4, paint);
		}

		if (chord.getBarreFret() > 0) { // Desenha a pestana
			paint.setStyle(Paint.Style.FILL);
			c.drawRect(35 - 5, 10 + (chord.getBarreFret() * 30) - 15 - 5, 35 + 67,
					10 + (chord.getBarreFret() * 30) - 15 + 5, paint);
		}

		if (chord.getPosition() > 0) { // Coloca o número da casa
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(20);
			c.drawText(chord.getPosition() + "ª", 0, 30, paint);
		}
	}

	/**
	 * this method draws the Chord on a canvas
	 * 
	 * @param c:
	 *            canvas that draw is made on
	 */
	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);

		try {

			// The grid always comes first so that dots, markers or the X paint over it.
			if (compact) {

				drawCompactGrid(c);

				if (chord != null) {
					drawCompactDots(c);
				} else {
					drawCross(c);
				}
			} else {

				drawGrid(c);
				if (chord != null) {
					drawDots(c);
				} else {
					drawCross(c);
				}
			}

		} catch (Exception e) {

			// Exceptions are logged and swallowed, so a failed draw leaves a partly painted view.
			log.error(e.getMessage(), e);
		}
	}

}
