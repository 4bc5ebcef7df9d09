/*
 * Runs JUnit 4 test classes as usual, but wraps each test's statement in DelayedStatement before
 * the @After methods are added around it.
 */
package com.deque.mobile.devtools

import org.junit.runners.BlockJUnit4ClassRunner
import org.junit.runners.model.FrameworkMethod
import org.junit.runners.model.Statement

class AxeTestClassRunner(klass: Class<*>) : BlockJUnit4ClassRunner(klass) {
    public override fun withAfters(method: FrameworkMethod, target: Any, statement: Statement): Statement {
        return super.withAfters(method, target, DelayedStatement(statement))
    }
}
