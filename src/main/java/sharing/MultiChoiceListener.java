package sharing;

import android.content.DialogInterface;

/**
 * Listens to multichoice for checking/unchecking Group list and add them to the arraylist
 */
public class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener
{

    /**
     * The fragment whose checkedMembers list this listener updates.
     */
    public final GroupSharingFragment fragment;

    public MultiChoiceListener(GroupSharingFragment groupSharingFragment)
    {
        this.fragment = groupSharingFragment;

    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked)
    {
        if (isChecked)
        {
            // If the user checked the item, add it to the selected items
            fragment.checkedMembers.add(which);
        }
        else
        {
            // Else remove it from the selected items
            fragment.checkedMembers.remove(Integer.valueOf(which));
        }
    }



}
