package com.deque.mobile.devtools;

import org.junit.runners.model.Statement;

/**
 * Statement wrapper that waits 1 second after the wrapped statement has finished,
 * whether it completed normally or threw.
 */
public final class DelayedStatement extends Statement {
    public final Statement next;

    public DelayedStatement(Statement next) {
        this.next = next;
    }

    @Override
    public void evaluate() throws Throwable {
        try {
            // Any failure thrown here still reaches the caller after the delay.
            next.evaluate(); // Run the test
        } finally {
            // An interrupt during this sleep throws InterruptedException, which replaces any test
            // failure.
            Thread.sleep(1000); // Wait after test completes
        }
    }

}
