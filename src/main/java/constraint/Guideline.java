/*
 * Models a zero-thickness guide line inside a parent container, with one solver variable for its
 * left edge (vertical, orientation 1) or its top edge (horizontal, orientation 0). Its position
 * comes from the first of three settings that is set: a fixed offset from the parent's start, a
 * fixed offset from the parent's end, or a fraction of the parent's end value. addToSolver writes
 * the constraints, and updateFromSolver later reads the solved value back into mX or mY and
 * stretches the line across the parent. setPosition bypasses this by pinning a final value, which
 * the next addToSolver applies once.
 */
package constraint;

import solver.ArrayRow;
import solver.LinearSystem;
import solver.SolverVariable;

/**
 * Guideline utility widget
 *
 * <p>can be either vertical or horizontal and get positioned based on percent values or margins
 */
public class Guideline extends ConstraintWidget {

    /**
     * Each of these three uses -1 to mean unset, and addToSolver checks them in the order
     * guideBegin, guideEnd, guidePercent.
     */
    public float guidePercent = -1f;
    public int guideBegin = -1;
    public int guideEnd = -1;

    /**
     * The single anchor stands in for every side. It starts as mTop to match the default
     * horizontal orientation, and setOrientation swaps it.
     */
    public ConstraintAnchor anchor = mTop;
    // 0 = horizontal, 1 = vertical
    public int orientation = 0;
    /**
     * Set by setPosition and cleared by the next addToSolver after it pins the anchor's final
     * value.
     */
    public boolean pending;

    @Override
    public boolean A() {
        return pending;
    }

    @Override
    public boolean B() {
        return pending;
    }

    public Guideline() {
        // Every anchor slot in both lists points at the one guide anchor, so any lookup reaches
        // the same variable.
        mAnchors.clear();
        mAnchors.add(anchor);
        final int mListAnchorsSize = mListAnchors.length;
        for (int i = 0; i < mListAnchorsSize; i++) {
            mListAnchors[i] = anchor;
        }
    }

    public void setOrientation(int orientation) {
        // An unchanged orientation returns early and keeps the current anchor. Any value other
        // than 1 is treated as horizontal and selects mTop.
        if (this.orientation == orientation) {
            return;
        }
        this.orientation = orientation;
        mAnchors.clear();
        this.anchor = (this.orientation == 1) ? mLeft : mTop;
        mAnchors.add(this.anchor);
        final int mListAnchorsSize = mListAnchors.length;
        for (int i = 0; i < mListAnchorsSize; i++) {
            mListAnchors[i] = this.anchor;
        }
    }

    @Override
    public boolean e() {
        return true;
    }

    @Override
    public void updateFromSolver(LinearSystem system, boolean applyPosition) {
        if (mParent == null) {
            return;
        }
        // The solved anchor value is the line's only coordinate. For a vertical line at 120 in a
        // 600-tall parent, this gives mX 120, mY 0, width 0 and height 600.
        int x = system.getObjectVariableValue(anchor);
        if (orientation == 1) {
            mX = x;
            mY = 0;
            setHeight(mParent.getHeight());
            setWidth(0);
        } else {
            mX = 0;
            mY = x;
            setWidth(mParent.getWidth());
            setHeight(0);
        }
    }


    @Override
    public ConstraintAnchor getAnchor(ConstraintAnchor.Type anchorType) {
        // Only the anchor on the line's own axis is exposed. A vertical line answers LEFT and
        // RIGHT, a horizontal line answers TOP and BOTTOM, and every other request gets null.
        switch (anchorType) {
            case LEFT:
            case RIGHT:
                if (orientation == 1) {
                    return anchor;
                } else {
                    return null;
                }
            case TOP:
            case BOTTOM:
                if (orientation == 0) {
                    return anchor;
                } else {
                    return null;
                }
            default:
                return null;
        }
    }

    /**
     * Sets the position of the Guideline
     *
     * @param position
     */
    public void setPosition(int position) {
        // The value is not passed to the solver here; addToSolver reads it on its next run while
        // pending is true.
        anchor.mFinalValue = position;
        anchor.mHasFinalValue = true;
        pending = true;
    }

    // strength 5 is equality, 8 is fixed
    @Override
    public void addToSolver(LinearSystem system, boolean optimize) {
        ConstraintWidgetContainer constraintWidgetContainer = (ConstraintWidgetContainer) mParent;
        if (constraintWidgetContainer == null) {
            return;
        }
        ConstraintAnchor left =
                constraintWidgetContainer.getAnchor(ConstraintAnchor.Type.LEFT);
        ConstraintAnchor right =
                constraintWidgetContainer.getAnchor(ConstraintAnchor.Type.RIGHT);
        ConstraintWidget parent = mParent;
        // dimension behaviour 2 is wrap content
        boolean parentResolved = parent != null && parent.mListDimensionBehaviors[0] == 2;
        // A horizontal line measures against the parent's top and bottom and checks dimension
        // behaviour index 1. In that case, the locals named left and right actually hold top and
        // bottom.
        if (orientation == 0) {
            left = constraintWidgetContainer.getAnchor(ConstraintAnchor.Type.TOP);
            right = constraintWidgetContainer.getAnchor(ConstraintAnchor.Type.BOTTOM);
            parent = mParent;
            parentResolved = parent != null && parent.mListDimensionBehaviors[1] == 2;
        }
        // A pinned position overrides the offset and percent settings for one pass only. After
        // adding the equality to the final value, it clears pending and returns, so later passes
        // fall back to guideBegin, guideEnd or guidePercent.
        if (pending) {
            if (anchor.mHasFinalValue) {
                SolverVariable begin = system.createObjectVariable(anchor);
                system.addEquality(begin, anchor.getFinalValue());
                if (guideBegin != -1) {
                    if (parentResolved) {
                        SolverVariable end = system.createObjectVariable(right);
                        system.addGreaterThan(end, begin, 0, 5);
                    }
                } else if (guideEnd != -1) {
                    if (parentResolved) {
                        SolverVariable end = system.createObjectVariable(right);
                        SolverVariable begin1 = system.createObjectVariable(left);
                        system.addGreaterThan(begin, begin1, 0, 5);
                        system.addGreaterThan(end, begin, 0, 5);
                    }
                }
                pending = false;
                return;
            }
        }

        if (guideBegin != -1) {
            SolverVariable begin = system.createObjectVariable(anchor);
            SolverVariable beginParent = system.createObjectVariable(left);
            // Fixes the line at the parent's start plus guideBegin; for example, start 0 and
            // guideBegin 50 gives 50.
            system.addEquality(begin, beginParent, guideBegin, 8);

            if (parentResolved) {
                SolverVariable end = system.createObjectVariable(right);
                system.addGreaterThan(end, begin, 0, 5);
            }
        } else if (guideEnd != -1) {
            SolverVariable begin = system.createObjectVariable(anchor);
            SolverVariable endParent = system.createObjectVariable(right);
            // Negating guideEnd measures back from the parent's end: end 500 and guideEnd 20 put
            // the line at 480.
            system.addEquality(begin, endParent, -guideEnd, 8);

            if (parentResolved) {
                system.addGreaterThan(begin, system.createObjectVariable(left), 0, 5);
                system.addGreaterThan(endParent, begin, 0, 5);
            }
        } else if (guidePercent != -1) {
            SolverVariable begin = system.createObjectVariable(anchor);
            SolverVariable end = system.createObjectVariable(right);
            float percent = guidePercent;
            // The row gets coefficient -1 on the guideline and guidePercent on the parent's end.
            // Read as equal to zero, it places the line at that fraction of the end value, so 0.25
            // with end 400 gives 100. The parent's start does not enter the row.
            ArrayRow row = system.createRow();
            row.variables.put(begin, -1f);
            row.variables.put(end, percent);
            system.addConstraint(row);
        }
    }
}
