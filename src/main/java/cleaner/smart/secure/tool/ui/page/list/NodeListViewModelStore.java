/*
 * Supplies the store to NodeListActivity's ViewModelLazy, returning the held activity's
 * ViewModelStore. The NodeViewModel therefore lives as long as that store, which outlasts
 * configuration changes.
 */
package cleaner.smart.secure.tool.ui.page.list;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelStore;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NodeListViewModelStore extends Lambda<ViewModelStore> implements Function0<ViewModelStore> {
  final ComponentActivity activity;

  public NodeListViewModelStore(ComponentActivity componentActivity) {
    super(0);
    this.activity = componentActivity;
  }

  @Override
  public final ViewModelStore invoke() {
    return this.activity.getViewModelStore();
  }
}
