package com.deque.mobile.devtools.wrappers

import com.deque.axe.android.wrappers.AxeProps

/**
 * These functions provide a clean way to set and get properties.
 * For each property, define a prop name and declare set() and
 * get() helper functions for your class.
 */

operator fun AxeProps.set(props: ComposeProps, value: Any?) {
    this[props.name] = value
}

operator fun AxeProps.get(props: ComposeProps): Any? {
    // Returns null both for a missing key and for a stored null value.
    return if (containsKey(props.name)) {
        this[props.name]
    } else {
        null
    }
}
