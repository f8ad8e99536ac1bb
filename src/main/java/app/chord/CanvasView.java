package app.chord;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;

/**
 * Base of the chord views: a fixed-size drawing. Subclasses set viewWidth and viewHeight in their
 * constructors and draw with the shared paint; the view measures to that size whatever its parent
 * offers.
 */
public abstract class CanvasView extends View {

	protected Paint paint;
	protected ChordData model;
	protected int viewWidth;
	protected int viewHeight;

	public CanvasView(Context context, ChordData model) {
		super(context);
		this.model = model;
		this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(viewWidth, viewHeight);
	}
}
