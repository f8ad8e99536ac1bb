/*
 * Stand-in for ShowcaseView's ViewTarget under the name that the browse tab uses: a tip aimed at the
 * centre of a view on the screen. See com.github.amlcurran.showcaseview.ShowcaseView for why ShowcaseView
 * has a stand-in.
 */
package app.showcase;

import android.graphics.Point;
import android.view.View;

import com.github.amlcurran.showcaseview.targets.Target;

public class AlvoView implements Target {

    private final View view;

    public AlvoView(View view) {
        this.view = view;
    }

    @Override
    public Point getPoint() {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Point(location[0] + view.getWidth() / 2, location[1] + view.getHeight() / 2);
    }
}
