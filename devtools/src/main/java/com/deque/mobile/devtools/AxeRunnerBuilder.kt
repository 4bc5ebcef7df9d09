package com.deque.mobile.devtools

import org.junit.runner.Runner
import org.junit.runners.model.RunnerBuilder

/**
 * Builds an [AxeTestClassRunner] for each test class.
 */
class AxeRunnerBuilder : RunnerBuilder() {
    /**
     * Every class gets the Axe runner, regardless of its own annotations.
     */
    override fun runnerForClass(testClass: Class<*>): Runner {
        return AxeTestClassRunner(testClass)
    }
}
