/*
 * Stand-in for ShowcaseView's PointTarget: a tip aimed at a fixed point of the screen. See
 * com.github.amlcurran.showcaseview.ShowcaseView for why ShowcaseView has a stand-in.
 */
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;

public class PointTarget implements Target {

    private final Point point;

    public PointTarget(int x, int y) {
        point = new Point(x, y);
    }

    @Override
    public Point getPoint() {
        return point;
    }
}
