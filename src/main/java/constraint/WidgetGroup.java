/*
 * A widget that holds child widgets and passes whole-tree operations down to them. reset empties
 * the child list, the solver-variable reset recurses into every child, and the nested-group update
 * walks child groups depth first.
 */
package constraint;

import java.util.ArrayList;

import androidx.constraintlayout.solver.Cache;
import androidx.constraintlayout.solver.widgets.ConstraintWidget;

/**
 * Container of child widgets
 *
 */
public class WidgetGroup extends ConstraintWidget {

    public ArrayList<ConstraintWidget> children = new ArrayList<>();

    @Override
    public void reset() {
        // The children are dropped before the base reset runs, so the group no longer refers to
        // them afterwards.
        children.clear();
        super.reset();
    }

    @Override
    public void resetSolverVariables(Cache cache) {
        super.resetSolverVariables(cache);
        int count = children.size();
        for (int i = 0; i < count; i++) {
            ConstraintWidget widget = children.get(i);
            widget.resetSolverVariables(cache);
        }
    }

    public void updateNestedGroups() {
        if (children == null) {
            return;
        }
        int count = children.size();
        for (int i = 0; i < count; i++) {
            ConstraintWidget widget = children.get(i);
            // Only children that are themselves groups are visited, and each visits its own, so
            // the walk reaches nested groups at any depth.
            if (widget instanceof WidgetGroup) {
                ((WidgetGroup) widget).updateNestedGroups();
            }
        }
    }
}
