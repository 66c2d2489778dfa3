package bluetooth;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.gallevik.stashpass.R;

import java.util.List;

/**
 * One row per sent message: the text, then the sender.
 */
public class SharedItemAdapter extends RecyclerView.Adapter<SharedItemAdapter.SharedItemHolder> {
    public List<SharedItem> items;

    public SharedItemAdapter(List<SharedItem> items) {
        this.items = items;
    }

    @Override
    public SharedItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.two_line_item, parent, false);
        return new SharedItemHolder(view);
    }

    @Override
    public void onBindViewHolder(SharedItemHolder holder, int position) {
        SharedItem item = items.get(position);
        holder.messageView.setText(item.message);
        holder.senderView.setText(item.sender);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class SharedItemHolder extends RecyclerView.ViewHolder {
        public TextView messageView;
        public TextView senderView;

        public SharedItemHolder(View itemView) {
            super(itemView);
            messageView = itemView.findViewById(R.id.item_text);
            senderView = itemView.findViewById(R.id.item_detail);
        }
    }
}
