/*
 * Gives a match-parent widget a position and size taken straight from the container's current size
 * and the widget's margins, and fixes its edge variables in the solver with equalities. Each axis
 * is handled separately, and only when the container does not wrap content on that axis, since a
 * wrapping container's size is not settled yet.
 */
package constraint;

import solver.LinearSystem;

/**
 * Resolves widgets that match their parent directly against the parent's bounds
 */
public class WidgetAnalyzer {

    public static boolean[] flags = new boolean[3];

    /**
     * Returns true only when every bit of flag is set in flags. For example, flags 6 with flag 2
     * gives true, but with flag 3 gives false because 6 & 3 is 2. The parameter hides the static
     * array of the same name.
     */
    public static final boolean hasFlag(int flags, int flag) {
        return (flags & flag) == flag;
    }

    // dimension behaviour 2 is wrap content, 4 is match parent; resolution 2 is direct, 8 is gone
    public static void resolveMatchConstraint(
            ConstraintWidgetContainer constraintWidgetContainer,
            LinearSystem system,
            ConstraintWidget widget
    ) {
        // Both resolutions start at -1, so an axis not resolved here never keeps a value from an
        // earlier call.
        widget.mHorizontalResolution = -1;
        widget.mVerticalResolution = -1;

        if (constraintWidgetContainer.mListDimensionBehaviors[0] != 2
                && widget.mListDimensionBehaviors[0] == 4
                ) {
            // For example, container width 400, left margin 16 and right margin 24 give l 16, r
            // 376 and width 360.
            int l = widget.mLeft.mMargin;
            int r = constraintWidgetContainer.getWidth() - widget.mRight.mMargin;

            widget.mLeft.mSolverVariable = system.createObjectVariable(widget.mLeft);
            widget.mRight.mSolverVariable = system.createObjectVariable(widget.mRight);
            system.addEquality(widget.mLeft.mSolverVariable, l);
            system.addEquality(widget.mRight.mSolverVariable, r);
            widget.mHorizontalResolution = 2;
            widget.mX = l;
            widget.mWidth = (r - l);

            // The width is raised to the minimum width when the margins leave less room, while mX
            // and the solver equalities stay as computed.
            if (widget.mWidth < widget.mMinWidth) {
                widget.mWidth = widget.mMinWidth;
            }
        }
        if (constraintWidgetContainer.mListDimensionBehaviors[1] != 2
                && widget.mListDimensionBehaviors[1] == 4
                ) {
            int t = widget.mTop.mMargin;
            int b = constraintWidgetContainer.getHeight() - widget.mBottom.mMargin;
            widget.mTop.mSolverVariable = system.createObjectVariable(widget.mTop);
            widget.mBottom.mSolverVariable = system.createObjectVariable(widget.mBottom);
            system.addEquality(widget.mTop.mSolverVariable, t);
            system.addEquality(widget.mBottom.mSolverVariable, b);

            // The baseline is pinned at the top plus the baseline distance, so t 8 with distance
            // 20 gives 28. A visible widget with distance 0 gets no baseline variable here.
            if (widget.mBaselineDistance > 0 || widget.mVisibility == 8) {
                widget.mBaseline.mSolverVariable = system.createObjectVariable(widget.mBaseline);
                system.addEquality(widget.mBaseline.mSolverVariable, t + widget.mBaselineDistance);
            }
            widget.mVerticalResolution = 2;
            widget.mY = t;
            widget.mHeight = (b - t);
            if (widget.mHeight < widget.mMinHeight) {
                widget.mHeight = widget.mMinHeight;
            }
        }
    }

}
