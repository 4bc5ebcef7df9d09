/*
 * Resolves class names by reflection, caching successful lookups, and tests whether a class equals
 * or extends a reference class.
 */
package com.deque.mobile.devtools.internal

internal object ClassLookup {
    private val classCache = HashMap<CharSequence?, Class<*>>()

    fun findClass(className: CharSequence): Class<*>? {
        if (classCache.containsKey(className)) {
            return classCache[className]
        } else {
            val c = try {
                Class.forName(className.toString())
            } catch (e: ClassNotFoundException) {
                null
            }
            // Misses are not stored, so an absent class is looked up again on each call.
            if (c != null) classCache[className.toString()] = c
            return c
        }
    }

    fun isAssignable(c: Class<*>?, referenceClass: Class<*>) = c == referenceClass || (c?.let { referenceClass.isAssignableFrom(it) } == true)
}
