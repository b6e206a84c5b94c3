/*
 * These tests drive AbortableReentrantLock from the test thread and a second thread started by
 * startWaiting, which returns only once that thread is WAITING. Its outcome comes back through the
 * FutureTask, with thrown exceptions wrapped in ExecutionException. The shared thread field always
 * refers to the latest waiter.
 */
package monterey.util.concurrent;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

import monterey.exception.UncheckedInterruptedException;

public class AbortableReentrantLockTest {
    private final AbortableReentrantLock lock = new AbortableReentrantLock();
    private Thread thread;

    /** Starts the task in a new thread and returns once that thread is blocked. */
    private <T> FutureTask<T> startWaiting(Callable<T> task) throws InterruptedException {
        FutureTask<T> result = new FutureTask<>(task);
        thread = new Thread(result);
        // A daemon thread left blocked on the lock does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
        // The loop polls every 10 ms, and the test timeout bounds it.
        while (thread.getState() != Thread.State.WAITING) {
            Thread.sleep(10);
        }
        return result;
    }

    @Test(timeout = 5000)
    public void waiterGetsLockOnlyWhenFullyReleased() throws Exception {
        lock.lockUnless(() -> false);
        // The second acquisition makes the hold count two, so the first unlock below still leaves
        // the lock held.
        lock.lockInterruptibly();
        FutureTask<Boolean> waiter = startWaiting(() -> {
            lock.lockUnless(() -> false);
            return lock.isHeldByCurrentThread();
        });
        lock.unlock();
        // The pause gives the waiter time to acquire if one unlock had wrongly released the lock.
        Thread.sleep(100);
        assertFalse(waiter.isDone());
        lock.unlock();
        assertTrue(waiter.get());
        // The waiter returns without unlocking, so main no longer holds the lock.
        assertFalse(lock.isHeldByCurrentThread());
    }

    @Test(timeout = 5000)
    public void trueConditionAbortsAtOnceOrOnReevaluation() throws Exception {
        try {
            // The condition is already true, so this aborts without acquiring, even though the
            // lock is free.
            lock.lockUnless(() -> true);
            fail();
        } catch (LockAbortedException expected) {
        }
        lock.lockUnless(() -> false);
        AtomicBoolean abort = new AtomicBoolean();
        FutureTask<Void> waiter = startWaiting(() -> {
            lock.lockUnless(abort::get);
            return null;
        });
        abort.set(true);
        lock.reevaluateConditions();
        try {
            waiter.get();
            fail();
        } catch (ExecutionException e) {
            assertTrue(e.getCause() instanceof LockAbortedException);
        }
    }

    @Test(timeout = 5000)
    public void interruptedWaiterGetsUncheckedExceptionWithFlagSet() throws Exception {
        lock.lockInterruptibly();
        // Main keeps holding the lock while each acquire method is tried in turn, and the task
        // reports whether the interrupt flag survived the unchecked exception.
        for (Runnable acquire : new Runnable[] {lock::lockInterruptibly, () -> lock.lockUnless(() -> false)}) {
            FutureTask<Boolean> waiter = startWaiting(() -> {
                try {
                    acquire.run();
                    return false;
                } catch (UncheckedInterruptedException e) {
                    return Thread.currentThread().isInterrupted();
                }
            });
            // This interrupts the waiter that startWaiting just stored in the thread field.
            thread.interrupt();
            assertTrue(waiter.get());
        }
    }
}
