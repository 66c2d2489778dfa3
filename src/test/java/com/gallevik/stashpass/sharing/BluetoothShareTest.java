package com.gallevik.stashpass.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.SharingEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import app.data.DatabaseHelper;
import app.data.FriendsDao;
import app.nfc.AppState;
import sharing.GroupSharingFragment;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowPeerSocket.class, ShadowPeerSocket.Device.class})
public class BluetoothShareTest {

    @Test
    public void shareToAGroupSendsToEachMemberAndRecordsIt() throws Exception {
        DatabaseHelper db = Peers.reset();
        int anna = Peers.paired(db, "Anna", "AA:00:00:00:00:01");
        int ben = Peers.paired(db, "Ben", "AA:00:00:00:00:02");
        Peers.group(db, "Family", anna, ben);
        Peers.sharing("Mailbox", "me@x", "pw1", "uuid-1");

        SharingEditActivity screen = Robolectric.buildActivity(SharingEditActivity.class).setup().get();
        GroupSharingFragment groups = Peers.page(screen, GroupSharingFragment.class);
        groups.deviceList.performItemClick(null, 0, 0);
        AlertDialog members = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, members.getListView().getCount());
        members.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Peers.idle();
        Intent send = shadowOf(screen).getNextStartedActivity();

        Robolectric.buildActivity(SharingEditActivity.class, send).setup();
        Peers.answer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("@s.h.a.r.eMailbox\nme@x\npw1\nuuid-1", Peers.received("Ben"));
        assertEquals("@s.h.a.r.eMailbox\nme@x\npw1\nuuid-1", Peers.received("Anna"));
        TextView head = SharingEditActivity.sharingDialog.findViewById(R.id.alert_title_head);
        assertEquals("Group Sharing Update!", head.getText().toString());
        assertEquals(Arrays.asList("Anna send", "Ben send"),
                Peers.column(db, "select paired_device_name || ' ' || sharing_status from sharing_history order by paired_device_name"));
    }

    @Test
    public void shareToAPairedFriendAsksThenSendsAndReports() throws Exception {
        DatabaseHelper db = Peers.reset();
        Peers.paired(db, "Anna", "AA:00:00:00:00:01");
        Peers.sharing("Mailbox", "me@x", "pw1", "uuid-1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SharingEditActivity.class)
                .putExtra("mac_address", "AA:00:00:00:00:01").putExtra("status", "on").putExtra("list_type", "friend");

        Robolectric.buildActivity(SharingEditActivity.class, intent).setup();
        Peers.answer();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Peers.idle();

        assertEquals("@s.h.a.r.eMailbox\nme@x\npw1\nuuid-1", Peers.received("Anna"));
        TextView message = SharingEditActivity.sharingDialog.findViewById(R.id.alert_title_msg);
        assertEquals("You have successfully shared your data", message.getText().toString());
        assertEquals(Arrays.asList("Anna Mailbox-me@x send"), Peers.column(db,
                "select paired_device_name || ' ' || sharing_company_name || ' ' || sharing_status from sharing_history"));
    }

    @Test
    public void aFriendSlowToAnswerLeavesTheScreenFree() throws Exception {
        DatabaseHelper db = Peers.reset();
        Peers.paired(db, "Anna", "AA:00:00:00:00:01");
        Peers.sharing("Mailbox", "me@x", "pw1", "uuid-1");
        ShadowPeerSocket.held = new CountDownLatch(1);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SharingEditActivity.class)
                .putExtra("mac_address", "AA:00:00:00:00:01").putExtra("status", "on").putExtra("list_type", "friend");

        Robolectric.buildActivity(SharingEditActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("start", AppState.connectionState);
        ShadowPeerSocket.held.countDown();
        Peers.answer();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Peers.idle();

        assertEquals("@s.h.a.r.eMailbox\nme@x\npw1\nuuid-1", Peers.received("Anna"));
    }

    @Test
    public void aFriendWhoHangsUpBeforeTheSendIsReportedFailedAndTriedAgain() throws Exception {
        DatabaseHelper db = Peers.reset();
        Peers.paired(db, "Anna", "AA:00:00:00:00:01");
        Peers.sharing("Mailbox", "me@x", "pw1", "uuid-1");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SharingEditActivity.class)
                .putExtra("mac_address", "AA:00:00:00:00:01").putExtra("status", "on").putExtra("list_type", "friend");

        SharingEditActivity screen = Robolectric.buildActivity(SharingEditActivity.class, intent).setup().get();
        Peers.answer();
        shadowOf(ShadowPeerSocket.sockets.get("Anna")).getOutputStreamSink().close();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Peers.idle();

        TextView message = SharingEditActivity.sharingDialog.findViewById(R.id.alert_title_msg);
        assertEquals("Your attempt to share data has failed.", message.getText().toString());
        SharingEditActivity.sharingDialog.findViewById(R.id.ok_btn).performClick();
        Intent again = shadowOf(screen).getNextStartedActivity();
        assertEquals("AA:00:00:00:00:01", again.getStringExtra("mac_address"));
        assertEquals("friend", again.getStringExtra("list_type"));
    }

    @Test
    public void aMemberWhoDoesNotAnswerIsRecordedFailedAndTheOthersStillGetIt() throws Exception {
        DatabaseHelper db = Peers.reset();
        int anna = Peers.paired(db, "Anna", "AA:00:00:00:00:01");
        int ben = Peers.paired(db, "Ben", "AA:00:00:00:00:02");
        Peers.group(db, "Family", anna, ben);
        Peers.sharing("Mailbox", "me@x", "pw1", "uuid-1");
        FriendsDao.friendNickNames = new ArrayList<>(Arrays.asList("Anna", "Ben"));
        FriendsDao.friendCreatedDates = new ArrayList<>(Arrays.asList("AA:00:00:00:00:01", "AA:00:00:00:00:02"));
        ShadowPeerSocket.refusals = 1;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SharingEditActivity.class)
                .putExtra("status", "on").putExtra("list_type", "group").putExtra("group_name", "Family");

        Robolectric.buildActivity(SharingEditActivity.class, intent).setup();
        Peers.answer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Peers.answer();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals("@s.h.a.r.eMailbox\nme@x\npw1\nuuid-1", Peers.received("Anna"));
        TextView message = SharingEditActivity.sharingDialog.findViewById(R.id.alert_title_msg);
        assertTrue(message.getText().toString(), message.getText().toString().contains("Ben - Failed"));
        assertEquals(Arrays.asList("Anna send", "Ben failed"),
                Peers.column(db, "select paired_device_name || ' ' || sharing_status from sharing_history order by paired_device_name"));
    }
}
