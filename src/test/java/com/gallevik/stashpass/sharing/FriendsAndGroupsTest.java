package com.gallevik.stashpass.sharing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.SharingEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.data.DatabaseHelper;
import app.data.FriendsDao;
import sharing.FriendsDeviceFragment;
import sharing.GroupSharingFragment;

@RunWith(RobolectricTestRunner.class)
public class FriendsAndGroupsTest {

    @Test
    public void addAFriendFromThePairedDevices() {
        DatabaseHelper db = Peers.reset();
        Peers.paired(null, "Anna", "AA:00:00:00:00:01");
        Peers.paired(null, "Ben", "AA:00:00:00:00:02");
        SharingEditActivity screen = Robolectric.buildActivity(SharingEditActivity.class).setup().get();
        Peers.page(screen, FriendsDeviceFragment.class);

        shadowOf(screen).clickMenuItem(R.id.submit_add_friends);
        pick(0);
        AlertDialog paired = latest();
        assertEquals("Anna", paired.getListView().getItemAtPosition(0).toString());
        assertEquals(2, paired.getListView().getCount());
        pick(0);

        assertEquals(Collections.singletonList("Anna AA:00:00:00:00:01"),
                Peers.column(db, "select friends_device_name || ' ' || bluetooth_address from friends"));
        assertEquals(Collections.singletonList("Ben"), FriendsDeviceFragment.deviceNames);
    }

    @Test
    public void addAGroupItShowsAtOnceTapItThenLongPressToDelete() {
        DatabaseHelper db = Peers.reset();
        Peers.paired(db, "Anna", "AA:00:00:00:00:01");
        Peers.paired(db, "Ben", "AA:00:00:00:00:02");
        SharingEditActivity screen = Robolectric.buildActivity(SharingEditActivity.class).setup().get();
        screen.viewPager.setCurrentItem(1);
        GroupSharingFragment groups = Peers.page(screen, GroupSharingFragment.class);

        addGroup(screen, "family", 1, DialogInterface.BUTTON_POSITIVE);
        assertEquals(View.VISIBLE, groups.deviceList.getVisibility());
        assertEquals("Family", groups.deviceList.getItemAtPosition(0));
        groups.deviceList.performItemClick(null, 0, 0);
        AlertDialog tapped = latest();
        assertEquals("Ben", tapped.getListView().getItemAtPosition(0).toString());
        assertEquals(1, tapped.getListView().getCount());
        tapped.dismiss();

        groups.deviceList.getOnItemLongClickListener().onItemLongClick(groups.deviceList, null, 0, 0);
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Peers.idle();
        assertEquals(View.GONE, groups.deviceList.getVisibility());
        assertEquals(Arrays.asList("0", "0"), Peers.column(db, "select count(*) from group_category union all select count(*) from group_list"));
    }

    @Test
    public void tappingAGroupOpensOneDialogWithItsMembersAndSend() {
        GroupSharingFragment groups = familyOfAnna();
        int shown = ShadowDialog.getShownDialogs().size();

        groups.deviceList.performItemClick(null, 0, 0);
        Peers.idle();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("Anna", latest().getListView().getItemAtPosition(0).toString());
        assertEquals("Send", latest().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void aLongPressOnAGroupOpensOnlyTheDeletePrompt() {
        GroupSharingFragment groups = familyOfAnna();
        int shown = ShadowDialog.getShownDialogs().size();
        View row = groups.deviceList.getChildAt(0);
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();

        groups.deviceList.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        groups.deviceList.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        Peers.idle();
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        assertEquals("Do you want to Delete this Group?", ((TextView) latest().findViewById(android.R.id.message)).getText().toString());
    }

    /** The groups page with one group, Family, of the paired friend Anna. */
    static GroupSharingFragment familyOfAnna() {
        DatabaseHelper db = Peers.reset();
        Peers.group(db, "Family", Peers.paired(db, "Anna", "AA:00:00:00:00:01"));
        SharingEditActivity screen = Robolectric.buildActivity(SharingEditActivity.class).setup().get();
        screen.viewPager.setCurrentItem(1);
        return Peers.page(screen, GroupSharingFragment.class);
    }

    @Test
    public void aGroupHoldsOnlyThePairedFriendsCheckedForIt() {
        DatabaseHelper db = Peers.reset();
        Peers.paired(db, "Anna", "AA:00:00:00:00:01");
        Peers.paired(db, "Ben", "AA:00:00:00:00:02");
        Peers.paired(null, "Cara", "AA:00:00:00:00:03");
        FriendsDao.insertFriend(db, "Dan", "AA:00:00:00:00:04");
        SharingEditActivity screen = Robolectric.buildActivity(SharingEditActivity.class).setup().get();
        screen.viewPager.setCurrentItem(1);
        Peers.page(screen, GroupSharingFragment.class);

        assertEquals(Arrays.asList("Anna", "Ben"), addGroup(screen, "family", 0, DialogInterface.BUTTON_POSITIVE));
        assertEquals(Arrays.asList("Anna", "Ben"), addGroup(screen, "work", 1, DialogInterface.BUTTON_POSITIVE));
        assertEquals(Arrays.asList("Family Anna", "Work Ben"), members(db));
    }

    @Test
    public void clearUnticksTheMembersOfTheNewGroup() {
        DatabaseHelper db = Peers.reset();
        Peers.paired(db, "Anna", "AA:00:00:00:00:01");
        SharingEditActivity screen = Robolectric.buildActivity(SharingEditActivity.class).setup().get();
        screen.viewPager.setCurrentItem(1);
        GroupSharingFragment groups = Peers.page(screen, GroupSharingFragment.class);

        addGroup(screen, "family", 0, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(0, latest().getListView().getCheckedItemCount());
        assertEquals(Collections.emptyList(), groups.checkedMembers);
    }

    @Test
    public void anEmptyGroupNameAddsNothing() {
        DatabaseHelper db = Peers.reset();
        Peers.paired(db, "Anna", "AA:00:00:00:00:01");
        SharingEditActivity screen = Robolectric.buildActivity(SharingEditActivity.class).setup().get();
        screen.viewPager.setCurrentItem(1);
        Peers.page(screen, GroupSharingFragment.class);

        shadowOf(screen).clickMenuItem(R.id.submit_add_friends);
        AlertDialog ask = latest();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Peers.idle();
        assertEquals(ask, latest());
        assertEquals(Collections.singletonList("0"), Peers.column(db, "select count(*) from group_category"));
    }

    /** Adds a group through the menu, checks one member, presses button; returns the members offered. */
    static List<String> addGroup(SharingEditActivity screen, String name, int member, int button) {
        shadowOf(screen).clickMenuItem(R.id.submit_add_friends);
        AlertDialog ask = latest();
        Peers.find(ask.getWindow().getDecorView(), EditText.class).setText(name);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Peers.idle();
        AlertDialog members = latest();
        List<String> offered = new ArrayList<>();
        for (int i = 0; i < members.getListView().getCount(); i++) offered.add(members.getListView().getItemAtPosition(i).toString());
        members.getListView().performItemClick(null, member, member);
        members.getButton(button).performClick();
        Peers.idle();
        return offered;
    }

    static List<String> members(DatabaseHelper db) {
        return Peers.column(db, "select group_name || ' ' || friends_device_name from group_category g"
                + " join group_list m on m.group_id = g._id join friends f on f._id = m.friends_id order by g._id, f._id");
    }

    static AlertDialog latest() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps an item of the latest list dialog. */
    static void pick(int position) {
        ListView list = latest().getListView();
        list.performItemClick(null, position, position);
        Peers.idle();
    }
}
