package androidx.lifecycle

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

/**
 * runs [block] in a new coroutine when lifecycle is [Lifecycle.State.RESUMED].
 */
suspend fun <T> Lifecycle.whenResumed(
    block: suspend CoroutineScope.() -> T
): T = whenStateAtLeast(Lifecycle.State.RESUMED, block)

/**
 * Runs [block] on a [PausingDispatcher] that is driven by a [LifecycleController] for [state].
 * The work is started from [Dispatchers.Main.immediate] and needs a parent [Job].
 * The controller is finished once [block] returns or throws.
 */
suspend fun <T> Lifecycle.whenStateAtLeast(
    state: Lifecycle.State,
    block: suspend CoroutineScope.() -> T
): T {
    return withContext(Dispatchers.Main.immediate) {
        val parentJob = coroutineContext[Job]
            ?: error("when[State] methods should have a parent job")
        val dispatcher = PausingDispatcher()
        val controller = LifecycleController(this@whenStateAtLeast, state,
            dispatcher.dispatchQueue, parentJob)
        return@withContext try {
            withContext(dispatcher) {
                block()
            }
        } finally {
            controller.finish()
        }
    }
}
