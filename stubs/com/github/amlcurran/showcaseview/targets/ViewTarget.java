/*
 * Stand-in for ShowcaseView's ViewTarget: a tip aimed at the centre of a view on the screen. See
 * com.github.amlcurran.showcaseview.ShowcaseView for why ShowcaseView has a stand-in.
 */
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;
import android.view.View;

public class ViewTarget implements Target {

    private final View view;

    public ViewTarget(View view) {
        this.view = view;
    }

    @Override
    public Point getPoint() {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Point(location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2);
    }
}
