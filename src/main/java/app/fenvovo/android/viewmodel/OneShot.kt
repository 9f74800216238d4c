package app.fenvovo.android.viewmodel

/** Wrapper so one-shot events fire once: the value can be taken a single time. */
class OneShot<T>(private val value: T) {
    private var used = false
    /**
     * Later calls return null, so a null T cannot be told apart.
     */
    fun take(): T? = if (used) null else { used = true; value }
}
