/*
 * Holds process-wide mutable state as public static fields shared by activities, tasks and
 * runnables: search and list results, autofill flags, progress widgets and counters, the account
 * being shared, Bluetooth device lists and theme colors. No access is synchronized, and only
 * connectionState is volatile. prefs must be set, as applyThemeColors does, before
 * CardTypeClickListener reads it. PercentProgressUpdate and StepProgressUpdate drive progressBar
 * and percentLabel. The static helpers build identifiers, hide the soft keyboard and choose theme
 * colors from the stored card type.
 */
package app.nfc;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.UUID;

import app.data.DatabaseHelper;
import prefs.AppPreferences;

public class AppState {

    public static String oldCardDataKey = "Old_Card_data";

    public static String cardNumber = "";
    public static String filterText = "";

    public static String searchText;
    public static ArrayList<Integer> indexes;
    public static ArrayList<String> accountNames;
    public static ArrayList<String> usernames;
    public static ArrayList<String> urls;
    public static int totalCount;

    public static Activity currentActivity;
    public static boolean autofillRequest;
    public static Boolean keepAutofillUrl;
    public static AppPreferences prefs;
    public static Boolean visible;
    public static Boolean ready;
    public static int maxProgress = 0;
    public static int currentProgress = 0;
    /**
     * Read by PercentProgressUpdate and StepProgressUpdate; it must be set whenever percentLabel
     * is, because their label branch uses it without a null check.
     */
    public static ProgressBar progressBar;
    public static String messageText = "";

    public static boolean cancelled = false;
    public static byte[] zeroBytes = new byte[1];
    public static ArrayList<String> pendingNames;
    public static String pendingText = "";

    public static int progressStep;
    /**
     * May be null; those runnables then update only the bar.
     */
    public static TextView percentLabel;
    public static String statusText = "";
    public static boolean randomBufferMode;

    // the account being shared
    public static String companyName;
    public static String username;
    public static String password;
    public static String accountUuid;
    public static int accountId;

    // Bluetooth classic sharing
    public static BluetoothAdapter bluetoothAdapter;
    /**
     * volatile, so a value written on one thread is visible to reads on another without locking.
     */
    public static volatile String connectionState = "";
    public static DatabaseHelper databaseHelper;
    public static ArrayList<String> pendingDeviceNames;
    public static ArrayList<String> deviceNames;
    public static ArrayList<String> deviceAddresses;
    public static String pendingName;
    public static String pendingAddress;
    public static bluetooth.BluetoothListener listener;

    public static int themeColor;
    public static ColorStateList tintList;

    /**
     * Removes the four hyphens from a random UUID and uppercases the rest, so the 36-character
     * form becomes 32 uppercase hex characters.
     */
    public static String generateUuid() {
        return UUID.randomUUID().toString().replaceAll("-", "").toUpperCase();
    }

    /** StashService already sets CompanyListFragment.browserPackage, so nothing is left to do. */
    public static void resolveAutofillPackage(Activity activity) {
    }

    /**
     * With no focused view there is no window token to pass, so nothing is hidden; any exception
     * is swallowed, so this call never throws.
     */
    public static void hideKeyboard(Activity activity) {
        try {
            new StringBuilder().append("hide keyboard:").append(activity);
            View focusedView = activity.getCurrentFocus();
            new StringBuilder().append("hide keyboard=view:").append(focusedView);
            if (focusedView != null) {
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(focusedView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Replaces prefs with a new AppPreferences for this activity on every call, then picks the
     * accent: card type 1 gets the first color, and any other value falls through to the second.
     */
    public static void applyThemeColors(Activity activity) {
        prefs = new AppPreferences(activity);
        if (prefs.getCardType() == 1) {
            themeColor = Color.parseColor("#04C39A");
            // Unchecked maps to black and checked to the accent; the two state specs exclude each
            // other, so their order does not change which color applies.
            tintList = new ColorStateList(new int[][]{new int[]{-android.R.attr.state_checked}, new int[]{android.R.attr.state_checked}}, new int[]{Color.BLACK, Color.parseColor("#04C39A")});
            // Returning here keeps the default assignments below from overwriting the type-1
            // colors.
            return;
        }
        themeColor = Color.parseColor("#046d8b");
        tintList = new ColorStateList(new int[][]{new int[]{-android.R.attr.state_checked}, new int[]{android.R.attr.state_checked}}, new int[]{Color.BLACK, Color.parseColor("#046d8b")});
    }
}
