package com.gallevik.stashpass.home;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.widget.TextView;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.CompanyEditActivity;
import com.gallevik.stashpass.activity.MainActivity;
import com.gallevik.stashpass.activity.SharingEditActivity;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import app.data.DatabaseHelper;
import prefs.AppPreferences;
import sharing.CompanyListFragment;

/** Dialog buttons, tab labels and read-only values draw in colours that read on their backgrounds. */
@RunWith(RobolectricTestRunner.class)
public class LookTest {

    static double luminance(int c) {
        double[] v = {Color.red(c) / 255.0, Color.green(c) / 255.0, Color.blue(c) / 255.0};
        for (int i = 0; i < 3; i++) v[i] = v[i] <= 0.03928 ? v[i] / 12.92 : Math.pow((v[i] + 0.055) / 1.055, 2.4);
        return 0.2126 * v[0] + 0.7152 * v[1] + 0.0722 * v[2];
    }

    /** The contrast ratio of a text colour, laid over its opaque background, to that background. */
    static void readable(String what, int text, int background) {
        float a = Color.alpha(text) / 255f;
        int shown = Color.rgb((int) (Color.red(text) * a + Color.red(background) * (1 - a)),
                (int) (Color.green(text) * a + Color.green(background) * (1 - a)),
                (int) (Color.blue(text) * a + Color.blue(background) * (1 - a)));
        double l1 = luminance(shown), l2 = luminance(background);
        double ratio = (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
        assertTrue(what + " contrast " + ratio, ratio >= 2.5);
    }

    static int background(Context context) {
        TypedValue v = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorBackground, v, true);
        return v.data;
    }

    /** Each tab in turn, the first as the screen opens: its label and the others on the strip's colour. */
    static void tabsRead(TabLayout tabs) {
        for (int i = 0; i < tabs.getTabCount(); i++) {
            tabs.getTabAt(i).select();
            Home.idle();
            Drawable b = tabs.getBackground();
            int strip = b instanceof ColorDrawable ? ((ColorDrawable) b).getColor() : ((MaterialShapeDrawable) b).getFillColor().getDefaultColor();
            readable("selected tab " + i, tabs.getTabTextColors().getColorForState(new int[]{android.R.attr.state_selected}, 0), strip);
            readable("other tabs", tabs.getTabTextColors().getDefaultColor(), strip);
        }
    }

    @Test
    public void dialogButtonsTabLabelsAndReadOnlyValuesRead() throws Exception {
        DatabaseHelper db = Home.phoneMode();
        Home.account(db, null, "Bank", "me", "me@bank", "pw1");
        AppPreferences prefs = new AppPreferences(RuntimeEnvironment.getApplication());
        prefs.setResetPending(true);
        MainActivity main = Home.main();
        main.findViewById(R.id.fab).performClick();
        androidx.appcompat.app.AlertDialog again = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        readable("Try again", again.getButton(AlertDialog.BUTTON_POSITIVE).getCurrentTextColor(), background(again.getContext()));
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        prefs.setResetPending(false);

        CompanyListFragment list = Home.list(main);
        Home.tapCompany(list, 0);
        int white = background(Home.latest().getContext());
        readable("username", list.usernameField.getCurrentTextColor(), white);
        readable("password", list.passwordField.getCurrentTextColor(), white);
        readable("length", list.lengthText.getCurrentTextColor(), white);
        Home.latest().cancel();

        list.companyRecycler.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_icon).performClick();
        Home.idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        readable("No", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getCurrentTextColor(), background(ask.getContext()));
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Home.idle();
        CompanyEditActivity edit = Robolectric.buildActivity(CompanyEditActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        tabsRead((TabLayout) edit.findViewById(R.id.tablayout));
        tabsRead((TabLayout) Robolectric.buildActivity(SharingEditActivity.class).setup().get().findViewById(R.id.tablayout));
    }
}
