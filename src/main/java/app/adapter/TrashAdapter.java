/*
 * Lists trash categories with their name, formatted size and a status icon that follows each
 * category's scan state. The list is set in the constructor or replaced through setTrashes, which
 * redraws every row. Only rows in the scanning state get a rotating icon; every other row has its
 * animation cleared.
 */
package app.adapter;

import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cleaner.smart.secure.tool.R;
import cleaner.smart.secure.tool.data.entity.TrashData;

import ui.ViewIds;

import java.util.ArrayList;

import scan.ScanState;

public final class TrashAdapter extends RecyclerView.Adapter<TrashAdapter.TrashViewHolder> {
    private ArrayList<TrashData> trashes;


    public TrashAdapter(ArrayList<TrashData> trashList) {
        this.trashes = trashList;
    }

    @Override
    public int getItemCount() {
        return trashes.size();
    }

    @Override
    public void onBindViewHolder(TrashAdapter.TrashViewHolder holder, int position) {
        View view = holder.getRoot();
        TrashData data = trashes.get(position);
        ((TextView) view.findViewById(ViewIds.name)).setText(data.getTrashType());
        ((TextView) view.findViewById(ViewIds.size)).setText(Formatter
                .formatFileSize(view.getContext(), data.getTrashSize()));
        ImageView imageView = (ImageView) view.findViewById(ViewIds.statusIcon);
        ScanState trashState = data.getTrashState();

        int resId;
        // IDLE shares the scanning icon with Scanning; any state not named here falls to the
        // default cleaning icon.
        switch (trashState) {
            case IDLE:
            case Scanning:
                resId = R.mipmap.clean_scanning;
                break;
            case ScanFinished:
                resId = R.mipmap.clean_scan_suc;
                break;
            case CleanFinished:
                resId = R.mipmap.clean_clean_suc;
                break;
            default:
                resId = R.mipmap.clean_cleaning;
                break;
        }


        // The animation is cleared for other states because a recycled row that last showed a
        // scanning item would otherwise keep spinning.
        imageView.setImageResource(resId);

        // Only the scanning state spins its icon.
        if (data.getTrashState() == ScanState.Scanning) {
            ((ImageView) view.findViewById(ViewIds.statusIcon)).startAnimation(AnimationUtils.loadAnimation
                    (view.getContext(),
                            R.anim.rotate_anim));
        } else {
            ((ImageView) view.findViewById(ViewIds.statusIcon)).clearAnimation();
        }
    }

    @Override
    public TrashAdapter.TrashViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_clean_item,
                parent, false);
        return new TrashViewHolder(view);
    }

    public final void setTrashes(ArrayList<TrashData> trashes) {
        this.trashes = trashes;
        // A full refresh is used because the new list may have different entries and length.
        notifyDataSetChanged();
    }

    public final class TrashViewHolder extends RecyclerView.ViewHolder {
        private final View root;

        public TrashViewHolder(View view) {
            super(view);
            this.root = view;

        }

        public final View getRoot() {
            return root;
        }

    }


}
