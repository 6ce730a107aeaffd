package com.dorbefen.locationmanager.kotlin

/**
 * Handle for an SDK subscription. Call [close] to cancel, or [use] for scoped auto-cancel.
 */
class EventSubscription internal constructor(private val cancel: () -> Unit) :
    AutoCloseable {

    @Volatile
    private var cancelled = false

    /**
     * Only the first close runs cancel; calls made after it has returned do nothing.
     */
    override fun close() {
        if (!cancelled) {
            cancelled = true
            cancel()
        }
    }

    /**
     * Adds this subscription to [set] so it can be closed together with other subscriptions.
     */
    fun storeIn(set: MutableSet<EventSubscription>): EventSubscription = apply { set.add(this) }

    /**
     * Identity equality keeps each handle a separate entry in the set given to storeIn, even when
     * two handles wrap equal cancel actions.
     */
    override fun equals(other: Any?): Boolean = this === other

    override fun hashCode(): Int = System.identityHashCode(this)
}
