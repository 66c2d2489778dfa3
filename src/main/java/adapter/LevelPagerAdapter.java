package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.gallevik.stashpass.R;

import java.util.List;

import model.LevelInfo;

/**
 * One page per security level: its icon, title and description.
 */
public class LevelPagerAdapter extends PagerAdapter {
    public List<LevelInfo> levels;
    public Context context;

    public LevelPagerAdapter(List<LevelInfo> levels, Context context) {
        this.levels = levels;
        this.context = context;
    }

    @Override
    public int getCount() {
        return levels.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.level_page, container, false);
        LevelInfo level = levels.get(position);
        ((ImageView) view.findViewById(R.id.item_icon)).setImageResource(level.iconRes);
        ((TextView) view.findViewById(R.id.item_text)).setText(level.title);
        ((TextView) view.findViewById(R.id.item_detail)).setText(level.description);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
