package obhd.lookswap;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.inject.Inject;

import net.runelite.api.ChatMessageType;
import net.runelite.api.Client;
import net.runelite.api.events.ChatMessage;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;

import evdero.RendererLifecycle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Look swap.
 *
 * <p>Reacts to game messages carrying the {@code [lookswap]} marker followed by a
 * known look name. It first asks the Loki agent to swap the look in place; when
 * that is unavailable it records the look and relaunches Loki into it.
 */
@PluginDescriptor(
        name = "Look Swap",
        description = "Swaps between the OSRS and 530 cache looks with ::osrs / ::530 in game",
        tags = {"530", "era", "oblivion", "cache", "look"},
        loadInSafeMode = false
)
public class LookSwapPlugin extends Plugin {

    private static final Logger log = LoggerFactory.getLogger(LookSwapPlugin.class);

    private static final String MARKER = "[lookswap]";
    private static final Set<String> KNOWN_LOOKS = new HashSet<>(Arrays.asList(
            "osrs", "530", "569", "667"));

    /** Where the next launch reads its look from. */
    private static final Path LOOK_FILE = resolveLookFile();

    private boolean swapping;

    @Inject
    private Client client;

    private static Path resolveLookFile() {
        String basedir = System.getProperty("loki.basedir");
        if (basedir != null && !basedir.isEmpty()) {
            return Paths.get(basedir, "look.txt");
        }
        return Paths.get(System.getProperty("user.home"), ".loki", "look.txt");
    }

    @Subscribe
    public void onChatMessage(ChatMessage event) {
        String message = event.getMessage();
        if (message == null) {
            return;
        }
        int index = message.indexOf(MARKER);
        // Only the server's game messages count, so no player can swap this client from chat. A
        // swap already under way ignores further markers; every path that does not end the
        // process clears swapping again.
        if (index < 0 || swapping || event.getType() != ChatMessageType.GAMEMESSAGE) {
            return;
        }

        // Everything after the marker is the look name, so text before the marker is ignored.
        String key = message.substring(index + MARKER.length()).trim()
                .toLowerCase(Locale.ROOT);
        // Drop any <col=..> style markup that may follow the look name.
        key = key.replaceAll("<[^>]*>", "").trim();
        if (!KNOWN_LOOKS.contains(key)) {
            log.warn("Ignoring look swap for unknown look '{}'", key);
            return;
        }

        // Set before swapping so a chat message raised during the swap cannot start a second one.
        swapping = true;
        swap(key);
    }

    private void swap(String key) {
        if (swapInPlace(key)) {
            recordLook(key);
            log.info("Swapped to the {} look in place", key);
            swapping = false;
            return;
        }
        // unavailability is only asked after swapInPlace returned false, so the log carries the
        // agent's reason.
        log.warn("In-place swap unavailable ({}) - falling back to a restart",
                unavailability());
        restartInto(key);
    }

    /**
     * Attempts the swap inside the running process through the Loki agent's bridge.
     */
    private boolean swapInPlace(String key) {
        try {
            // Looked up by name each time, so this plugin runs even when the agent is absent.
            Class<?> bridge = Class.forName(
                    "yggdrasil.loki.lookswap.LookSwapBridge");
            Method swap = bridge.getMethod("swap", String.class);
            // Only a true Boolean counts as success; null or any other result falls back to a
            // restart.
            return Boolean.TRUE.equals(swap.invoke(null, key));
        } catch (ClassNotFoundException e) {
            log.warn("Loki agent not present - cannot swap in place");
            return false;
        } catch (Exception e) {
            log.error("In-place look swap failed", e);
            return false;
        }
    }

    /** Why the bridge declined, when the agent can say. */
    private String unavailability() {
        try {
            Class<?> bridge = Class.forName(
                    "yggdrasil.loki.lookswap.LookSwapBridge");
            Object reason = bridge.getMethod("unavailability").invoke(null);
            return reason == null ? "no reason given" : String.valueOf(reason);
        } catch (Throwable t) {
            return "reason unavailable from this Loki agent";
        }
    }

    /** Remembers the look even for the in-place path, so a later restart keeps it. */
    private void recordLook(String key) {
        try {
            // Needed on a first run, when the .loki or basedir folder may not exist yet.
            Files.createDirectories(LOOK_FILE.getParent());
            Files.write(LOOK_FILE, key.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.warn("Could not record the look preference", e);
        }
    }

    private void restartInto(String key) {
        // Remember the choice first, so the next launch comes up in it.
        try {
            Files.createDirectories(LOOK_FILE.getParent());
            Files.write(LOOK_FILE, key.getBytes(StandardCharsets.UTF_8));
            log.info("Recorded look '{}' for the next launch", key);
        } catch (IOException e) {
            // Without a recorded look the relaunch would come up in the old one, so no restart is
            // attempted.
            log.error("Could not record the look preference", e);
            swapping = false;
            return;
        }

        String launcherJar = System.getProperty("loki.launcherJar");
        String launcherJava = System.getProperty("loki.launcherJava");
        // Both properties are needed to rebuild the launch command; when either is missing the
        // swap stays pending until a manual restart.
        if (launcherJar == null || launcherJava == null) {
            log.warn("Not launched by Loki (no loki.launcherJar) - the look is"
                    + " recorded, restart the client to apply it");
            swapping = false;
            return;
        }

        try {
            List<String> command = new ArrayList<>();
            command.add(launcherJava);
            // Carry these launch properties across the relaunch.
            String inPlace = System.getProperty("loki.lookswap.inplace");
            // Empty values are skipped rather than passed as empty -D properties.
            if (inPlace != null && !inPlace.isEmpty()) {
                command.add("-Dloki.lookswap.inplace=" + inPlace);
            }
            String basedir = System.getProperty("loki.basedir");
            if (basedir != null && !basedir.isEmpty()) {
                command.add("-Dloki.basedir=" + basedir);
            }
            command.add("-jar");
            command.add(launcherJar);
            // inheritIO keeps the new process's output on the same console.
            new ProcessBuilder(command)
                    .inheritIO()
                    .start();
            log.info("Relaunching into the {} look", key);
            // Let the renderer shutdown know the client is on its way out.
            RendererLifecycle.markExiting();
        } catch (IOException e) {
            log.error("Could not relaunch Loki - the look is recorded, restart manually", e);
            swapping = false;
            return;
        }

        // Give the new process a moment to start, then exit.
        new Thread(() -> {
            try {
                Thread.sleep(1500L);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            System.exit(0);
        }, "look-swap-exit").start();
    }
}
