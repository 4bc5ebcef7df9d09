/*
 * Gives AxeDevToolsResult a second name for use inside this module.
 */
package com.deque.mobile.devtools.utils

import com.deque.networking.models.devtools.serializable.AxeDevToolsResult

internal typealias AxeDevToolsResultResponse = AxeDevToolsResult
