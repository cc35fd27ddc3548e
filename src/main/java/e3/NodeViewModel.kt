/*
 * An empty ViewModel: it holds no state and defines no methods.
 */
package e3

import androidx.lifecycle.ViewModel

class NodeViewModel : ViewModel()
