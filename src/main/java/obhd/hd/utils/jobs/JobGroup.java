/*
 * Collects jobs in a concurrent queue and drains it either by waiting for each job or by
 * cancelling each one; with autoRelease set, every drained job is also released.
 */
package obhd.hd.utils.jobs;

import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JobGroup<T extends Job> {
    private static final Logger log = LoggerFactory.getLogger(JobGroup.class);

    final ConcurrentLinkedQueue<T> pending = new ConcurrentLinkedQueue<>();

    final boolean highPriority, autoRelease;

    public int getPendingCount() { return pending.size(); }

    /**
     * Polls until the queue is empty, so a job added by another thread during the drain is waited
     * on too; waits happen one job at a time, in queue order.
     */
    public void complete() {
        T work;
        while((work = pending.poll()) != null) {
            work.waitForCompletion();
            if (autoRelease)
                work.release();
        }
    }

    public void cancel() {
        T work;
        while((work = pending.poll()) != null) {
            work.cancel();
            if (autoRelease)
                work.release();
        }
        pending.clear();
    }

    public JobGroup(boolean isHighPriority, boolean autoRelease) {
        this.highPriority = isHighPriority;
        this.autoRelease = autoRelease;
    }

    public ConcurrentLinkedQueue<T> getPending() { return pending; }
    public boolean isHighPriority() { return highPriority; }
    public boolean isAutoRelease() { return autoRelease; }
}
