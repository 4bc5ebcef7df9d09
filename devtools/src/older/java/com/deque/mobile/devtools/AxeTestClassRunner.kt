/*
 * Runs JUnit 4 test classes with each test's statement wrapped before the after methods are added.
 */
package com.deque.mobile.devtools

import org.junit.runners.BlockJUnit4ClassRunner
import org.junit.runners.model.FrameworkMethod
import org.junit.runners.model.Statement

class AxeTestClassRunner(klass: Class<*>) : BlockJUnit4ClassRunner(klass) {
    public override fun withAfters(
        method: FrameworkMethod,
        target: Any,
        statement: Statement
    ): Statement {
        // Wrapping before calling super places DelayedStatement around the test body and its
        // befores, inside the block that runs the after methods.
        val statementToScan = super.withAfters(method, target, DelayedStatement(statement))
        // This returned statement is executed
        // by the #runLeaf method in BlockJUnit4ClassRunner.
        return statementToScan
    }
}
