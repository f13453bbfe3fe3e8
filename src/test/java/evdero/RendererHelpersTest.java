/*
 * Runs renderer helpers against a simulated client and checks what they print to standard error.
 * The lifecycle logger must name the caller of a shutdown and report a repeated deferral and a
 * repeated start-up once each; ExpandedMapLoading must restore a drifted value and then stay
 * silent; RingRebuild must reload only on request and not again within its cooldown, while
 * SceneExtentProbe writes one measurement per period to a file under the home directory.
 */
package evdero;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.client.SmallWorld;

import org.junit.jupiter.api.Test;

import yggdrasil.loki.runtime.MinimapRingRuntime;

class RendererHelpersTest
{
	/**
	 * Swaps System.err for a buffer while the action runs and returns the captured text; finally
	 * puts the real stream back even if the action throws.
	 */
	private static String logOf(Runnable r)
	{
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try
		{
			r.run();
		}
		finally
		{
			System.setErr(err);
		}
		return out.toString();
	}

	/**
	 * Sends a new client through loading; one cycle leaves it logged in, which the rebuild test
	 * expects before any request is made.
	 */
	private static Client loggedIn()
	{
		Client client = SmallWorld.create();
		client.setGameState(GameState.LOADING);
		client.cycle();
		return client;
	}

	@Test
	void lifecycleLogsShutdownDeferralsOnceAndTheTimeDown()
	{
		String log = logOf(() ->
		{
			RendererLifecycle.noteShutDown("gpu");
			RendererLifecycle.noteStartUpDeferred("gpu", "not logged in");
			RendererLifecycle.noteStartUpDeferred("gpu", "not logged in");
			RendererLifecycle.noteStartUp("gpu");
			RendererLifecycle.noteStartUp("gpu");
		});
		assertTrue(log.contains("[gpu] renderer shutting down, requested by: evdero.RendererHelpersTest.lambda$"), log);
		// With limit -1 split keeps trailing empty pieces, so pieces minus one is the exact count
		// of the phrase: two deferral calls, one line.
		assertEquals(1, log.split("start-up deferred: not logged in", -1).length - 1);
		assertEquals(1, log.split("renderer back up after", -1).length - 1);
	}

	@Test
	void expandedMapLoadingIsRestoredWhenItDrifts()
	{
		Client client = loggedIn();
		ExpandedMapLoading.reset();
		String log = logOf(() -> ExpandedMapLoading.enforce("gpu", client, 2));
		assertEquals(2, client.getExpandedMapLoading());
		assertTrue(log.contains("expandedMapLoading was 0, restoring 2 - scenes built meanwhile are short by 32 tiles"), log);
		assertTrue(log.contains("expandedMapLoading=2 restored"), log);
		assertEquals("", logOf(() -> ExpandedMapLoading.enforce("gpu", client, 2)));
	}

	@Test
	void ringRebuildRequestReloadsTheSceneOnceAndTheProbeMeasuresIt() throws Exception
	{
		Client client = loggedIn();
		client.setExpandedMapLoading(2);
		RingRebuild.reset();
		SceneExtentProbe.reset();
		RingRebuild.poll(client);
		assertEquals(GameState.LOGGED_IN, client.getGameState(), "no request, no rebuild");
		MinimapRingRuntime.requestRebuild();
		RingRebuild.poll(client);
		assertEquals(GameState.LOADING, client.getGameState());
		client.cycle();
		MinimapRingRuntime.requestRebuild();
		RingRebuild.poll(client);
		assertEquals(GameState.LOGGED_IN, client.getGameState(), "inside the cooldown");

		Path file = Paths.get(System.getProperty("user.home"), ".loki", "scene-extent.log");
		Files.deleteIfExists(file);
		SceneExtentProbe.poll("gpu", client, 25, 2);
		SceneExtentProbe.poll("gpu", client, 25, 2);
		String written = Files.readString(file);
		assertEquals(4, written.lines().count(), "a scene is measured once per period");
		assertTrue(written.contains("spanX=136 impliedChunks=2 ground edge in tiles: W=68 E=67 S=68 N=67"), written);
		assertTrue(written.contains("voidTiles=15360 ofWhichGapFilledBlack=0"), written);
	}
}
