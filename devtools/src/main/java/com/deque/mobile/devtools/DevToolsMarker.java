/*
 * Declares a public interface with no members, so implementing classes need to add no methods.
 */
package com.deque.mobile.devtools;

public interface DevToolsMarker {
}
