package adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gallevik.stashpass.R;

import java.util.List;

import model.CompanyEntry;

/**
 * One row per company of the accounts list. A tap on the row asks CompanyListFragment for the
 * company's accounts ("RVAdapter.GetData"); the edit icon asks it to edit the company
 * ("RVAdapter.DeleteCompany").
 */
public class CompanyAdapter extends RecyclerView.Adapter<CompanyAdapter.CompanyHolder> {
    public Activity activity;
    public List<CompanyEntry> companies;

    public CompanyAdapter(Activity activity, List<CompanyEntry> companies) {
        this.activity = activity;
        this.companies = companies;
    }

    @Override
    public CompanyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.company_list_item, parent, false);
        return new CompanyHolder(view);
    }

    @Override
    public void onBindViewHolder(CompanyHolder holder, int position) {
        final CompanyEntry company = companies.get(position);
        holder.nameView.setText(company.name);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("RVAdapter.GetData");
                intent.putExtra("COMPANY_ID", company.id);
                intent.putExtra("COMPANY_NAME", company.name);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        });
        holder.editView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent("RVAdapter.DeleteCompany");
                intent.putExtra("COMPANY_ID", company.id);
                intent.putExtra("COMPANY_NAME", company.name);
                intent.putExtra("COMPANY_WEBSITE", company.website);
                LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return companies.size();
    }

    public static class CompanyHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public ImageView editView;

        public CompanyHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.item_text);
            editView = itemView.findViewById(R.id.item_icon);
        }
    }
}
