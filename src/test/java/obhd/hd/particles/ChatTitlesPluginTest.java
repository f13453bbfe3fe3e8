/*
 * Drives the chat titles plugin through a simulated client and its event bus. A public message
 * opening with a <|title|> marker loses the marker, and the sender's name gets the title after a
 * copy of their crown icon offset one row down; the title is then added to menu entries naming
 * that player and stripped from overhead text. A <|#prefix|> message is taken out of chat and sets
 * a prefix kept at the start of the chat input.
 */
package obhd.hd.particles;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;

import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.IndexedSprite;
import net.runelite.api.MenuEntry;
import net.runelite.api.MessageNode;
import net.runelite.api.Player;
import net.runelite.api.events.MenuEntryAdded;
import net.runelite.api.events.OverheadTextChanged;
import net.runelite.api.widgets.Widget;
import net.runelite.client.Launcher;
import net.runelite.client.SmallWorld;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.plugins.PluginManager;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ChatTitlesPluginTest
{
	private Client client;
	private Launcher host;
	private EventBus bus;

	/**
	 * Each test gets a fresh client and plugin, so titles and prefixes remembered in one test
	 * cannot leak into another.
	 */
	@BeforeEach
	void load() throws Exception
	{
		client = SmallWorld.create();
		host = new Launcher(client);
		host.getInjector().getInstance(PluginManager.class).load(ChatTitlesPlugin.class);
		bus = host.getInjector().getInstance(EventBus.class);
		client.setGameState(GameState.LOADING);
		host.frame(false);
	}

	private MessageNode last()
	{
		List<MessageNode> lines = client.getChatLineMap().get(ChatMessageType.PUBLICCHAT.getType()).getLines();
		return lines.get(lines.size() - 1);
	}

	@Test
	void titleMarkerBecomesPartOfTheNameAfterALoweredCrown()
	{
		host.chat(ChatMessageType.PUBLICCHAT, "<img=0>Traveller", "<|Champion|>hi");
		assertEquals("<img=1>ChampionTraveller", last().getName());
		assertEquals("hi", last().getValue());
		IndexedSprite[] icons = client.getModIcons();
		assertEquals(2, icons.length);
		assertArrayEquals(icons[0].getPixels(), icons[1].getPixels());
		// The copy shares the crown's pixels with a Y offset one greater, and the rewritten name
		// points at it as icon 1.
		assertEquals(icons[0].getOffsetY() + 1, icons[1].getOffsetY());

		host.chat(ChatMessageType.PUBLICCHAT, "<img=0>Traveller", "no title");
		assertEquals("<img=1>Traveller", last().getName());
		assertEquals(2, client.getModIcons().length, "each crown is lowered once");

		// Escaped markers still work, but markup inside the title stays escaped, so it shows as
		// text rather than colouring the name.
		host.chat(ChatMessageType.PUBLICCHAT, "Other", "<lt>|<lt>col=ff0000<gt>Hero|<gt>yo");
		assertEquals("<lt>col=ff0000<gt>HeroOther", last().getName(), "a player's escaped markup stays text");
		assertEquals("yo", last().getValue());
		// Without its closing |> the marker is left as plain text.
		host.chat(ChatMessageType.PUBLICCHAT, "Other", "<|unclosed");
		assertEquals("<|unclosed", last().getValue());
	}

	@Test
	void menuEntriesOfATitledPlayerCarryTheTitleAndOverheadTextLosesTheMarker()
	{
		Player me = client.getLocalPlayer();
		host.chat(ChatMessageType.PUBLICCHAT, "<img=0>Traveller", "<|Champion|>hi");
		// The colour tag opening the target stays in front, with the crown and title put after it.
		MenuEntry trade = new MenuEntry("Trade with", "<col=ffffff>Traveller", me);
		bus.post(new MenuEntryAdded(trade));
		assertEquals("<col=ffffff><img=1>ChampionTraveller", trade.getTarget());
		MenuEntry plain = new MenuEntry("Follow", "Traveller", me);
		bus.post(new MenuEntryAdded(plain));
		assertEquals("<img=1>ChampionTraveller", plain.getTarget());

		host.chat(ChatMessageType.PUBLICCHAT, "Traveller", "<||>dropped");
		MenuEntry again = new MenuEntry("Follow", "Traveller", me);
		bus.post(new MenuEntryAdded(again));
		assertEquals("Traveller", again.getTarget(), "an empty title clears the remembered one");

		bus.post(new OverheadTextChanged(me, "<lt>|Champion|<gt>hello"));
		assertEquals("hello", me.getOverheadText());
	}

	@Test
	void syncMarkerIsRemovedAndKeepsItsPrefixAtTheStartOfTheInput()
	{
		host.chat(ChatMessageType.PUBLICCHAT, "Traveller", "before");
		host.chat(ChatMessageType.PUBLICCHAT, "Traveller", "<|#[Team] |>");
		assertEquals("before", last().getValue(), "the sync line is taken out of the chat");
		Widget input = client.getWidget(SmallWorld.CHAT_INPUT);
		// A prefix is added only to a non-empty input and only once across frames; a new prefix
		// replaces the old one, and <|#|> clears it even while the input is hidden.
		host.frame(false);
		assertEquals("", input.getText(), "an empty input gets no prefix");
		input.setText("hello");
		host.frame(false);
		assertEquals("[Team] hello", input.getText());
		host.frame(false);
		assertEquals("[Team] hello", input.getText());
		host.chat(ChatMessageType.PUBLICCHAT, "Traveller", "<|#[Crew] |>");
		host.frame(false);
		assertEquals("[Crew] hello", input.getText());
		input.setHidden(true);
		host.chat(ChatMessageType.PUBLICCHAT, "Traveller", "<|#|>");
		input.setHidden(false);
		host.frame(false);
		assertEquals("hello", input.getText());
		assertFalse(last().getValue().startsWith("<|"));
		host.chat(ChatMessageType.PUBLICCHAT, "Other", "<lt>|#[Esc] |<gt>");
		host.frame(false);
		assertEquals("hello", input.getText(), "a player's escaped marker syncs nothing");
	}
}
