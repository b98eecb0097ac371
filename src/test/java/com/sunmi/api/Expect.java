/*
 * Runs a call that must throw a BaseException and asserts its error code. Returning normally fails
 * the test, and so does throwing any other exception.
 */
package com.sunmi.api;

import static org.junit.Assert.assertEquals;

import com.sunmi.api.exception.BaseException;

/** Asserts the error code that a call throws. */
final class Expect {
    interface Call {
        void run() throws Exception;
    }

    private Expect() {
    }

    static void code(int code, Call call) {
        try {
            call.run();
        } catch (BaseException e) {
            assertEquals(code, e.getErrorCode());
            return;
        } catch (Exception e) {
            // Wrapping the exception keeps it as the cause in the failure report.
            throw new AssertionError(e);
        }
        // Reached only when the call returns without throwing.
        throw new AssertionError("no exception, expected " + code);
    }
}
