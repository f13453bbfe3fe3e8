package obhd.hd.utils.jobs;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A unit of background work: {@link #submit()} runs {@link #doWork()} on a worker thread, and the
 * owner waits for it, cancels it, and releases it once done with it.
 */
public abstract class Job {
    private static final Logger log = LoggerFactory.getLogger(Job.class);

    /**
     * A cached pool reuses idle threads and adds one when all are busy. Daemon threads do not hold
     * the JVM open at exit.
     */
    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "job-worker");
        t.setDaemon(true);
        return t;
    });

    /**
     * Guarded by this. waitForCompletion copies it under the lock and waits outside it, so submit
     * and cancel are not blocked meanwhile.
     */
    private Future<?> future;

    protected abstract void doWork() throws Exception;

    /** Called once by {@link #release()}; frees what the job holds. */
    protected void onRelease() {
    }

    /**
     * A second submit replaces the future. The earlier run goes on but is no longer waited for or
     * cancelled through this job.
     */
    public synchronized Job submit() {
        // The Callable form lets doWork throw checked exceptions; they come back as
        // ExecutionException from get.
        future = WORKERS.submit(() -> {
            doWork();
            return null;
        });
        return this;
    }

    /** Blocks until the job has run; returns at once for a job never submitted or cancelled. */
    public void waitForCompletion() {
        Future<?> f;
        synchronized (this) {
            f = future;
        }
        if (f == null) {
            return;
        }
        try {
            // Failure is logged, not rethrown. Interruption restores the flag and returns before
            // the job has finished.
            f.get();
        } catch (CancellationException ignored) {
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            log.warn("Job {} failed", getClass().getSimpleName(), e.getCause());
        }
    }

    /** Stops the job: it does not start if still queued, and a running one is interrupted. */
    public synchronized void cancel() {
        if (future != null) {
            // Interrupting only stops doWork if it checks for interrupts. A later wait returns at
            // once through CancellationException.
            future.cancel(true);
        }
    }

    /**
     * Neither cancels nor waits; stop the job first if onRelease frees what doWork uses.
     */
    public void release() {
        onRelease();
    }
}
