/*
 * The main thread takes the lock, then starts two waiter threads: one whose abort condition is
 * never true and one that follows an AtomicBoolean. After a short pause, main sets the flag and
 * asks the lock to re-check conditions. It then waits for that waiter to finish before unlocking.
 */
import com.google.common.base.Supplier;

import java.util.concurrent.atomic.AtomicBoolean;

import monterey.util.concurrent.AbortableReentrantLock;
import monterey.util.concurrent.LockAbortedException;

/** main holds the lock; one waiter gets it after unlock(), the other is aborted. */
public class Example {
    public static void main(String[] args) throws Exception {
        AbortableReentrantLock lock = new AbortableReentrantLock();
        AtomicBoolean cancelled = new AtomicBoolean();
        lock.lockUnless(() -> false);
        Thread patient = waiter(lock, "patient", () -> false);
        Thread cancellable = waiter(lock, "cancellable", cancelled::get);
        Thread.sleep(200);
        cancelled.set(true);
        // Called after the flag is set, so the blocked cancellable waiter checks its supplier
        // again and aborts.
        lock.reevaluateConditions();
        cancellable.join();
        System.out.println("main unlocks");
        // Unlocking only after cancellable has ended leaves patient as the sole waiter to take the
        // lock.
        lock.unlock();
        patient.join();
    }

    static Thread waiter(AbortableReentrantLock lock, String name, Supplier<Boolean> abortCondition) {
        Thread thread = new Thread(() -> {
            try {
                lock.lockUnless(abortCondition);
                System.out.println(name + " got the lock");
                lock.unlock();
            } catch (LockAbortedException e) {
                System.out.println(name + " was aborted");
            }
        });
        thread.start();
        return thread;
    }
}
