/*
 * Shows a list of apps and keeps at most one of them marked as chosen. setApps swaps in a new list
 * and forgets the chosen index, and each row's bind draws the icon, name, size and a mark taken
 * from the app's own selected flag. A tap clears the flag on the previously chosen app, sets it on
 * the tapped one, refreshes both rows and hands the tapped app to the click callback, which does
 * nothing until setOnItemClick replaces it.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import cleaner.smart.secure.tool.R;
import cleaner.smart.secure.tool.data.entity.AppsInfo;

import ui.ViewIds;

import kotlin.Unit;

import java.util.List;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function1;

public final class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppViewHolder> {
    private List<AppsInfo> apps = CollectionsKt.emptyList();
    /**
     * Index of the chosen row in apps, or -1 when none has been chosen since the last setApps.
     */
    private int selectedPosition = -1;
    /**
     * Starts as the no-op handler so onItemClicked can invoke it without a null check.
     */
    private Function1<? super AppsInfo, Unit> onItemClick = NoOpAppClick.INSTANCE;

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        holder.bind(apps.get(position));
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_app_item, parent, false);
        return new AppViewHolder(view);
    }

    public final void setApps(List<AppsInfo> appList) {
        this.apps = appList;
        // Only the index is reset; the selected flags stored on the app objects are left as they
        // are.
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    public final Function1<AppsInfo, Unit> getOnItemClick() {
        return (Function1<AppsInfo, Unit>) onItemClick;
    }

    public final void setOnItemClick(Function1<? super AppsInfo, Unit> function1) {
        onItemClick = function1;
    }

    public final class AppViewHolder extends RecyclerView.ViewHolder {
        private final View root;

        public AppViewHolder(View view) {
            super(view);

            this.root = view;

        }


        private final void setSelected(boolean isSelected) {
            // Writes the flag onto the app at selectedPosition and asks for that row to be
            // rebound, so its mark is redrawn from the updated flag.
            AppsInfo selectedApp = apps.get(selectedPosition);
            selectedApp.setSelected(isSelected);
            AppListAdapter.this.notifyItemChanged(selectedPosition);
        }

        public final void bind(AppsInfo appsInfo) {
            View view = this.root;

            ((AppCompatImageView) view.findViewById(ViewIds.icon)).setImageDrawable(appsInfo.getLogo());
            ((AppCompatTextView) view.findViewById(ViewIds.name)).setText(appsInfo.getName());
            ((AppCompatTextView) view.findViewById(ViewIds.size)).setText(appsInfo.getSize());
            ((AppCompatImageView) view.findViewById(ViewIds.statusIcon)).setImageResource(appsInfo
                    .getSelected() ? R.mipmap.selected : R.mipmap.select_def);

            // The listener is set again on every bind because a recycled view may now show a
            // different app.
            this.root.setOnClickListener(view1 -> {
                onItemClicked(view1);
            });
        }

        // Moves the selection to this item and reports the chosen app.
        private final void onItemClicked(View view) {
            // Example: with row 2 chosen, tapping row 5 first clears row 2, then marks row 5, then
            // passes the app at index 5 to the callback.
            if (selectedPosition != -1) setSelected(false);
            selectedPosition = getAdapterPosition();
            setSelected(true);

            Function1<? super AppsInfo, Unit> function1 = onItemClick;
            AppsInfo appsInfo = apps.get(selectedPosition);
            function1.invoke(appsInfo);
        }

    }
}
