/*
 * Supplies the factory to NodeListActivity's ViewModelLazy by returning the held activity's
 * default ViewModelProvider.Factory. It is invoked only when the view model is first requested,
 * not when this object is constructed.
 */
package cleaner.smart.secure.tool.ui.page.list;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class NodeListViewModelFactory extends Lambda<ViewModelProvider.Factory> implements Function0<ViewModelProvider.Factory> {
  final ComponentActivity activity;

  public NodeListViewModelFactory(ComponentActivity componentActivity) {
    super(0);
    this.activity = componentActivity;
  }

  @Override
  public final ViewModelProvider.Factory invoke() {
    return this.activity.getDefaultViewModelProviderFactory();
  }
}
