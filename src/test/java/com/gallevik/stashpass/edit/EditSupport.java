package com.gallevik.stashpass.edit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.TestState;
import com.gallevik.stashpass.activity.CompanyEditActivity;
import com.gallevik.stashpass.activity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import app.data.DatabaseHelper;
import prefs.AppPreferences;

/** Shared steps of the edit-area tests: fresh statics, phone-storage mode, the list's edit action. */
final class EditSupport {

    static void reset() {
        TestState.reset();
    }

    static void phoneMode(Context context) {
        AppPreferences prefs = new AppPreferences(context);
        prefs.editor.putBoolean("IsFreeTrail", true).commit();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Inserts a row and returns its id. */
    static int insert(Context context, String table, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        return (int) DatabaseHelper.getInstance(context).insert(table, values);
    }

    static void exec(String sql, Object... args) {
        DatabaseHelper.database.execSQL(sql, args);
    }

    /** The first column of the first row of a query, or null. */
    static String value(Context context, String sql, String... args) {
        Cursor c = DatabaseHelper.database.rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    static MainActivity main(Intent intent) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    static RecyclerView list(Activity main) {
        RecyclerView rv = main.findViewById(R.id.company_rv);
        rv.measure(0, 0);
        rv.layout(0, 0, 1000, 2000);
        return rv;
    }

    /** The list's edit icon on row {@code row}, "Edit X?" answered Yes, then the edit screen. */
    static CompanyEditActivity edit(MainActivity main, int row) {
        View item = list(main).getChildAt(row);
        item.findViewById(R.id.item_icon).performClick();
        idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent next = shadowOf(main).getNextStartedActivity();
        CompanyEditActivity edit = Robolectric.buildActivity(CompanyEditActivity.class, next).setup().get();
        idle();
        return edit;
    }
}
