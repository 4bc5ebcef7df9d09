package com.deque.mobile.devtools.testingconfigs

import androidx.test.espresso.IdlingRegistry
import androidx.test.espresso.idling.CountingIdlingResource

/**
 * Axe Devtools Espresso configuration
 *
 * @param idlingRegistry registers Counting Idling Resource
 */
class AxeDevToolsEspressoConfig(private val idlingRegistry: IdlingRegistry) {

    private val countingIdlingResource = CountingIdlingResource("com.deque.mobile.devtools")

    /**
     * Registers idling resource
     */
    fun registerIdlingResource() {
        // Unregistering first means repeated calls leave this resource registered once rather than
        // added again.
        unregisterIdlingResource()
        idlingRegistry.register(countingIdlingResource)
    }

    /**
     * Unregisters idling resource
     */
    fun unregisterIdlingResource() {
        idlingRegistry.unregister(countingIdlingResource)
    }

    /**
     * Increment count in idling resource. While the count is
     * greater than zero, Espresso waits for a decrement.
     */
    fun incrementCount() {
        countingIdlingResource.increment()
    }

    /**
     * Decrement count in idling resource. Once the count
     * reaches zero, Espresso can resume the test.
     */
    fun decrementCount() {
        // Every decrement must follow a matching increment; CountingIdlingResource throws
        // IllegalStateException if the count drops below zero.
        countingIdlingResource.decrement()
    }
}
