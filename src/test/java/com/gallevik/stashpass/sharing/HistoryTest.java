package com.gallevik.stashpass.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallevik.stashpass.R;
import com.gallevik.stashpass.activity.SharingEditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.data.DatabaseHelper;
import app.data.SharingHistoryDao;
import sharing.SharingHistoryFragment;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /** The history tab lists the shares by device name, each row with its own device, status and date. */
    @Test
    public void historyTabListsSharesByDeviceWithTheirStatus() {
        DatabaseHelper db = Peers.reset();
        SharingHistoryDao.insertSharingHistory(db, "Ben", "Mailbox", "send");
        SharingHistoryDao.insertSharingHistory(db, "Cara", "Shop", "failed");
        SharingHistoryDao.insertSharingHistory(db, "Anna", "Bank", "Received");

        SharingEditActivity screen = Robolectric.buildActivity(SharingEditActivity.class).setup().get();
        screen.viewPager.setCurrentItem(2);
        SharingHistoryFragment history = Peers.page(screen, SharingHistoryFragment.class);
        ListView list = history.getView().findViewById(R.id.sharing_history_list);

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            String detail = ((TextView) row.findViewById(R.id.item_detail)).getText().toString();
            assertTrue(detail, detail.matches(".* - \\w+ - \\w{3} \\w{3} .*"));
            rows.add(((TextView) row.findViewById(R.id.item_text)).getText() + " | " + detail.substring(0, detail.lastIndexOf(" - ")));
        }
        assertEquals(Arrays.asList("Bank | Anna - Received", "Mailbox | Ben - send", "Shop | Cara - failed"), rows);
    }
}
