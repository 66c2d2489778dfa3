package adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.gallevik.stashpass.R;

import java.util.ArrayList;

import app.data.SharingHistoryDao;

/**
 * One row per sharing history entry: the company, then the device, status and date of the same
 * position in SharingHistoryDao's lists.
 */
public class SharingHistoryAdapter extends BaseAdapter {
    public Activity activity;
    public ArrayList<String> companyNames;

    public SharingHistoryAdapter(Activity activity, ArrayList<String> companyNames) {
        this.activity = activity;
        this.companyNames = companyNames;
    }

    @Override
    public int getCount() {
        return companyNames.size();
    }

    @Override
    public Object getItem(int position) {
        return companyNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.two_line_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.item_text)).setText(companyNames.get(position));
        ((TextView) convertView.findViewById(R.id.item_detail)).setText(SharingHistoryDao.pairedDeviceNames.get(position)
                + " - " + SharingHistoryDao.sharingStatuses.get(position) + " - " + SharingHistoryDao.sharingCreatedDates.get(position));
        return convertView;
    }
}
