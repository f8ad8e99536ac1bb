/*
 * Draws a four-string chord chart on a canvas: a fret grid, then finger dots with finger numbers,
 * a play marker under each string, an optional barre bar and a starting-fret label, or a large red
 * X when no chord is held. A compact flag, fixed at construction, picks a half-scale layout with
 * its own grid and dot methods and a smaller view size. onDraw draws the grid first and the chord
 * marks over it. All methods share the inherited paint, so each step sets the color, style and
 * text size it relies on and leaves them set for the next step.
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

public class ChordChartView extends CanvasView {
//**************************************************************************************************
//Variáveis
//**************************************************************************************************
	private final Logger log = Logger.getLogger(ChordChartView.class);
	/**
	 * Null when the view is built through the ChordData constructor or given a null source; onDraw
	 * then draws the red X instead of dots.
	 */
	private FourStringChordVariation chord;
	private boolean compact;
//**************************************************************************************************
//Construtor
//**************************************************************************************************	
	public ChordChartView(Context context, ChordSource chord, boolean compact) {
		super(context, null);
		// The cast throws ClassCastException for a ChordSource of any other class, while a null
		// source passes and leaves chord null.
		this.chord = ((FourStringChordVariation) chord);
		this.compact = compact;
		
		// The compact size of 135x200 holds the half-scale grid (x 34 to 98, y 8 to 163) and its
		// markers near y 175 to 180; the full layout gets 265x370.
		if(this.compact){
			viewWidth = 135;
			viewHeight = 200;
		}else{
			viewWidth = 265;
			viewHeight = 370;			
		}
	}
//**************************************************************************************************
//Método construtor
//**************************************************************************************************
	public ChordChartView(Context context, ChordData model) {
		// This constructor never assigns chord, so the field stays null and onDraw draws the
		// full-size grid with the red X.
		super(context, model);
		viewWidth = 265;
		viewHeight = 370;
		compact = false;
	}
//**************************************************************************************************
//Desenha o X
//**************************************************************************************************
	public void drawCross(Canvas c){
		// FILL and red stay set on the shared paint afterwards; the glyph baseline is at (70, 240)
		// in full-size coordinates.
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.RED);
		paint.setTextSize(200);
		c.drawText("X", 70, 240, paint);
	}
		
//**************************************************************************************************
//Desenha a grade do cifras
//**************************************************************************************************
	public void drawGrid(Canvas c){
		
		int curColor = Color.rgb(70, 30, 0);
		
		paint.setColor(curColor);

		// Six horizontal bars at y = 20 + 60i (20, 80, ..., 320), each three pixels thick; the top
		// one gets two extra lines at y 19 and 18 and runs from x 69 to 196, so the nut is
		// thicker.
		for (int i = 0; i < 6; i++) { //Desenha as cordas e as traves
			if (i == 0) { //Primeiro grosso horizontal
				c.drawLine(70 - 1, 20 + (60 * i) - 1, 70 + 126, 20 + (60 * i) - 1, paint);
				c.drawLine(70 - 1, 20 + (60 * i) - 2, 70 + 126, 20 + (60 * i) - 2, paint);
			}
			c.drawLine(70, 20 + (60 * i), 70 + 123, 20 + (60 * i), paint);
			c.drawLine(70, 20 + (60 * i) + 1, 70 + 123, 20 + (60 * i) + 1, paint);
			c.drawLine(70, 20 + (60 * i) + 2, 70 + 123, 20 + (60 * i) + 2, paint);
		}
		// Four vertical strings at x = 70 + 41i (70, 111, 152, 193), each three pixels wide, from
		// y 20 to 323 across all five fret spaces.
		for (int i = 0; i < 4; i++) { //Desenha os trastes
			c.drawLine(70 + (41 * i), 20, 70 + (41 * i), 20 + 303, paint);
			c.drawLine(70 + (41 * i) + 1, 20, 70 + (41 * i) + 1, 20 + 303, paint);
			c.drawLine(70 + (41 * i) + 2, 20, 70 + (41 * i) + 2, 20 + 303, paint);
		}
	}
//Desenha a grade compacta do cifras...
	public void drawCompactGrid(Canvas c){
		
		int curColor = Color.rgb(70, 30, 0);
		
		paint.setColor(curColor);

		// The same layout at half scale: bars at y 10, 40, ..., 160 and strings at x 35, 55, 75
		// and 95, running down to y 163.
		for (int i = 0; i < 6; i++) { //Desenha as cordas e as traves
			if (i == 0) { //Primeiro grosso horizontal
				c.drawLine(35 - 1, 10 + (30 * i) - 1, 35 + 63, 10 + (30 * i) - 1, paint);
				c.drawLine(35 - 1, 10 + (30 * i) - 2, 35 + 63, 10 + (30 * i) - 2, paint);
			}
			c.drawLine(35, 10 + (30 * i), 35 + 61, 10 + (30 * i), paint);
			c.drawLine(35, 10 + (30 * i) + 1, 35 + 61, 10 + (30 * i) + 1, paint);
			c.drawLine(35, 10 + (30 * i) + 2, 35 + 61, 10 + (30 * i) + 2, paint);	
		}
		for (int i = 0; i < 4; i++) { //Desenha os trastes
			c.drawLine(35 + (20 * i), 10, 35 + (20 * i), 10 + 153, paint);
			c.drawLine(35 + (20 * i) + 1, 10, 35 + (20 * i) + 1, 10 + 153, paint);
			c.drawLine(35 + (20 * i) + 2, 10, 35 + (20 * i) + 2, 10 + 153, paint);
		}
	}
//**************************************************************************************************
//Desenha os pontos no acorde
//**************************************************************************************************
	public void drawDots(Canvas c){
		
		int curColor = Color.rgb(70, 30, 0);
		int numbColor = Color.rgb(224, 190, 144);
		Integer corda = 0;
		Integer Traste = 0;
		
		
		paint.setColor(curColor);
		// Stroke width 2 sets the outline of the hollow play markers drawn with STROKE below.
		paint.setStrokeWidth(2);
		paint.setTextSize(30);
		
		// i=0..3 visits string index 3 down to 0. corda sets the x position and also picks which
		// getFretString/getPlaybackString pair is read.
		for (int i = 0; i < 4; i++) { //Coloca os pontos pretos do acorde
			BassPlayback curString = BassPlayback.tocar;
			switch (i) {
			case 0:
				corda = 3;
				Traste = chord.getFretString4();
				curString = chord.getPlaybackString4();
				break;
			case 1:
				corda = 2;
				Traste = chord.getFretString3();				
				curString = chord.getPlaybackString3();
				break;
			case 2:
				corda = 1;
				Traste = chord.getFretString2();				
				curString = chord.getPlaybackString2();
				break;
			case 3:
				corda = 0;
				Traste = chord.getFretString1();				
				curString = chord.getPlaybackString1();
				break;
			}
			// Only a fret above zero gets a dot, and null or zero frets are skipped; the null test
			// must come first because Traste is unboxed in the comparison.
			if (Traste != null && Traste > 0) {
				paint.setStyle(Paint.Style.FILL);
				// The dot sits midway between two fret bars: fret 1 on string index 3 gives centre
				// (193, 50), halfway between y 20 and 80.
				c.drawCircle(70 + (corda * 41), 20 + (Traste * 60) - 30, 15, paint);
				// The finger number is drawn in the light colour, 8 pixels left of and 10 below
				// the dot centre, and the brown is restored afterwards so the later marks are not
				// drawn light.
				paint.setColor(numbColor);	
				c.drawText(AppUtils.countFingeringsFourString(corda, chord).toString(),
						70 + (corda * 41) - 8, 20 + (Traste * 60) - 30 + 10, paint);
				paint.setColor(curColor);
			}
			// The style chosen here sets the look of the circle under the grid (y 350, radius 8):
			// hollow for tocar, filled for baixo. nao_tocar draws an x at y 360 instead, and any
			// other value, null included, draws nothing.
			if (curString == BassPlayback.tocar) {
				paint.setStyle(Paint.Style.STROKE);
			} else if (curString == BassPlayback.nao_tocar) {
				paint.setStyle(Paint.Style.FILL);
				c.drawText("x", 70 + (corda * 41) - 5, 360, paint);
				
				continue;
			} else if (curString == BassPlayback.baixo) {
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
			} else {
				continue;
			}
			c.drawCircle(70 + (corda * 41), 350, 8, paint);
		}
		
		// The barre is a 10-pixel bar centred on the dot height for that fret, spanning x 60 to
		// 205 across all four strings; fret 2 gives y 105 to 115.
		if (chord.getBarreFret() > 0) { //Desenha a pestana
			paint.setStyle(Paint.Style.FILL);
			c.drawRect(70 - 10, 20 + (chord.getBarreFret() * 60) - 30 - 5, 70 + 135,
					20 + (chord.getBarreFret() * 60) - 30 + 5, paint);
		}
		
		// The position value is drawn with a ª suffix at the left edge, baseline y 60, level with
		// the first fret space; 5 shows as 5ª.
		if (chord.getPosition() > 0) { //Coloca o número em ª casa
			paint.setStyle(Paint.Style.FILL);
			c.drawText(chord.getPosition() + "ª", 0, 60, paint);
		}		
	}
//Compacto dots...
	public void drawCompactDots(Canvas c){
		int curColor = Color.rgb(70, 30, 0);
		int numbColor = Color.rgb(224, 190, 144);
		Integer corda = 0;
		Integer Traste = 0;
		
		paint.setColor(curColor);
		paint.setStrokeWidth(2);
		paint.setTextSize(30);
		
		for (int i = 0; i < 4; i++) { //Coloca os pontos pretos do acorde
			BassPlayback curString = BassPlayback.tocar;
		
			switch (i) {
			case 0:
				corda = 3;
				Traste = chord.getFretString4();
				curString = chord.getPlaybackString4();
				break;
			case 1:
				corda = 2;
				Traste = chord.getFretString3();
				curString = chord.getPlaybackString3();
				break;
			case 2:
				corda = 1;
				Traste = chord.getFretString2();
				curString = chord.getPlaybackString2();
				break;
			case 3:
				corda = 0;
				Traste = chord.getFretString1();
				curString = chord.getPlaybackString1();
				break;
			}
			// Compact dots have radius 7 and carry no finger number; fret 1 on string index 0
			// centres at (35, 25).
			if (Traste != null && Traste > 0) {
				paint.setStyle(Paint.Style.FILL);
				c.drawCircle(35 + (corda * 20), 10 + (Traste * 30) - 15, 7, paint);
				paint.setColor(numbColor);	
				paint.setColor(curColor);
			}
			// Markers sit at y 175 with radius 4. Text size 20, set for the x, stays set for the
			// rest of the loop and for the position label.
			if (curString == BassPlayback.tocar) {
				paint.setStyle(Paint.Style.STROKE);
			} else if (curString == BassPlayback.nao_tocar) {
				
				paint.setStyle(Paint.Style.FILL);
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
		
		// Fret 2 gives a bar from y 50 to 60, spanning x 30 to 102.
		if (chord.getBarreFret() > 0) { //Desenha a pestana
			paint.setStyle(Paint.Style.FILL);
			c.drawRect(35 - 5, 10 + (chord.getBarreFret() * 30) - 15 - 5, 35 + 67,
					10 + (chord.getBarreFret() * 30) - 15 + 5, paint);
		}
		
		if (chord.getPosition() > 0) { //Coloca o número em ª casa
			paint.setStyle(Paint.Style.FILL);
			paint.setTextSize(20);
			c.drawText(chord.getPosition() + "ª", 0, 30, paint);
		}		
		
	}
//**************************************************************************************************
//onDraw chama aqui para desenhar a grade e dots.
//**************************************************************************************************
	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		
		// Any exception raised while drawing is logged and swallowed, so the draw pass ends with
		// whatever was already painted.
		try {
			
			// The grid is drawn before the dots or the X so that the chord marks land on top of
			// it.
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
			 log.error(e.getMessage(), e);
		}		
	}	
}
