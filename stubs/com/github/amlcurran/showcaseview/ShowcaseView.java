/*
 * Stand-in for ShowcaseView (com.github.amlcurran.showcaseview:library:5.4.3), the tip overlay, with the
 * library's names for what the app calls: ShowcaseView.Builder (setTarget, setContentTitle,
 * setContentText, hideOnTouchOutside, build) and the view's setButtonText, setHideOnTouchOutside,
 * overrideButtonClick and hide. The served library is built on the pre-AndroidX support library
 * (support-v4 23.1.1, which no registry serves). The overlay covers the activity, rings the target point,
 * and shows the title, the text and one button (which closes the tip unless the app gives the button its
 * own listener).
 */
package com.github.amlcurran.showcaseview;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.targets.Target;

public class ShowcaseView extends FrameLayout {

    private final TextView title;
    private final TextView text;
    private final Button button;
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Target target;
    private boolean hideOnTouch;

    private ShowcaseView(Activity activity) {
        super(activity);
        setBackgroundColor(0xB0000000);
        setWillNotDraw(false);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(8);
        ring.setColor(Color.WHITE);

        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(48, 48, 48, 48);
        title = new TextView(activity);
        title.setTextColor(Color.WHITE);
        title.setTextSize(20);
        text = new TextView(activity);
        text.setTextColor(Color.WHITE);
        button = new Button(activity);
        button.setText(android.R.string.ok);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
            }
        });
        panel.addView(title);
        panel.addView(text);
        panel.addView(button);
        addView(panel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (target != null) {
            Point point = target.getPoint();
            // This stub strokes a fixed white ring of radius 60 px around the target point, while
            // the library cuts a see-through showcase hole out of the dark backdrop.
            canvas.drawCircle(point.x, point.y, 60, ring);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any finger lift anywhere hides the tip when hiding on touch is on, unlike the library,
        // which hides only on touches outside the showcased circle.
        if (hideOnTouch && event.getAction() == MotionEvent.ACTION_UP) {
            hide();
        }
        return true;
    }

    public void setHideOnTouchOutside(boolean hideOnTouch) {
        this.hideOnTouch = hideOnTouch;
    }

    public void setButtonText(CharSequence text) {
        button.setText(text);
    }

    public void overrideButtonClick(OnClickListener listener) {
        button.setOnClickListener(listener);
    }

    public void hide() {
        // The overlay is removed at once, unlike the library's hide, which fades it out first.
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    public static class Builder {

        private final Activity activity;
        private final ShowcaseView view;

        public Builder(Activity activity) {
            this.activity = activity;
            this.view = new ShowcaseView(activity);
        }

        public Builder setTarget(Target target) {
            view.target = target;
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            view.title.setText(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            view.text.setText(text);
            return this;
        }

        public Builder hideOnTouchOutside() {
            view.hideOnTouch = true;
            return this;
        }

        public ShowcaseView build() {
            ((ViewGroup) activity.getWindow().getDecorView()).addView(view,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return view;
        }
    }
}
