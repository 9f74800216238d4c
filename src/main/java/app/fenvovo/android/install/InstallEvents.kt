package app.fenvovo.android.install

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** Bridges broadcast install results to observers via a shared flow. */
object InstallEvents {
    /**
     * There is no replay. Results posted while nothing collects are dropped, and the 8 extra slots
     * only absorb slow collectors.
     */
    private val _results = MutableSharedFlow<InstallResult>(extraBufferCapacity = 8)
    val results: SharedFlow<InstallResult> = _results

    fun post(result: InstallResult) {
        _results.tryEmit(result)
    }
}
