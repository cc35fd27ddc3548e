package h3

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import cleaner.smart.secure.tool.data.entity.NodeData
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * VPN page state. The ad flags are set by the page when the connect or disconnect ad answers.
 */
class CleanViewModel : ViewModel() {
    var selectedNode: NodeData? = null
    var showResult = false
    var connectAdLoaded = false
    var disconnectAdLoaded = false

    /**
     * Runs action on the main thread after at least 2 s, once the matching ad has answered, and
     * after 10 s at the latest.
     */
    fun prepareAction(connect: Boolean, action: () -> Unit) {
        showResult = true
        viewModelScope.launch {
            var waited = 0L
            while (waited < 10000 && (waited < 2000 || !(if (connect) connectAdLoaded else disconnectAdLoaded))) {
                delay(100)
                waited += 100
            }
            action()
        }
    }
}
