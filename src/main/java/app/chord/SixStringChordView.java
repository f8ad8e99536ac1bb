/*
 * Draws a six-string chord diagram on a canvas, in a large or a half-scale layout. onDraw uses the
 * small flag to choose the geometry. It draws the fretboard first, then the chord's fingering, or
 * a red cross when no chord is set. The fingering consists of finger circles, playback markers
 * under each string, a barre bar and a position label. Every method shares the inherited paint, so
 * each one sets its style, color and text size before drawing.
 */
package app.chord;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint.Style;
import android.view.View;

import app.util.AppUtils;

import org.apache.log4j.Logger;

import app.cifras.BassPlayback;

import app.model.ChordSource;

public class SixStringChordView extends CanvasView {

	/**
	 * Records any exception thrown while drawing, so a failure does not leave onDraw.
	 */
	private final Logger log = Logger.getLogger(SixStringChordView.class);
	
	/**
	 * Chooses between the half-scale and full-scale drawing methods, for both the fretboard and
	 * the fingering.
	 */
	private boolean small = false;

	/**
	 * When null, onDraw draws the cross instead of a fingering.
	 */
	private SixStringChordVariation chord;

	public SixStringChordView(Context context, ChordSource chord, boolean small) {
		super(context, null);
		// Any ChordSource that is not a SixStringChordVariation throws ClassCastException here, before the view
		// is built.
		this.chord = (SixStringChordVariation) chord;
		this.small = small;
		// The small diagram uses half the large one's spacing, so the view size gets the small pair of
		// values.
		if(small){
			this.viewWidth = 170;
			this.viewHeight = 200;
		}else{
			this.viewWidth = 340;
			this.viewHeight = 370;
		}
	}

	/**
	 * Fixes a 265x370 size and calls measure with unspecified specs once the size fields are
	 * assigned.
	 */
	public SixStringChordView(Context context, ChordData chord) {
		super(context, chord);
		this.viewWidth = 265;
		this.viewHeight = 370;
		small = false;

		this.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		try {
			if (small == true) {
				drawSmallFretboard(canvas);
				if (chord != null) {
					drawSmallFingering(canvas);
					return;
				}
			}else{
				drawFretboard(canvas);
				if (chord != null) {
					drawFingering(canvas);
					return;
				}
			}
			// No chord to show: mark the diagram with a cross
			drawCross(canvas);
		} catch (Exception ex) {
			// The exception is logged with its stack trace, and whatever was drawn before it stays
			// on the canvas.
			log.error(ex.getMessage(),ex);
		}
	}
	
	public void drawCross(Canvas canvas) {
		paint.setStyle(Style.FILL);
		paint.setColor(Color.RED);
		// The cross uses fixed coordinates and size, which are the same in both layouts.
		paint.setTextSize(200);
		
		canvas.drawText("X", 110, 240, paint);
	}

	public void drawFretboard(Canvas canvas) {
		int color = Color.rgb(70, 30, 0);
		paint.setColor(color);

		// Draws six 3 px fret lines, 60 px apart, from y=20 to y=320. The first one, the nut, gets
		// two more lines at y=18 and y=19 and is slightly wider.
		for (int i = 0; i < 6; i++) {
			//2px largo graxa (tumulo)
			if(i == 0){
				canvas.drawLine(69, 19 + i * 60, 278, 19 + i*60, paint);
				canvas.drawLine(69, 18 + i * 60, 278, 18 + i*60, paint);
			}
			
			canvas.drawLine(70, 20 + i*60, 275, 20 + i*60, paint);
			canvas.drawLine(70, 21 + i*60, 275, 21 + i*60, paint);
			canvas.drawLine(70, 22 + i*60, 275, 22 + i*60, paint);
		}

		// Draws six 3 px string lines, 41 px apart, from x=70 to x=275 (70+5*41), running from
		// y=20 to y=323.
		for (int i = 0; i < 6; i++) {
			canvas.drawLine(70 + i * 41, 20, 70 + i * 41, 323, paint);
			canvas.drawLine(71 + i * 41, 20, 71 + i * 41, 323, paint);
			canvas.drawLine(72 + i * 41, 20, 72 + i * 41, 323, paint);
		}
	}

	public void drawSmallFretboard(Canvas canvas) {
		int color = Color.rgb(70, 30, 0);
		paint.setColor(color);

		for (int i = 0; i < 6; i++) {
			//2px de largo graxa (tumulo)
			if(i == 0){
				canvas.drawLine(33, 9 + i * 30, 137, 9 + i*30, paint);
				canvas.drawLine(33, 8 + i * 30, 137, 8 + i*30, paint);
			}
			
			canvas.drawLine(34, 10 + i*30, 135, 10 + i*30, paint);
			canvas.drawLine(34, 11 + i*30, 135, 11 + i*30, paint);
			canvas.drawLine(34, 12 + i*30, 135, 12 + i*30, paint);
		
		}

		for (int i = 0; i < 6; i++) {
			canvas.drawLine(34 + i * 20, 10, 34 + i * 20, 163, paint);
			canvas.drawLine(35 + i * 20, 10, 35 + i * 20, 163, paint);
			canvas.drawLine(36 + i * 20, 10, 36 + i * 20, 163, paint);
		}
	}

	/**
	 * Loop index i maps to string 6-i and grid column 5-i. String 6 therefore sits in the
	 * rightmost column (x=275) and string 1 at x=70.
	 */
	public void drawFingering(Canvas canvas) {
		int t_circulo = 15;
		int color = Color.rgb(70, 30, 0);
		int color_numero = Color.rgb(224, 190, 144);

		paint.setColor(color);
		paint.setStrokeWidth(2);
		paint.setTextSize(30);

		// Draw fingering grids
		for (int i = 0; i < 6; i++) {
		
			Integer dedilho = 0;
			Integer grid = 0;
			BassPlayback play = BassPlayback.tocar;
			
			switch (i) {
			case 0:
				dedilho = chord.getFretString6();
				grid = 5;
				play = chord.getPlaybackString6();
				break;
			case 1:
				dedilho = chord.getFretString5();
				grid = 4;
				play = chord.getPlaybackString5();
				break;
			case 2:
				dedilho = chord.getFretString4();
				grid = 3;
				play = chord.getPlaybackString4();
				break;
			case 3:
				dedilho = chord.getFretString3();
				grid = 2;
				play = chord.getPlaybackString3();
				break;
			case 4:
				dedilho = chord.getFretString2();
				grid = 1;
				play = chord.getPlaybackString2();
				break;
			case 5:
				dedilho = chord.getFretString1();
				grid = 0;
				play = chord.getPlaybackString1();
				break;
			}
			
			// A null fret, or a fret of zero or less, gets no circle; only the playback marker
			// below is drawn for that string.
			if (dedilho != null) {
				if (dedilho > 0) {
					// Nudges the circle right by 5 px for fret 1, 3 px for frets 2 to 4 and 1 px
					// for fret 5. Frets above 5 keep 0.
					Integer dedilho_pos = 0;

					if (dedilho == 0) {
						dedilho_pos = 6;
					} else if (dedilho == 1) {
						dedilho_pos = 5;
					} else if (dedilho == 2 || dedilho == 3 || dedilho == 4) {
						dedilho_pos = 3;
					} else if (dedilho == 5) {
						dedilho_pos = 1;
					}

					paint.setStyle(Style.FILL);
					// The circle sits mid-space above fret line dedilho; for dedilho=2 at grid 3
					// it is at (70+123+3, 20+120-30) = (196, 110).
					canvas.drawCircle(70 + grid * 41 + dedilho_pos, 20
							+ dedilho * 60 - 30, t_circulo, paint);
					// Switches to the light color for the number, then restores the dark color so
					// later markers and the barre are drawn dark.
					paint.setColor(color_numero);

					// The label is the text of AppUtils.countFingeringsSixString for this column.
					// It is shifted 8 px left and 10 px down from the circle centre.
					canvas.drawText(AppUtils.countFingeringsSixString(grid, chord)
							.toString(), grid * 41 + 70 - 8 + dedilho_pos,
							20 + dedilho * 60 - 30 + 10, paint);
					paint.setColor(color);
					 
				}
			}

			// Markers at y=350 under the column: a hollow radius-8 circle for tocar, an "x" for
			// nao_tocar, and a filled circle for baixo. Any other value draws nothing.
			if (play == BassPlayback.tocar) {
				paint.setStyle(Style.STROKE);
				canvas.drawCircle(grid * 41 + 70, 350, 8, paint);
			} else if (play == BassPlayback.nao_tocar) {
				//desenha caso não tocado (x)
				paint.setStyle(Style.FILL);
				canvas.drawText("x", grid * 41 + 70 - 5, 360, paint);
				
			} else if (play == BassPlayback.baixo) {
				paint.setStyle(Style.FILL_AND_STROKE);
				canvas.drawCircle(grid * 41 + 70, 350, 8, paint);
			}
 
		}

		// Pestana
		if(chord.getBarreFret() > 0){
			// A barre fret of zero or less draws no bar. The bar spans x=60 to 285, which is 10 px
			// past both outer strings.
			paint.setStyle(Style.FILL);
			// The barre is a 10 px bar through the middle of the barre fret's space, at the same height as
			// the finger circles.
			canvas.drawRect(60,20 + chord.getBarreFret() * 60 - 30 - 5, 285, 20 + chord.getBarreFret()  * 60 - 30 + 5, paint);
		}

		// Numero casa
		if (chord.getPosition() > 0) {
			paint.setStyle(Style.FILL);
			// Uses text size 30 from the start of the method, placed at the left margin beside the
			// first fret space.
			canvas.drawText(chord.getPosition() + "ª", 0, 60, paint);
		}
	}

	/**
	 * Uses the same string-to-column mapping as the large version. Circles have radius 7 and are
	 * centred at (35+grid*20, 10+fret*30-15), with no horizontal nudge and no number inside.
	 */
	public void drawSmallFingering(Canvas canvas) {
		int t_circulo = 7;
		int color = Color.rgb(70, 30, 0);
		int color_numero = Color.rgb(224, 190, 144);

		paint.setColor(color);
		paint.setStrokeWidth(2);
		paint.setTextSize(30);

		// Draw fingering grids
		for (int i = 0; i < 6; i++) {
		
			Integer dedilho = 0;
			Integer grid = 0;
			BassPlayback play = BassPlayback.tocar;
			
			switch (i) {
			case 0:
				dedilho = chord.getFretString6();
				grid = 5;
				play = chord.getPlaybackString6();
				break;
			case 1:
				dedilho = chord.getFretString5();
				grid = 4;
				play = chord.getPlaybackString5();
				break;
			case 2:
				dedilho = chord.getFretString4();
				grid = 3;
				play = chord.getPlaybackString4();
				break;
			case 3:
				dedilho = chord.getFretString3();
				grid = 2;
				play = chord.getPlaybackString3();
				break;
			case 4:
				dedilho = chord.getFretString2();
				grid = 1;
				play = chord.getPlaybackString2();
				break;
			case 5:
				dedilho = chord.getFretString1();
				grid = 0;
				play = chord.getPlaybackString1();
				break;
			}
			
			if (dedilho != null) {
				if (dedilho > 0) {
					paint.setStyle(Style.FILL);
					canvas.drawCircle(grid * 20 + 35, 10
							+ dedilho * 30 - 15, t_circulo, paint);
					paint.setColor(color_numero);
					paint.setColor(color);
				}
			}

			if (play == BassPlayback.tocar) {
				paint.setStyle(Style.STROKE);
				//Raio da bola
				canvas.drawCircle(35 + grid * 20 , 175, 4, paint);
			} else if (play == BassPlayback.nao_tocar) {
				//desenha caso não tocado (x)
				paint.setStyle(Style.FILL);
				// Text size 20 stays in effect for the following strings and for the position
				// label.
				paint.setTextSize(20);
				canvas.drawText("x", 35 + grid * 20 - 5, 10 + 170, paint);
			} else if (play == BassPlayback.baixo) {
				paint.setStyle(Style.FILL_AND_STROKE);
				//Raio da bola
				canvas.drawCircle(35 + grid * 20 , 175, 4, paint);
			}
		}

		// Pestana
		if(chord.getBarreFret() > 0){
			paint.setStyle(Style.FILL);
			// Example for barre fret 2: the bar covers y=50 to y=60 (10+60-15±5) and x=30 to 142.
			canvas.drawRect(30,10 + chord.getBarreFret() * 30 - 15 - 5, 142, 10 + chord.getBarreFret() * 30 - 15 + 5, paint);
		}

		// Numero casa
		if (chord.getPosition() > 0) {
			paint.setStyle(Style.FILL);
			paint.setTextSize(20);
			// Drawn at y=30 in text size 20, half the large layout's y=60.
			canvas.drawText(chord.getPosition() + "ª", 0, 30, paint);
		}
	}

}
