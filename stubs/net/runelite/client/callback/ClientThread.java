// Stand-in for the host game client's services (no registry serves them): plain working behaviour.
package net.runelite.client.callback;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Runs tasks on the client thread: queued here, run by the client loop on its next cycle. */
@Singleton
public class ClientThread
{
	private static final Logger log = LoggerFactory.getLogger(ClientThread.class);

	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

	/**
	 * Always queues here, unlike RuneLite, which runs it at once on the client thread.
	 */
	public void invoke(Runnable task)
	{
		tasks.add(task);
	}

	/** Called by the client loop: runs every task queued so far, in order. */
	public void runPending()
	{
		Runnable task;
		while ((task = tasks.poll()) != null)
		{
			try
			{
				task.run();
			}
			catch (Throwable t)
			{
				log.warn("Client thread task failed", t);
			}
		}
	}
}
