package adapters;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallevik.stashpass.R;

/**
 * List rows made of an icon and a text, one per position of the two arrays.
 */
public class IconListAdapter extends BaseAdapter {
    public Activity activity;
    public Integer[] drawableIds;
    public String[] texts;

    public IconListAdapter(Activity activity, Integer[] drawableIds, String[] texts) {
        this.activity = activity;
        this.drawableIds = drawableIds;
        this.texts = texts;
    }

    @Override
    public int getCount() {
        return texts.length;
    }

    @Override
    public Object getItem(int position) {
        return texts[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.icon_list_item, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.item_icon)).setImageResource(drawableIds[position]);
        ((TextView) convertView.findViewById(R.id.item_text)).setText(texts[position]);
        return convertView;
    }
}
