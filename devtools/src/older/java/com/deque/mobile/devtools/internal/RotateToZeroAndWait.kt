/*
 * Suspending extension on InstrumentationScanner that calls rotateAndWait(false); private to this
 * file.
 */
package com.deque.mobile.devtools.internal

private suspend fun InstrumentationScanner.rotateToZeroAndWait() = rotateAndWait(false)
