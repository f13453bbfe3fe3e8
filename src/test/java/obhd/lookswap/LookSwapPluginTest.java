/*
 * Tests how LookSwapPlugin reacts to "[lookswap] <look>" markers in game messages. A known look is
 * swapped in place through LookSwapBridge and written to look.txt. Unknown looks, lines without
 * the marker and player chat are ignored.
 */
package obhd.lookswap;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.runelite.api.ChatMessageType;
import net.runelite.client.Launcher;
import net.runelite.client.SmallWorld;
import net.runelite.client.plugins.PluginManager;

import org.junit.jupiter.api.Test;

import yggdrasil.loki.lookswap.LookSwapBridge;

class LookSwapPluginTest
{
	private static final Path LOOK = Paths.get(System.getProperty("user.home"), ".loki", "look.txt");

	@Test
	void markerSwapsInPlaceOrRecordsTheLookWhenTheBridgeDeclines() throws Exception
	{
		Launcher host = new Launcher(SmallWorld.create());
		host.getInjector().getInstance(PluginManager.class).load(LookSwapPlugin.class);

		// The colour tag after the look is stripped before the look is matched.
		host.chat(ChatMessageType.GAMEMESSAGE, null, "[lookswap] 530</col>");
		assertEquals("530", LookSwapBridge.currentLook());
		assertEquals("530", Files.readString(LOOK));

		host.chat(ChatMessageType.GAMEMESSAGE, null, "[lookswap] 999");
		host.chat(ChatMessageType.GAMEMESSAGE, null, "no marker 667");
		assertEquals("530", Files.readString(LOOK), "unknown looks and other lines are ignored");

		// With in-place swapping turned off by this property, a marker in the middle of the line
		// still counts. The look is lower-cased and recorded without changing the current one.
		System.setProperty("loki.lookswap.inplace", "false");
		try
		{
			host.chat(ChatMessageType.GAMEMESSAGE, null, "say [lookswap] OSRS");
			assertEquals("530", LookSwapBridge.currentLook());
			assertEquals("osrs", Files.readString(LOOK), "recorded for the next launch");
		}
		finally
		{
			// The property is cleared in finally so it cannot leak into later tests.
			System.clearProperty("loki.lookswap.inplace");
		}
		host.chat(ChatMessageType.GAMEMESSAGE, null, "[lookswap] 569");
		assertEquals("569", LookSwapBridge.currentLook(), "a declined swap does not block the next");
		host.chat(ChatMessageType.PUBLICCHAT, "Other", "[lookswap] 667");
		assertEquals("569", LookSwapBridge.currentLook(), "a player's chat swaps nothing");
	}
}
