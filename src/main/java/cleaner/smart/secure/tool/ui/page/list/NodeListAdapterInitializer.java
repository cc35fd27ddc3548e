/*
 * Supplies the NodeAdapter for NodeListActivity's lazy adapter field. Each invoke builds a new
 * adapter, but the lazy field calls it only once per activity.
 */
package cleaner.smart.secure.tool.ui.page.list;

import app.adapter.NodeAdapter;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class NodeListAdapterInitializer extends Lambda<NodeAdapter> implements Function0<NodeAdapter> {
  public static final NodeListAdapterInitializer instance = new NodeListAdapterInitializer();

  NodeListAdapterInitializer() {
    super(0);
  }

  @Override
  public final NodeAdapter invoke() {
    return new NodeAdapter();
  }
}
