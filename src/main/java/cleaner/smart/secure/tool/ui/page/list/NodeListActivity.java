/*
 * Lists nodes through a NodeAdapter in a RecyclerView, plus a separate auto entry that stands for
 * having no node chosen. NodeDataRepository's current node decides which entry is marked:
 * updateEmptyState highlights the auto entry when that node is null. Tapping the auto entry asks
 * the repository to select null; its callback reloads the adapter, refreshes the mark and finishes
 * with result 2457. Tapping a node in the adapter refreshes the mark and finishes the same way.
 * The view model and the adapter are both created lazily.
 */
package cleaner.smart.secure.tool.ui.page.list;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.lifecycle.ViewModelLazy;
import androidx.recyclerview.widget.RecyclerView;

import cleaner.smart.secure.tool.R;
import cleaner.smart.secure.tool.data.entity.NodeData;
import e3.NodeViewModel;
import ui.ViewIds;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import app.adapter.NodeAdapter;
import java.util.LinkedHashMap;
import java.util.Map;
import app.ads.NodeDataRepository;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;
import base.BaseActivity;

public final class NodeListActivity extends BaseActivity {
  /**
   * The companion has no members; this is its only instance.
   */
  public static final Companion Companion = new Companion(null);
  public Map<Integer, View> views = new LinkedHashMap<>();
  /**
   * Created on first getValue, scoped to this activity's ViewModelStore and built with its default
   * factory through the two helper classes.
   */
  private final Lazy viewModel = new ViewModelLazy(Reflection.getOrCreateKotlinClass(NodeViewModel.class), new NodeListViewModelStore(this), new NodeListViewModelFactory(this));
  /**
   * The adapter is built once, on the first getAdapter call, and then reused.
   */
  private final Lazy adapter = LazyKt.lazy(NodeListAdapterInitializer.instance);

  /**
   * Static accessors through which the callback classes below reach this activity's private
   * members.
   */
  public static final NodeAdapter getAdapterFrom(NodeListActivity nodeListActivity) {
    return nodeListActivity.getAdapter();
  }

  public static final void finishWithResultFrom(NodeListActivity nodeListActivity) {
    nodeListActivity.finishWithResult();
  }

  public static final void updateEmptyStateFrom(NodeListActivity nodeListActivity) {
    nodeListActivity.updateEmptyState();
  }

  private final NodeAdapter getAdapter() {
    return (NodeAdapter) this.adapter.getValue();
  }

  private final void finishWithResult() {
    // Both selection paths, the auto entry and a node tap, end here, so the caller gets result
    // code 2457 for either.
    setResult(2457);
    finish();
  }

  private static final void onClearClick(NodeListActivity nodeListActivity, View view) {
    final class ClearNodeAction extends Lambda<Unit> implements Function0<Unit> {
      ClearNodeAction() {
        super(0);
      }

      @Override
      public Unit invoke() {
        clearNode();
        return Unit.INSTANCE;
      }

      public final void clearNode() {
        NodeListActivity.getAdapterFrom(nodeListActivity).reloadNodes();
        NodeListActivity.updateEmptyStateFrom(nodeListActivity);
        NodeListActivity.finishWithResultFrom(nodeListActivity);
      }
    }
    // null clears the selection. The reload, re-mark and finish steps run only when the repository
    // invokes this callback, in that order.
    NodeDataRepository.INSTANCE.selectNode(null, new ClearNodeAction());
  }

  private final void updateEmptyState() {
    NodeData currentNode = NodeDataRepository.INSTANCE.getCurrentNode();
    // Selection comes from the repository's current node, not from the adapter.
    boolean noNodeSelected = currentNode == null;
    // Mark the entry without a chosen node as selected
    ((ConstraintLayout) findCachedView(ViewIds.autoNodeLayout)).setBackgroundColor(noNodeSelected ? Color.WHITE : Color.TRANSPARENT);
    ((ImageView) findCachedView(ViewIds.autoNodeCheck)).setVisibility(noNodeSelected ? View.VISIBLE : View.GONE);
    findCachedView(ViewIds.autoNodeCover).setVisibility(noNodeSelected ? View.VISIBLE : View.GONE);
  }

  @Override
  public int getLayoutId() {
    return R.layout.activity_node_list;
  }

  @Override
  public void initView(Bundle bundle) {
    ((RecyclerView) findCachedView(ViewIds.nodeList)).setAdapter(getAdapter());
    // Runs after the adapter is attached and before the listeners, so the marks match the
    // repository's state when the screen opens.
    updateEmptyState();
    final class NodeClickAction extends Lambda<Unit> implements Function1<NodeData, Unit> {
      NodeClickAction() {
        super(1);
      }

      public final void handleClick(NodeData nodeData) {
        // This handler only refreshes the marks and finishes; it does
        // not write to the repository itself.
        NodeListActivity.updateEmptyStateFrom(NodeListActivity.this);
        NodeListActivity.finishWithResultFrom(NodeListActivity.this);
      }

      @Override
      public Unit invoke(NodeData nodeData) {
        handleClick(nodeData);
        return Unit.INSTANCE;
      }
    }
    // The adapter invokes this with the tapped node; the handler ignores the node and reads the
    // selection back from the repository.
    getAdapter().setOnNodeClick(new NodeClickAction());
    ((ConstraintLayout) findCachedView(ViewIds.autoNodeLayout)).setOnClickListener(new View.OnClickListener() {
      public final void onClick(View view) {
        NodeListActivity.onClearClick(NodeListActivity.this, view);
      }
    });
  }

  // Looks a view up once and caches it by id
  public View findCachedView(int i) {
    View findViewById;
    Map<Integer, View> map = this.views;
    View view = map.get(Integer.valueOf(i));
    // Only a non-null result is stored, so a missing id is searched again on every call.
    if (view == null && (findViewById = findViewById(i)) != null) {
      map.put(Integer.valueOf(i), findViewById);
      return findViewById;
    }
    return view;
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker defaultConstructorMarker) {
      this();
    }
  }
}
