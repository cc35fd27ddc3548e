/*
 * Lists battery entries, each row showing a process name, description, an added time and a status
 * icon. The list comes from the constructor and can be swapped later with setBatteries, which
 * redraws every row.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cleaner.smart.secure.tool.R;
import cleaner.smart.secure.tool.data.entity.BatteryData;

import ui.ViewIds;

import java.util.List;

public final class BatteryAdapter extends RecyclerView.Adapter<BatteryAdapter.BatteryViewHolder> {
    private List<BatteryData> batteries;


    public BatteryAdapter(List<BatteryData> processList) {
        this.batteries = processList;

    }

    @Override
    public int getItemCount() {
        return batteries.size();
    }

    @Override
    public void onBindViewHolder(BatteryViewHolder holder, int position) {
        View view = holder.getRoot();
        BatteryData data = batteries.get(position);

        ((TextView) view.findViewById(ViewIds.name)).setText(data.getProcessName());
        ((TextView) view.findViewById(ViewIds.desc)).setText(data.getProcessDesc());
        ((TextView) view.findViewById(ViewIds.time)).setText("+" + data.getProcessTime() + "min");
        ((ImageView) view.findViewById(ViewIds.statusIcon)).setImageResource(data.getState() ? R
                .mipmap.clean_clean_suc : R.mipmap.clean_cleaning);
    }

    @Override
    public BatteryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_power_item,
                parent, false);
        return new BatteryViewHolder(v);
    }

    public final void setBatteries(List<BatteryData> processes) {
        this.batteries = processes;
        // A full refresh is used because the new list may differ from the old one in length and
        // order.
        notifyDataSetChanged();
    }

    public final class BatteryViewHolder extends RecyclerView.ViewHolder {
        private final View root;

        public BatteryViewHolder(View view) {
            super(view);

            this.root = view;

        }

        public final View getRoot() {
            return root;
        }

    }

}
