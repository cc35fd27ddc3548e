package androidx.lifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * [CoroutineScope] that launches work tied to a [Lifecycle].
 */
abstract class LifecycleCoroutineScope internal constructor() : CoroutineScope {
    abstract val  lifecycle : Lifecycle


    /**
     * Launches and runs the given block when the [Lifecycle] controlling this
     * [LifecycleCoroutineScope] is at least in [Lifecycle.State.RESUMED] state.
     *
     * ```
     * viewLifecycleOwner.lifecycleScope.launchWhenResumed {
     *     // Will be called when the Lifecycle is at least RESUMED.
     * }
     * ```
     *
     * @param block The block to run when the [Lifecycle] is at least in
     * [Lifecycle.State.RESUMED] state.
     *
     * @return [Job] A [Job] handle that can be used to cancel the given [block] if it is needed
     * to stop the [block] externally.
     */
    fun launchWhenResumed(block: suspend CoroutineScope.() -> Unit): Job = launch {
        lifecycle.whenResumed(block)
    }
}
