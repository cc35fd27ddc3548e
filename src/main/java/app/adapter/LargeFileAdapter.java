/*
 * Shows groups of large files, each a header row with a nested list of its files, and tracks the
 * total size of what is selected. setFiles loads the groups and recomputes the total into
 * totalSize. In a group row, tapping the select mark sets or clears every file in the group,
 * tapping the header expands or collapses the nested list, and tapping a file flips that file and
 * recomputes whether the whole group is selected. Each of these selection changes ends in
 * updateTotalSize, so the LiveData follows the flags on the data objects.
 */
package app.adapter;

import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import cleaner.smart.secure.tool.CleanApp;
import cleaner.smart.secure.tool.R;
import cleaner.smart.secure.tool.data.entity.FileCache;
import cleaner.smart.secure.tool.data.entity.LargeFileData;

import com.bumptech.glide.Glide;

import ui.ViewIds;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function2;

public final class LargeFileAdapter extends RecyclerView.Adapter<LargeFileAdapter
        .LargeFileViewHolder> {
    /**
     * Starts empty so getItemCount returns 0 before setFiles is called.
     */
    private List<LargeFileData> files = CollectionsKt.emptyList();
    /**
     * Holds the byte count of everything currently selected; callers observe it to show the total.
     */
    private final MutableLiveData<Long> totalSize = new MutableLiveData<>();


    public final void setFiles(ArrayList<LargeFileData> lf) {
        this.files = lf;
        notifyDataSetChanged();
        // The total is recomputed so observers see the size for the selection flags already set on
        // the new groups.
        updateTotalSize();
    }

    // Sums the sizes of all selected groups and selected single files.
    private final void updateTotalSize() {
        // A fully selected group counts by its own size, not by adding up its files. Example:
        // group A fully selected with size 300, and group B with selected files of 10 and 20 and
        // an unselected one of 50, gives 330.
        long size = 0L;
        for (LargeFileData it : files) {
            if (it.getSltAll()) {
                size += it.getSize();
                continue;
            }
            // This local list shadows the adapter's files field inside the loop.
            List<FileCache> files = it.getFiles();
            for (FileCache f : files) {
                if (f.getSlt()) size += f.getSize();
            }
        }

        // postValue lets this run from any thread; LiveData delivers the value on the main thread,
        // so quick successive calls may surface only the last total.
        totalSize.postValue(size);

    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    public final List<LargeFileData> getFiles() {
        return files;
    }

    public final MutableLiveData<Long> getTotalSize() {
        return totalSize;
    }

    @Override
    public void onBindViewHolder(LargeFileViewHolder holder, int position) {
        holder.bind(files.get(position));
    }

    @Override
    public LargeFileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_file_item, parent, false);

        return new LargeFileViewHolder(view);
    }


    /**
     * Nested list for one group's files; a tap flips the file's flag and then tells the owning
     * group through itemClick, passing the row position and the file.
     */
    private final class FileSubAdapter extends RecyclerView.Adapter<FileSubAdapter.FileSubViewHolder> {
        private List<FileCache> subFiles;
        private final Function2<Integer, FileCache, Unit> itemClick;

        public FileSubAdapter(List<FileCache> files, Function2<? super Integer
                , ? super FileCache, Unit> itemClick) {
            super();
            this.subFiles = files;
            this.itemClick = (Function2<Integer, FileCache, Unit>) itemClick;

        }

        @Override
        public int getItemCount() {
            return subFiles.size();
        }

        @Override
        public void onBindViewHolder(FileSubViewHolder holder, int position) {
            holder.bind(subFiles.get(position));
        }

        @Override
        public FileSubViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout
                    .layout_file_sub_item, parent, false);

            return new FileSubViewHolder(view);
        }

        public final class FileSubViewHolder extends RecyclerView.ViewHolder {
            private final View root;

            public FileSubViewHolder(View view) {
                super(view);
                this.root = view;

            }


            private final void setSelectIcon(View view, FileCache cache) {
                ((AppCompatImageView) view.findViewById(ViewIds.statusIcon)).setImageResource(cache
                        .getSlt() ? R.mipmap.selected : R.mipmap.select_def);
            }

            public final void bind(FileCache cache) {
                View view = root;
                CleanApp.Companion companion = CleanApp.Companion;
                // Glide loads a thumbnail from the file into the icon, showing the grey colour
                // until it is ready.
                Glide.with(companion.getContext()).load(cache.getFile()).placeholder(R.color.btn_grey)
                        .into((AppCompatImageView) view.findViewById(ViewIds.icon));

                ((AppCompatTextView) view.findViewById(ViewIds.name)).setText(cache.getNm());

                ((AppCompatTextView) view.findViewById(ViewIds.size)).setText(Formatter
                        .formatFileSize(companion.getContext(), cache.getSize()));

                setSelectIcon(view, cache);
                root.setOnClickListener(view1 -> onItemClicked(cache, view1));
            }

            private final void onItemClicked(FileCache cache, View view) {
                // The icon is redrawn directly rather than through a notify call, so the row is
                // not rebound.
                cache.setSlt(!cache.getSlt());
                setSelectIcon(view, cache);
                // The callback runs after the flag flips, so it sees the new state.
                itemClick.invoke(getAdapterPosition(), cache);

            }

        }

    }

    /**
     * Holder for one group row: a header with icon, name, size and select-all mark, plus a nested
     * list of the group's files that expands and collapses.
     */
    public final class LargeFileViewHolder extends RecyclerView.ViewHolder {
        private final View root;

        public LargeFileViewHolder(View view) {
            super(view);
            this.root = view;
        }

        private final void setSelectIcon(LargeFileData data) {
            ((AppCompatImageView) root.findViewById(ViewIds.statusIcon)).setImageResource(data
                    .getSltAll() ? R.mipmap.selected : R.mipmap.select_def);
        }


        // Shows or hides the sub list and flips the arrow to match.
        private final void updateSubList(LargeFileData data){

            RecyclerView view = (RecyclerView) root.findViewById(ViewIds.recyclerSub);
            view.setVisibility(data.getSpan() ? View.VISIBLE : View.GONE);
            ((AppCompatImageView) root.findViewById(ViewIds.arrow)).setImageResource(data
                    .getSpan() ? R.mipmap.arrow_up : R.mipmap.arrow_down);

        }



        public final void bind(LargeFileData data) {

            ((AppCompatImageView) root.findViewById(ViewIds.icon)).setImageResource(data.getImg());
            ((AppCompatTextView) root.findViewById(ViewIds.name)).setText(data.getNm());
            ((AppCompatTextView) root.findViewById(ViewIds.size)).setText(Formatter.formatFileSize
                            (CleanApp.Companion.getContext()
                                    , data.getSize()));


            setSelectIcon(data);

            updateSubList(data);

            // A new sub adapter is built on each bind so the nested list shows this group's files,
            // including after notifyItemChanged rebinds the row.
            FileSubAdapter subAdapter = new FileSubAdapter(data.getFiles(),
                    new Function2<Integer, FileCache, Unit>() {
                        @Override
                        public Unit invoke(Integer integer, FileCache fileCache) {


                            List<FileCache> files = data.getFiles();
                            // The group counts as fully selected only when every file is selected;
                            // an empty list leaves it true.
                            boolean isAll = true;
                            for (FileCache file : files) {
                                if (!file.getSlt()) isAll = false;
                            }

                            data.setSltAll(isAll);
                            setSelectIcon(data);

                            // Refreshes the adapter-wide total after a single file's flag changes.
                            updateTotalSize();


                            return Unit.INSTANCE;
                        }


                    });
            ((RecyclerView) root.findViewById(ViewIds.recyclerSub)).setAdapter(subAdapter);

            // Both listeners are set on each bind so they capture the group currently shown by
            // this recycled row.
            root.findViewById(ViewIds.statusIcon).setOnClickListener(view -> {
                onSelectAllClicked(data, view);
            });
            root.findViewById(ViewIds.header).setOnClickListener(view -> {
                onExpandClicked(data, view);
            });

        }

        private final void onExpandClicked(LargeFileData data, View view) {
            toggleExpand(data);

        }

        private final void onSelectAllClicked(LargeFileData data, View view) {
            toggleSelectAll(data);

        }

        private final void toggleExpand(LargeFileData data) {
            Collection files = data.getFiles();
            // Groups with no files can't be expanded, so taps on their header do nothing.
            if (files == null || files.isEmpty()) return;

            // Only this row's views change; span is kept on the data so a later rebind restores
            // the same expanded state.
            data.setSpan(!data.getSpan());

            updateSubList(data);


        }

        private final void toggleSelectAll(LargeFileData data) {
            Collection files = data.getFiles();
            // Null or empty groups are skipped, so their select-all mark never changes.
            if (files == null || files.isEmpty()) return;
            boolean isSelected = !data.getSltAll();
            data.setSltAll(isSelected);
            Iterator iterator = data.getFiles().iterator();

            while (iterator.hasNext()) {
                FileCache s = (FileCache) iterator.next();
                // Every file gets the group's new flag, keeping the per-file marks consistent with
                // the header.
                s.setSlt(isSelected);
            }

            // Rebinding the row rebuilds the nested list, so each file's mark reflects the new
            // flags.
            LargeFileAdapter.this.notifyItemChanged(getAdapterPosition());

            updateTotalSize();

        }

    }

}
