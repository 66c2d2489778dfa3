/*
 * Save handler that joins the fragment's username and password with a newline, encodes them with
 * the platform default charset and prints the array reference. It then requires the fragment to be
 * non-null before the throw.
 */
package sharing;

import android.view.View;

import java.util.Objects;

public class CardFragmentSaveClickListener implements View.OnClickListener {
    public final CompanyListFragment fragment;

    public CardFragmentSaveClickListener(CompanyListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        String credentials = fragment.username + "\n" + fragment.password;
        byte[] credentialBytes = credentials.getBytes();
        System.out.println(credentialBytes);

        Objects.requireNonNull(fragment);
        // Always ends by throwing a NullPointerException
        throw null;
    }
}
