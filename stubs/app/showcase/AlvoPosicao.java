/*
 * Stand-in for ShowcaseView's PointTarget under the name that the browse tab uses; see
 * com.github.amlcurran.showcaseview.ShowcaseView for why ShowcaseView has a stand-in.
 */
package app.showcase;

import com.github.amlcurran.showcaseview.targets.PointTarget;

public class AlvoPosicao extends PointTarget {

    public AlvoPosicao(int x, int y) {
        super(x, y);
    }
}
