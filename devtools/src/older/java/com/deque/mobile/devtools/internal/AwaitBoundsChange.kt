/*
 * Suspending extension on InstrumentationScanner that returns waitForBoundsChange's result;
 * private to this file.
 */
package com.deque.mobile.devtools.internal

private suspend fun InstrumentationScanner.awaitBoundsChange() = waitForBoundsChange()
