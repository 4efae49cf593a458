/*
 * Checks that, after launch, the main thread's uncaught-exception handler takes an error and ends
 * the process with status -1. The handler is called directly with an OutOfMemoryError. NoExit is
 * installed as the security manager for that call and turns System.exit into a SecurityException
 * whose message carries the status.
 */
package com.veldelin.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.security.Permission;

import org.junit.Test;

/** Job 26: the main screen's crash handler reports an uncaught error to the analytics stand-in. */
public class CrashHandlerTest extends AppTest {

    /** Turns the handler's System.exit into an exception, so the test JVM lives on. */
    static class NoExit extends SecurityManager {
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }
    }

    // Job 26: MainTabActivity sets CrashHandler on the main thread; an uncaught error there is reported and the process ends.
    @Test
    @SuppressWarnings("removal")
    public void uncaughtErrorOnMainThreadIsReported() throws Exception {
        launch();
        Thread main = Thread.currentThread();
        Thread.UncaughtExceptionHandler handler = main.getUncaughtExceptionHandler();
        Error error = new OutOfMemoryError("picture too big");
        System.setSecurityManager(new NoExit());
        try {
            // What the JVM does when the error leaves the main thread.
            handler.uncaughtException(main, error);
            fail("the handler should end the process");
        } catch (SecurityException e) {
            assertEquals("exit -1", e.getMessage());
        } finally {
            // Removed in finally, so later tests run without it even when an assertion fails.
            System.setSecurityManager(null);
        }
        assertSame(error, com.a.a.b.lastError);
        assertEquals(1, com.a.a.b.errorCount);
    }
}
