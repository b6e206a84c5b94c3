package monterey.util.concurrent;

import com.google.common.base.Supplier;

import java.util.concurrent.locks.ReentrantLock;

import monterey.exception.UncheckedInterruptedException;

/**
 * Delivers a reentrant lock that provides the ability to abort lock
 * acquisition when a caller-supplied condition becomes true.
 * 
 * <p><b>WARNING:</b> this class uses a simple implementation by calling
 * ReentrantLock.tryLock() in a loop, waiting on an internal monitor between
 * attempts. There could be scenarios under which threads end up starving each
 * other out.
 */
public class AbortableReentrantLock {
    private final Object predicateMutex = new Object();
    private final ReentrantLock lock = new ReentrantLock();

    public void lockInterruptibly() {
        try {
            lock.lockInterruptibly();
        } catch (InterruptedException e) {
            // Restore the interrupt flag before wrapping in the unchecked exception.
            Thread.currentThread().interrupt();
            throw new UncheckedInterruptedException(e);
        }
    }

    public void lockUnless(Supplier<Boolean> abortCondition) throws LockAbortedException, UncheckedInterruptedException {
        boolean locked = false;
        while (!locked) {
            // Checking the condition, trying the lock and waiting all happen under predicateMutex,
            // and unlock() needs this monitor to notify. A release right after a failed tryLock
            // therefore cannot signal before this thread is waiting, so no wakeup is lost.
            synchronized (predicateMutex) {
                // The condition is checked before every attempt, so a true condition aborts even
                // when the lock is free.
                if (abortCondition.get()) {
                    throw new LockAbortedException("Condition " + abortCondition + " true; aborting lock acquisition");
                }
                locked = lock.tryLock();
                if (!locked) {
                    try {
                        // There is no timeout: only unlock() or reevaluateConditions() wakes this
                        // thread.
                        predicateMutex.wait();
                    }
                    catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        throw new UncheckedInterruptedException(e);
                    }
                }
            }
        }
    }

    public void unlock() {
        // Release first, so that threads woken below can succeed with tryLock().
        lock.unlock();

        synchronized (predicateMutex) {
            predicateMutex.notifyAll();
        }
    }

    /**
     * Wake up all threads awaiting the lock. The predicate behind
     * {@link AbortableReentrantLock#lockUnless(Supplier)} may have changed,
     * and threads blocked on acquisition may conclude that they should throw
     * an abort rather than continue to attempt to acquire the lock.
     */
    public void reevaluateConditions() {
        synchronized (predicateMutex) {
            predicateMutex.notifyAll();
        }
    }

    public boolean isHeldByCurrentThread() {
        return lock.isHeldByCurrentThread();
    }
}
