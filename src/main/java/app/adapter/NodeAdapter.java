/*
 * Lists nodes held by NodeDataRepository, drawing each with its logo and name and, for the
 * selected one, a white background, check mark and indicator. A tap asks the repository to select
 * that node, passing a callback that reloads the list from the repository, and then reports the
 * node to the optional listener set through setOnNodeClick.
 */
package app.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.ads.DateUtils;
import app.ads.NodeDataRepository;

import cleaner.smart.secure.tool.data.entity.NodeData;

import ui.ViewIds;

import kotlin.Unit;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class NodeAdapter extends RecyclerView.Adapter<NodeAdapter.NodeViewHolder> {
    /**
     * Read from the repository when the adapter is created; reloadNodes reads it again.
     */
    private List<NodeData> nodes = NodeDataRepository.INSTANCE.getNodes();
    /**
     * Null until setOnNodeClick is called, so onNodeClicked checks it before use.
     */
    private Function1<? super NodeData, Unit> onNodeClick;


    public final void setOnNodeClick(Function1<? super NodeData, Unit> onNodeClick) {
        this.onNodeClick = onNodeClick;
    }



    public final void reloadNodes() {
        nodes = NodeDataRepository.INSTANCE.getNodes();
        // A full refresh is used because the selected node may have moved to any row.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return nodes.size();
    }

    @Override
    public void onBindViewHolder(NodeViewHolder holder, int position) {
        View view = holder.getRoot();
        // Selected rows get an opaque white background. Other rows get a fully transparent one.
        NodeData nodeData = nodes.get(position);
        ((ConstraintLayout) view.findViewById(ViewIds.nodeLayout)).setBackgroundColor(nodeData
                .getSelected() ? Color.WHITE : Color.TRANSPARENT);
        ((ImageView) view.findViewById(ViewIds.nodeLogo)).setImageResource(DateUtils.getLogoRes
                (nodeData.getNodeLogo()));
        ((TextView) view.findViewById(ViewIds.nodeName)).setText(nodeData.getNodeName());
        ((ImageView) view.findViewById(ViewIds.nodeSelected)).setVisibility(nodeData.getSelected() ?
                View.VISIBLE : View.GONE);
        view.findViewById(ViewIds.nodeIndicator).setVisibility(nodeData.getSelected() ? View.VISIBLE : View.GONE);
        // nodeData is the node shown when this row was bound; the listener is replaced on each
        // bind as rows are recycled.
        view.setOnClickListener(view1 -> onNodeClicked(nodeData, this, view1));

    }

    @Override
    public NodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(cleaner.smart.secure.tool.R.layout.layout_node_item, parent, false);
        return new NodeViewHolder(view);
    }


    // Selects the node, reloads the list once selection is done, then reports the click.
    private static final void onNodeClicked(NodeData node, NodeAdapter adapter, View view) {
        // The listener call below does not wait for this callback; it runs as soon as selectNode
        // returns.
        NodeDataRepository.INSTANCE.selectNode(node, new Function0() {
            @Override
            public Object invoke() {

                adapter.reloadNodes();
                return Unit.INSTANCE;
            }
        });

        // The adapter is passed in explicitly because this method is static and has no enclosing
        // instance.
        Function1<? super NodeData, Unit> listener = adapter.onNodeClick;
        if(listener != null){
            listener.invoke(node);
        }
    }

    public final class NodeViewHolder extends RecyclerView.ViewHolder {
        private final View root;

        public NodeViewHolder(View view) {
            super(view);
            this.root = view;
        }

        public final View getRoot() {
            return root;
        }

    }

}
