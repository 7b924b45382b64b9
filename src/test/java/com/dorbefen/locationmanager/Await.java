/*
 * Checks the condition before each 20 ms sleep, so a condition already true returns at once. Once
 * the ten seconds pass, fail throws and the test ends.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

/**
 * Waits, up to ten seconds, for work on the library's thread pool.
 */
public class Await {
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in time");
            }
            Thread.sleep(20);
        }
    }
}
