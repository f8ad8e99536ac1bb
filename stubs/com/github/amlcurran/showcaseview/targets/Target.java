/*
 * Stand-in for ShowcaseView's Target: the point on the screen that a tip points at. See
 * com.github.amlcurran.showcaseview.ShowcaseView for why ShowcaseView has a stand-in.
 */
package com.github.amlcurran.showcaseview.targets;

import android.graphics.Point;

public interface Target {

    Point getPoint();
}
