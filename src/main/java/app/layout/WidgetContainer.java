/*
 * A ConstraintLayout solver helper that holds spacing settings and a content size, and measures
 * its child widgets through the measurer of its parent container. updateConstraints marks every
 * child as belonging to a virtual layout. measureChild measures one child with the dimensions it
 * is given, while measureAllChildren measures each child at its current size. Both copy the
 * results back onto the child through the one shared Measure object. The margin setters also write
 * the start and end positions that getStartPosition and getEndPosition return, and swapStartEnd
 * can reassign those positions from the two margins.
 */
package app.layout;

import androidx.constraintlayout.solver.widgets.ConstraintWidget;
import androidx.constraintlayout.solver.widgets.ConstraintWidget.DimensionBehaviour;
import androidx.constraintlayout.solver.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.solver.widgets.Guideline;
import androidx.constraintlayout.solver.widgets.HelperWidget;
import androidx.constraintlayout.solver.widgets.analyzer.BasicMeasure;

public class WidgetContainer extends HelperWidget {

    private int paddingStart = 0;
    private int margin = 0;
    private int spacing = 0;
    private int gap = 0;
    private int startMargin = 0;
    private int endMargin = 0;

    /**
     * Positions are derived values. setSpacing, setGap, setStartMargin and swapStartEnd each
     * overwrite one or both of them.
     */
    private int startPosition = 0;
    private int endPosition = 0;

    private boolean needsLayout = false;

    private int width = 0;
    private int height = 0;

    /**
     * This one Measure is reused by both measuring methods. Its fields hold only the most recent
     * measurement.
     */
    protected BasicMeasure.Measure measure = new BasicMeasure.Measure();
    /**
     * Filled in lazily by measureChild from the parent and then kept; measureAllChildren does not
     * use this field.
     */
    BasicMeasure.Measurer measurer = null;

    public void setStartPadding(int padding) {
        this.paddingStart = padding;
    }

    @Override
    public void updateConstraints(ConstraintWidgetContainer container) {
        // Called by the solver when constraints are updated; its only effect here is marking the
        // children.
        updateChildren();
    }

    /**
     * Does nothing when both margins are zero, so positions set through setSpacing or setGap
     * survive. For example, with startMargin 4 and endMargin 8, swap true gives startPosition 8
     * and endPosition 4, and swap false gives 4 and 8.
     */
    public void swapStartEnd(boolean swap ) {
        if ( this.startMargin > 0 || this.endMargin > 0 ) {
            if ( swap ) {
                this.startPosition = this.endMargin;
                this.endPosition = this.startMargin;
            }else {
                this.startPosition = this.startMargin;
                this.endPosition = this.endMargin;
            }
        }
    }

    /**
     * Marks every non-null child as laid out by this container. The child count is read once,
     * before the loop.
     */
    public void updateChildren() {
        int widgetCount = mWidgetsCount;
        for (int i = 0; i < widgetCount; i++) {
            ConstraintWidget widget = mWidgets[i];
            if (widget != null) {
                widget.setInVirtualLayout(true);
            }
        }
    }

    public int getContentHeight() {
        return this.height;
    }

    public int getContentWidth() {
        return this.width;
    }

    public int getMargin() {
        return this.margin;
    }

    public int getStartPosition() {
        return this.startPosition;
    }

    public int getEndPosition() {
        return this.endPosition;
    }

    public int getStartPadding() {
        return this.paddingStart;
    }

    /**
     * Subclasses override this to place children. The base version leaves them where they are.
     */
    public void layoutChildren(int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
        // default implementation do nothing
    }

    protected void measureChild(ConstraintWidget child, DimensionBehaviour widthBehavior, int width,
            DimensionBehaviour heightBehavior, int height) {

        // the measurer is taken from the parent
        if (measurer == null && getParent() != null) {
            // The parent must be a ConstraintWidgetContainer, or this cast throws. With no parent
            // and no cached measurer, the measure call below has nothing to call on.
            ConstraintWidgetContainer widgetContainer = (ConstraintWidgetContainer) getParent();
            measurer = widgetContainer.getMeasurer();
        }

        // This Measure is shared by every call, so each measurement overwrites the previous
        // one.
        BasicMeasure.Measure measure = this.measure;

        measure.horizontalBehavior = widthBehavior;
        measure.verticalBehavior = heightBehavior;
        measure.horizontalDimension = width;
        measure.verticalDimension = height;

        measurer.measure(child, measure);

        // Copies the measured size, whether a baseline exists, and the baseline distance onto the
        // child, in that order.
        child.setWidth(measure.measuredWidth);
        child.setHeight(measure.measuredHeight);
        child.setHasBaseline(measure.measuredHasBaseline);
        child.setBaselineDistance(measure.measuredBaseline);

    }

    /**
     * Returns false without measuring anything when there is no parent or the parent has no
     * measurer. Otherwise it returns true after visiting every child.
     */
    protected boolean measureAllChildren() {

        ConstraintWidgetContainer parent = (ConstraintWidgetContainer) this.mParent;
        BasicMeasure.Measurer measurer = parent != null ? parent.getMeasurer() : null;

        if (measurer == null) {
            return false;
        }

        for (int i = 0; i < mWidgetsCount; i++) {
            ConstraintWidget child = mWidgets[i];
            if (child == null) {
                continue;
            }
            // Null slots and Guideline children are skipped and keep their current size.
            if (child instanceof Guideline) {
                continue;
            }
            DimensionBehaviour widthBehavior = child.getDimensionBehaviour(0);
            DimensionBehaviour heightBehavior = child.getDimensionBehaviour(1);

            // A dimension counts as matched only when it is MATCH_CONSTRAINT and the child's
            // match-constraint default for that axis is not 1.
            boolean matchWidth = widthBehavior == DimensionBehaviour.MATCH_CONSTRAINT
                    && child.mMatchConstraintDefaultWidth != 1;
            boolean matchHeight = heightBehavior == DimensionBehaviour.MATCH_CONSTRAINT
                    && child.mMatchConstraintDefaultHeight != 1;

            // A child is measured unless both axes are matched. Any remaining MATCH_CONSTRAINT
            // axis is then measured as WRAP_CONTENT, starting from the child's current width and
            // height.
            if (!(matchWidth && matchHeight)) {
                if (widthBehavior == DimensionBehaviour.MATCH_CONSTRAINT) {
                    widthBehavior = DimensionBehaviour.WRAP_CONTENT;
                }
                if (heightBehavior == DimensionBehaviour.MATCH_CONSTRAINT) {
                    heightBehavior = DimensionBehaviour.WRAP_CONTENT;
                }

                BasicMeasure.Measure measure = this.measure;

                measure.horizontalBehavior = widthBehavior;
                measure.verticalBehavior = heightBehavior;
                measure.horizontalDimension = child.getWidth();
                measure.verticalDimension = child.getHeight();

                measurer.measure(child, measure);

                child.setWidth(measure.measuredWidth);
                child.setHeight(measure.measuredHeight);
                // Unlike measureChild, this path does not update the child's has-baseline flag.
                child.setBaselineDistance(measure.measuredBaseline);
            }
        }
        return true;
    }

    public boolean isNeedsLayout() {
        return needsLayout;
    }

    protected void setNeedsLayout(boolean needsLayout) {
        this.needsLayout = needsLayout;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Sets gap, start padding, spacing, both margins and the general margin to one value. It does
     * not touch the start or end positions.
     */
    public void setAll(int value) {
        this.gap = value;
        this.paddingStart = value;
        this.spacing = value;
        this.startMargin = value;
        this.endMargin = value;
        this.margin = value;
    }

    public void setMargin(int margin) {
        this.margin = margin;
    }

    public void setEndMargin(int margin) {
        this.endMargin = margin;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
        // Setting spacing also moves startPosition to the same value.
        this.startPosition = spacing;
    }

    public void setGap(int gap) {
        this.gap = gap;
        // Setting the gap also moves endPosition to the same value.
        this.endPosition= gap;
    }

    public void setStartMargin(int margin) {
        this.startMargin = margin;
        // A new start margin resets both positions. For example, setStartMargin(6) makes
        // startPosition and endPosition both 6.
        this.startPosition = margin;
        this.endPosition = margin;
    }

}
