/*
 * Edit text that draws a faint horizontal rule under each line of text, like ruled paper, behind
 * the text itself.
 */
package com.gardetix.modelo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class LinedEditText extends AppCompatEditText {
    private Rect textBounds;
    private Paint linePaint;

    public LinedEditText(Context context, AttributeSet attrs) {
      super(context, attrs);

      textBounds = new Rect();

      linePaint = new Paint();
      linePaint.setStyle(Paint.Style.STROKE);
      linePaint.setColor(0x22733200);
    }

    @Override
    protected void onDraw(Canvas canvas) {
      // Get the number of lines of text in the EditText's layout.
      int lineCount = getLineCount();
      Rect bounds = textBounds;
      Paint paint = linePaint;
      // Draw a line just below each line of text.
      for (int i = 0; i < lineCount; i++) {
    	  // getLineBounds fills in the line's bounds and returns its baseline y; adding one pixel
    	  // puts the rule just under the glyphs.
    	  int baseline = getLineBounds(i, bounds) + 1;
          canvas.drawLine(
              bounds.left,
              baseline,
              bounds.right,
              baseline,
              paint);
      }
      // Drawing the rules first means the text is painted over them.
      super.onDraw(canvas);
    }
}
