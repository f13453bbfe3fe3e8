/*
 * Checks that JobGroup finishes or cancels submitted jobs. It uses a Step job that waits on a
 * latch before recording its id and that counts its onRelease calls. Jobs are submitted first and
 * then added to the group's pending list, which both complete and cancel must leave empty.
 */
package obhd.hd.utils.jobs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class JobGroupTest
{
	static final class Step extends Job
	{
		final int id;
		final List<Integer> done;
		final CountDownLatch gate;
		final AtomicInteger releases = new AtomicInteger();

		Step(int id, List<Integer> done, CountDownLatch gate)
		{
			this.id = id;
			this.done = done;
			this.gate = gate;
		}

		@Override
		protected void doWork() throws Exception
		{
			// The wait is capped at 5 s, so a latch that never opens cannot hold a worker forever.
			gate.await(5, TimeUnit.SECONDS);
			done.add(id);
		}

		@Override
		protected void onRelease()
		{
			releases.incrementAndGet();
		}
	}

	@Test
	void completeWaitsForEveryQueuedJobAndReleasesEachOnce()
	{
		JobGroup<Step> group = new JobGroup<>(false, true);
		// Workers add ids concurrently, hence a copy-on-write list.
		List<Integer> done = new CopyOnWriteArrayList<>();
		CountDownLatch gate = new CountDownLatch(1);
		Step[] steps = new Step[4];
		for (int i = 0; i < steps.length; i++)
		{
			steps[i] = new Step(i, done, gate);
			steps[i].submit();
			group.getPending().add(steps[i]);
		}
		assertEquals(4, group.getPendingCount());
		// The gate opens before complete, so every step can run. complete must then wait for all
		// four and release each exactly once.
		gate.countDown();
		group.complete();
		assertEquals(4, done.size());
		assertEquals(0, group.getPendingCount());
		for (Step s : steps)
		{
			assertEquals(1, s.releases.get());
		}
	}

	@Test
	void cancelStopsQueuedJobsAndReleasesOnlyWithAutoRelease()
	{
		JobGroup<Step> group = new JobGroup<>(true, false);
		List<Integer> done = new CopyOnWriteArrayList<>();
		// This latch is never counted down, so only cancel can end the job before its 5 s wait.
		// Its id must not be recorded, and with this group's flags nothing is released.
		CountDownLatch never = new CountDownLatch(1);
		Step blocked = new Step(1, done, never);
		blocked.submit();
		group.getPending().add(blocked);
		group.cancel();
		blocked.waitForCompletion();
		assertFalse(done.contains(1));
		assertEquals(0, blocked.releases.get());
		assertEquals(0, group.getPendingCount());
	}
}
