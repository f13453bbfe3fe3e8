// Stand-in for the host game client: the start. Builds the small world, loads the plugins into a
// Guice injector, shows the game window and runs the client loop.
package net.runelite.client;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import com.google.inject.Guice;
import com.google.inject.Injector;

import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.GameState;
import net.runelite.api.MessageNode;
import net.runelite.api.Perspective;
import net.runelite.api.Player;
import net.runelite.api.events.BeforeRender;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.ClientTick;
import net.runelite.api.events.GameTick;
import net.runelite.api.events.OverheadTextChanged;
import net.runelite.api.widgets.Widget;
import net.runelite.client.callback.ClientThread;
import net.runelite.client.eventbus.EventBus;
import net.runelite.client.plugins.PluginManager;
import net.runelite.client.ui.ClientToolbar;
import net.runelite.client.ui.PluginPanel;

import obhd.hd.particles.CapeCustomiserPlugin;
import obhd.hd.particles.CapeRecolour;
import obhd.hd.particles.ChatTitlesPlugin;
import obhd.lookswap.LookSwapPlugin;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import renderer.RendererPlugin;
import yggdrasil.loki.runtime.MinimapRingRuntime;

public final class Launcher
{
	private static final Logger log = LoggerFactory.getLogger(Launcher.class);
	private static final long FRAME_MS = 20, GAME_TICK_MS = 600;

	private final Client client;
	private final Injector injector;
	private final EventBus eventBus;
	private final ClientThread clientThread;
	private volatile boolean running = true;

	public Launcher(Client client)
	{
		this.client = client;
		this.injector = Guice.createInjector(binder -> binder.bind(Client.class).toInstance(client));
		this.eventBus = injector.getInstance(EventBus.class);
		this.clientThread = injector.getInstance(ClientThread.class);
	}

	public Injector getInjector()
	{
		return injector;
	}

	public static void main(String[] args) throws Exception
	{
		Launcher launcher = new Launcher(SmallWorld.create());
		PluginManager plugins = launcher.injector.getInstance(PluginManager.class);
		plugins.load(CapeCustomiserPlugin.class);
		plugins.load(ChatTitlesPlugin.class);
		plugins.load(LookSwapPlugin.class);
		plugins.load(RendererPlugin.class);
		// Logging in: the first client cycle loads the scene and enters the game.
		launcher.client.setGameState(GameState.LOADING);
		SwingUtilities.invokeAndWait(() -> launcher.showWindow(plugins));
		launcher.loop();
	}

	private GameCanvas canvas;

	private void showWindow(PluginManager plugins)
	{
		JFrame frame = new JFrame("Client (stand-in): click the game, then type to chat");
		canvas = new GameCanvas(injector, this::server);
		frame.add(canvas, BorderLayout.CENTER);
		javax.swing.JPanel sidebar = injector.getInstance(ClientToolbar.class).getSidebar();
		sidebar.setPreferredSize(new java.awt.Dimension(PluginPanel.PANEL_WIDTH + 60, Perspective.VIEW_HEIGHT));
		frame.add(sidebar, BorderLayout.EAST);
		frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosed(WindowEvent e)
			{
				running = false;
				plugins.shutDownAll();
				System.exit(0);
			}
		});
		frame.pack();
		frame.setVisible(true);
	}

	/** The input prefix this server last synced to the client; lines starting with it are commands too. */
	private String syncedPrefix = "";

	/** The game server's side of a line typed into the chat box. */
	void server(String text)
	{
		String line = !syncedPrefix.isEmpty() && text.startsWith(syncedPrefix) ? text.substring(syncedPrefix.length()) : text;
		if (line.startsWith("<|#") && line.indexOf("|>") > 0)
		{
			// A sync line is sent on without the old prefix, as the server reads it.
			syncedPrefix = line.substring(3, line.indexOf("|>"));
			text = line;
		}
		String command = line.trim().toLowerCase();
		if (command.matches("::(530|569|667|osrs)"))
		{
			chat(ChatMessageType.GAMEMESSAGE, null, "[lookswap] " + command.substring(2));
		}
		else if (command.startsWith("::cape "))
		{
			String[] picks = command.substring(7).trim().split("\\s+");
			client.setVarpValue(CapeRecolour.VARP_HSL_A, (int) Long.parseLong(picks[0], 16));
			client.setVarpValue(CapeRecolour.VARP_HSL_B, picks.length > 1 ? (int) Long.parseLong(picks[1], 16) : 0);
		}
		else if (command.equals("::capeui"))
		{
			Widget w = client.getWidget(970, 57);
			w.setHidden(!w.isHidden());
		}
		else if (command.equals("::rebuild"))
		{
			MinimapRingRuntime.requestRebuild();
		}
		else if (!command.isEmpty())
		{
			Player me = client.getLocalPlayer();
			chat(ChatMessageType.PUBLICCHAT, "<img=0>" + me.getName(), text);
			me.setOverheadText(text);
			eventBus.post(new OverheadTextChanged(me, text));
			canvas.noteOverhead(me);
		}
	}

	/** Adds a chat line to its buffer and tells the plugins. */
	public void chat(ChatMessageType type, String name, String text)
	{
		// In RuneLite's API MessageNode is an interface and chat lines are added through
		// Client.addChatMessage; this stub constructs the node itself and posts ChatMessage by
		// hand.
		MessageNode node = new MessageNode(type, name, text);
		client.getChatLineMap().get(type.getType()).addMessageNode(node);
		eventBus.post(new ChatMessage(node));
		client.refreshChat();
	}

	/** One client frame: queued client-thread tasks, a scene rebuild when loading, the frame events, the paint. */
	public void frame(boolean gameTick)
	{
		clientThread.runPending();
		client.cycle();
		eventBus.post(new ClientTick());
		if (gameTick)
		{
			eventBus.post(new GameTick());
		}
		eventBus.post(new BeforeRender());
		if (canvas != null)
		{
			canvas.paintFrame();
		}
	}

	private void loop()
	{
		long nextTick = 0;
		while (running)
		{
			long now = System.currentTimeMillis();
			boolean tick = now >= nextTick;
			if (tick)
			{
				nextTick = now + GAME_TICK_MS;
			}
			try
			{
				frame(tick);
			}
			catch (Exception e)
			{
				log.warn("Client frame failed", e);
			}
			try
			{
				Thread.sleep(Math.max(1, FRAME_MS - (System.currentTimeMillis() - now)));
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}
}
