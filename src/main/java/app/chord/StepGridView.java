/*
 * Draws a piano keyboard of 17 white keys and 12 black keys, covering the 29 semitones upward from
 * C, and marks the notes in the model with red dots. Key dimensions come from one of three size
 * tiers that the constructor picks by screen width. onDraw paints the keys first and the dots over
 * them. The black-key spacing rule (one column between keys, two columns after the second key of a
 * pair and after the third key of a triple) appears in both drawGridLines and drawMarkers, and the
 * two must stay in step for dots to land on their keys.
 */
package app.chord;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import app.util.AppUtils;

import java.util.List;

import org.apache.log4j.Logger;

import app.cifras.NoteName;

//Classe para a grade de tons
public class StepGridView extends CanvasView {	
	
    private final Logger log = Logger.getLogger(StepGridView.class);
	
	private int leftMargin;//Margin esquerda
	private int dotOffset;//Distancia do ponto do canto inferior de acordo com seu tamanho...
	private int dotRadius;//Raio do ponto...	
	private int columnWidth;//coluna de width...
	private int noteWidth;//width da nota...
	/**
	 * Height of the white keys; in every tier it is twice rowHeight, which is the black-key
	 * height.
	 */
	private int gridHeight;//line da grade...
	private int rowHeight;//line das linhas...
	private Point screenSize;	
			
	public StepGridView(Context context, ChordData model, Point screenSize) {
		super(context, model);
		this.model = model;
		paint = new Paint();
		this.screenSize = screenSize;
		
		//Calcula o estilo do tamanho
		if(screenSize.x > 900){
			
			// Widths above 900 px: 50-pixel columns give an 855x225 view.
			dotRadius = 10;
			leftMargin = 15;
			dotOffset = 15;
			columnWidth = 50;
			noteWidth = 27;
			gridHeight = 220;			
			rowHeight = 110;
			
			viewHeight = (rowHeight * 2) + 5;
			viewWidth = (columnWidth * 17) + 5;
			
		}else if (screenSize.x > 480 && screenSize.x <= 900){//Tela pequena...
			
			// Widths from 481 to 900 px: 30-pixel columns give a 515x125 view.
			dotRadius = 6;
			leftMargin = 9;
			dotOffset = 10;
			columnWidth = 30;
			noteWidth = 16;
			gridHeight = 120;			
			rowHeight = 60;
			
			viewHeight = (rowHeight * 2) + 5;
			viewWidth = (columnWidth * 17) + 5;
			
		}else{
			
			// Widths of 480 px and below: 25-pixel columns give a 426x101 view.
			dotRadius = 6;
			leftMargin = 9;
			dotOffset = 10;
			columnWidth = 25;
			noteWidth = 13;
			gridHeight = 100;			
			rowHeight = 50;
			
			viewHeight = (rowHeight * 2) + 1;
			viewWidth = (columnWidth * 17) + 1;
			
		}		
	}
//Desenha os pontos de acordo com o tamanho da grade...	
	private void drawMarkers(Canvas c) {
		
		try{
			
			// A null or empty note list draws no dots.
			if(model.getNotes()== null) return;
			if(model.getNotes().size() == 0){ return; } //Nota vazia...	
			
			// The loop works on a copy because matched notes are removed as they are drawn; each
			// listed note gets at most one dot, and the loop stops once all of them are placed.
			List<NoteName> curNoteList = AppUtils.copyNoteList(model.getNotes());
			
			int rowOffset = 0;
			int whiteCount = 0;//Conta as teclas brancas
			int width = 0;
			boolean firstKey = false;			
			boolean leftSide = true;
			int leftCount = 0;	
			
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.RED);			
			
			for (int i = 0; i < 29; i++) { //Percorre as teclas					
				
				if(curNoteList.size() == 0){
					
					break;
				}
				
				// i counts semitones above C, so 0 to 28 walks every key from left to right.
				NoteName curNote = AppUtils.transposeNote(NoteName.C, i);
				
				if (AppUtils.isSharpNote(curNote)) {
					
					width = columnWidth;
					// With 30-pixel columns, C# lands at leftMargin + 30 = 39 and D# at 69; F#
					// gets a double step to 129, which puts each dot inside its black key.
					if (leftCount == 2 && leftSide) { //Skip over white keys
						
						width = columnWidth * 2;
						leftSide = false;
						leftCount = 0;
					} else if (leftCount == 3 && !leftSide) {
						
						width = columnWidth * 2;
						leftSide = true;
						leftCount = 0;
					}
					leftCount += 1;

					rowOffset = rowOffset + width;

					// Until the first listed note is found, only the head of the list can match.
					// After that any remaining note matches, so dots start at the first key equal
					// to the first note, and later notes take their next occurrence above it; a
					// first note not among the 29 keys draws no dots.
					if (curNote == curNoteList.get(0) && !firstKey) {
						
						c.drawCircle(leftMargin + rowOffset, rowHeight	- dotOffset, dotRadius, paint);
						
						curNoteList.remove(0);
						firstKey = true;
						
					} else {
						
						if(firstKey){							
							
							for (int j = 0; j < curNoteList.size(); j++) {
								
								if (curNote == curNoteList.get(j)) {
									
									c.drawCircle(leftMargin + rowOffset, rowHeight	- dotOffset, dotRadius, paint);									
									curNoteList.remove(j);
									break;
								}
							}
						}
					}
				}else {
					
					width = columnWidth;
					whiteCount = whiteCount + 1;
					

					if (curNote == curNoteList.get(0) && !firstKey) {
						
						// The dot is centred in the whiteCount-th column near the bottom of the
						// key; with 30-pixel columns, E (third white key) gets (75, 110).
						c.drawCircle(0 + ((whiteCount - 1) * width) + (width / 2), gridHeight - dotOffset, dotRadius, paint);						
						curNoteList.remove(0);
						firstKey = true;
						
					} else {
						
						if(firstKey){							
							
							for (int j = 0; j < curNoteList.size(); j++) {
								
								if (curNote == curNoteList.get(j)) {
									
									c.drawCircle(0 + ((whiteCount - 1) * width)+ (width / 2), gridHeight - dotOffset, dotRadius, paint);
									curNoteList.remove(j);
									break;
								}
							}
						}
					}
				}
			}
		}catch(Exception e){
			// Failures are logged and swallowed, so the dots drawn before the failure stay on the
			// keyboard.
			log.error(e.getMessage(), e);
		}
	}
	
	/**
	 * this method draws the lines of the grid based on screen size
	 */
	private void drawGridLines(Canvas c) {
		
		Rect rect = null;
		boolean leftSide = true;
		int offsetX = 0;
		int leftCount = 0;
		
		// The 17 white keys are each filled white and outlined black, columnWidth wide and
		// gridHeight tall.
		for (int i = 0; i < 17; i++) {						
				
			rect = new Rect(0 + (i * columnWidth), 0, 0 + columnWidth + (columnWidth * i),	gridHeight);
			
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			c.drawRect(rect, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLACK);
			c.drawRect(rect, paint);
		}
		
		// Black keys start one pixel right of the first column line. With 30-pixel columns they
		// begin at x 31 and 61, then jump to 121, 151 and 181, then to 241, giving the
		// two-then-three grouping.
		offsetX = columnWidth + 1;
		int curOffset = columnWidth;
		
		for (int i = 0; i < 12; i++) {		
			
			rect = new Rect(offsetX, 0,	offsetX + noteWidth, rowHeight);
			
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.BLACK);
			c.drawRect(rect, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.BLACK);
			c.drawRect(rect, paint);
			
			curOffset = columnWidth;
			leftCount += 1;
			
			if (leftCount == 2 && leftSide) {
				
				curOffset = columnWidth * 2;
				leftSide = false;
				leftCount = 0;
				
			} else if (leftCount == 3 && !leftSide) {
				
				curOffset = columnWidth * 2;
				leftSide = true;
				leftCount = 0;
			}
			
			offsetX = offsetX + curOffset;
		}
	}
	
	@Override
	protected void onDraw(Canvas c) {
		// Keys are drawn before the markers so that the dots are visible on top.
		super.onDraw(c);
		drawGridLines(c);
		drawMarkers(c);
	}
}
