// Stand-in for the axe accessibility rule engine (com.deque.axe.android), which no registry serves:
// a small working replacement written from the library's calls.
package com.deque.axe.android.constants

enum class AxeImpact(val value: Int) { MINOR(0), MODERATE(1), SERIOUS(2), CRITICAL(3) }

object Config {
    @JvmStatic var AXE_VERSION: String = ""
    @JvmStatic var PRODUCT_VERSION: String? = null
}
