package obhd.hd.particles;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;

import net.runelite.api.ChatLineBuffer;
import net.runelite.api.Client;
import net.runelite.api.IndexedSprite;
import net.runelite.api.MenuEntry;
import net.runelite.api.MessageNode;
import net.runelite.api.Player;
import net.runelite.api.events.BeforeRender;
import net.runelite.api.events.ChatMessage;
import net.runelite.api.events.MenuEntryAdded;
import net.runelite.api.events.OverheadTextChanged;
import net.runelite.api.widgets.Widget;
import net.runelite.client.eventbus.Subscribe;
import net.runelite.client.plugins.Plugin;
import net.runelite.client.plugins.PluginDescriptor;

/**
 * Renders player titles sent by the server as a "<|title|>" marker at the
 * start of a chat message. The marker is stripped from the message, the
 * title is inserted into the sender's name, and the title is remembered per
 * player so it can also be shown in that player's context menu entries.
 */
@PluginDescriptor(name = "Oblivion Chat Titles",
        description = "Renders server-sent player titles in the chatbox",
        hidden = true)
public class ChatTitlesPlugin extends Plugin
{
    private static final String OPEN = "<|";
    private static final String CLOSE = "|>";
    // Escaped form of the marker, with the angle brackets as <lt>/<gt>.
    private static final String ESC_OPEN = "<lt>|";
    private static final String ESC_CLOSE = "|<gt>";
    // Title marker body starting with '#' = input-prefix sync, not a nametag.
    private static final char SYNC = '#';

    // Vertical offset added to copied crown icons.
    private static final int CROWN_DROP = 1;


    // Matches a raw <img=N> tag whose number fits an int.
    private static final Pattern IMG_TAG =
            Pattern.compile("<img=(\\d{1,9})>");

    @Inject
    private Client client;


    // Shifted icon slot per original icon index. -1 = shift failed.
    private final Map<Integer, Integer> shifted = new HashMap<>();
    // Last known title for each player name (stripped text). Used to
    // prepend into the target of context menu entries.
    private final Map<String, String> playerTag = new HashMap<>();

    @Override
    protected void shutDown()
    {
        inputPrefix = "";
        shifted.clear();
        playerTag.clear();
    }

    /** Prefix received via a sync marker, mirrored into the chat input widget. */
    private String inputPrefix = "";

    /** Normalises a player name for use as a map key. */
    private static String key(String name)
    {
        return name == null ? "" : name.replace('\u00a0', ' ').trim().toLowerCase();
    }

    private int shiftedIcon(int idx)
    {
        // Each source icon is copied at most once; a failed attempt is cached as -1, so it is not
        // retried until shutDown clears the map.
        Integer cached = shifted.get(idx);
        if (cached != null)
        {
            return cached;
        }
        try
        {
            IndexedSprite[] icons = client.getModIcons();
            if (icons == null || idx < 0 || idx >= icons.length || icons[idx] == null)
            {
                return -1;
            }
            IndexedSprite src = icons[idx];
            IndexedSprite copy = client.createIndexedSprite();
            // The copy shares the source's pixel data and palette; only its vertical offset
            // differs, by CROWN_DROP.
            copy.setPixels(src.getPixels());
            copy.setPalette(src.getPalette());
            copy.setWidth(src.getWidth());
            copy.setHeight(src.getHeight());
            copy.setOriginalWidth(src.getOriginalWidth());
            copy.setOriginalHeight(src.getOriginalHeight());
            copy.setOffsetX(src.getOffsetX());
            copy.setOffsetY(src.getOffsetY() + CROWN_DROP);
            // The lowered copy is appended past the current end, so its slot index equals the old
            // array length and the icons already in use keep their indices.
            IndexedSprite[] extended = Arrays.copyOf(icons, icons.length + 1);
            extended[icons.length] = copy;
            client.setModIcons(extended);
            shifted.put(idx, icons.length);
            return icons.length;
        }
        catch (Exception e)
        {
            shifted.put(idx, -1);
            return -1;
        }
    }

    /** Replaces each <img=N> tag with a lowered copy of that icon. */
    private String lowerCrowns(String text)
    {
        if (!text.contains("<img="))
        {
            return text;
        }
        Matcher matcher = IMG_TAG.matcher(text);
        StringBuffer out = new StringBuffer();
        while (matcher.find())
        {
            // The pattern takes at most nine digits, so parseInt cannot overflow.
            int idx = Integer.parseInt(matcher.group(1));
            // Icons that are already lowered copies are left as they are.
            if (shifted.containsValue(idx))
            {
                matcher.appendReplacement(out, matcher.group(0));
                continue;
            }
            int lowered = shiftedIcon(idx);
            matcher.appendReplacement(out, lowered >= 0 ? "<img=" + lowered + ">" : matcher.group(0));
        }
        matcher.appendTail(out);
        return out.toString();
    }

    @Subscribe
    public void onChatMessage(ChatMessage event)
    {
        MessageNode node = event.getMessageNode();

        String name = node.getName();
        // Crowns are lowered before marker parsing, so this also happens for messages without a
        // title marker.
        if (name != null && name.startsWith("<img="))
        {
            String loweredName = lowerCrowns(name);
            if (!loweredName.equals(name))
            {
                node.setName(loweredName);
                client.refreshChat();
            }
        }

        String value = node.getValue();
        if (value == null)
        {
            return;
        }

        String title;
        String rest;
        // The escaped form is what a player's own typing arrives as, so its markup stays escaped
        // and it cannot sync the input prefix.
        boolean escaped = value.startsWith(ESC_OPEN);
        // The escaped form is checked first; a value starting with "<lt>|" cannot also start with
        // "<|", so the order only decides which closing form is searched for.
        if (escaped)
        {
            // The first closing marker ends the title, so a title cannot contain the closing
            // sequence itself.
            int end = value.indexOf(ESC_CLOSE);
            if (end < 0)
            {
                return;
            }
            title = value.substring(ESC_OPEN.length(), end);
            rest = value.substring(end + ESC_CLOSE.length());
        }
        else if (value.startsWith(OPEN))
        {
            int end = value.indexOf(CLOSE);
            if (end < 0)
            {
                return;
            }
            title = value.substring(OPEN.length(), end);
            rest = value.substring(end + CLOSE.length());
        }
        else
        {
            return;
        }

        // A sync marker is consumed entirely: its message is removed from the chat buffer and no
        // title is stored or inserted.
        if (!escaped && !title.isEmpty() && title.charAt(0) == SYNC)
        {
            inputPrefix = title.substring(1);
            ChatLineBuffer buffer = client.getChatLineMap().get(event.getType().getType());
            if (buffer != null)
            {
                buffer.removeMessageNode(node);
            }
            client.refreshChat();
            return;
        }

        // Remember the title per name. A leading <img=N> crown is split off
        // the name and stored in front of the title.
        String rawName = node.getName();
        String crown = "";
        String plain = rawName;
        if (rawName != null && rawName.startsWith("<img="))
        {
            // Only the first tag is taken as the crown; with no '>' the whole name stays as the
            // plain name.
            int gt = rawName.indexOf('>');
            if (gt >= 0)
            {
                crown = rawName.substring(0, gt + 1);
                plain = rawName.substring(gt + 1);
            }
        }
        String decoration = crown + title;
        // An empty title with no crown drops the entry, so a player who loses a title stops
        // getting it in menus.
        if (!decoration.isEmpty())
        {
            // Tags are stripped and the name is normalised, so chat names and menu player names
            // map to the same key.
            playerTag.put(key(stripTags(plain)), decoration);
        }
        else
        {
            playerTag.remove(key(stripTags(plain)));
        }

        // Strip marker, inject title, re-render.
        node.setValue(rest);
        // Inserts only the title; any crown already on the name stays in front of it.
        node.setName(insertTitle(node.getName(), title));
        client.refreshChat();
    }

    /**
     * Player context menu: insert the remembered title into the target, after
     * a leading colour tag if there is one, otherwise at the start.
     */
    @Subscribe
    public void onMenuEntryAdded(MenuEntryAdded event)
    {
        MenuEntry entry = event.getMenuEntry();
        Player player = entry.getPlayer();
        if (player == null)
        {
            return;
        }
        String tag = playerTag.get(key(player.getName()));
        if (tag == null || tag.isEmpty())
        {
            return;
        }
        String target = entry.getTarget();
        if (target == null || target.isEmpty())
        {
            return;
        }
        // With no closing '>' indexOf gives -1 and insert becomes 0, so the tag goes at the start.
        int insert = target.startsWith("<col=")
                ? target.indexOf('>') + 1
                : 0;
        entry.setTarget(target.substring(0, insert) + tag + target.substring(insert));
    }

    private static String stripTags(String s)
    {
        return s == null ? "" : s.replaceAll("<[^>]*>", "");
    }

    /**
     * Title markers can also reach overhead text. Strip the marker and keep
     * the rest of the text.
     */
    @Subscribe
    public void onOverheadTextChanged(OverheadTextChanged event)
    {
        String text = event.getOverheadText();
        if (text == null)
        {
            return;
        }
        // The plain marker is tried first; the escaped form is only tried when the plain one is
        // absent or unclosed.
        String stripped = stripMarker(text, OPEN, CLOSE);
        if (stripped == null)
        {
            stripped = stripMarker(text, ESC_OPEN, ESC_CLOSE);
        }
        if (stripped != null)
        {
            event.getActor().setOverheadText(stripped);
        }
    }

    /** Prefix last written into the chat input widget. */
    private String lastApplied = "";

    /**
     * Keeps the synced input prefix at the start of the non-empty chat input,
     * removing a previously applied prefix when it has changed.
     */
    @Subscribe
    public void onBeforeRender(BeforeRender event)
    {
        // Raw packed widget id of the chat input line.
        Widget input = client.getWidget(10616889);
        if (input == null || input.isHidden())
        {
            return;
        }
        String text = input.getText();
        if (text == null || text.isEmpty())
        {
            return;
        }
        // The prefix is passed through lowerCrowns on every frame; repeats come from the cache, so
        // the icon array grows only once per icon.
        String prefix = inputPrefix.isEmpty() ? "" : lowerCrowns(inputPrefix);
        // A changed prefix is first removed from the input text, so the old and new prefixes never
        // pile up.
        if (!lastApplied.isEmpty() && !lastApplied.equals(prefix) && text.startsWith(lastApplied))
        {
            text = text.substring(lastApplied.length());
            input.setText(text);
        }
        if (!prefix.isEmpty() && !text.startsWith(prefix))
        {
            input.setText(prefix + text);
        }
        // Also recorded when the prefix is empty, so clearing the sync prefix removes the old one
        // from the input on the next frame.
        lastApplied = prefix;
    }

    private static String stripMarker(String text, String open, String close)
    {
        if (!text.startsWith(open))
        {
            return null;
        }
        int end = text.indexOf(close);
        if (end < 0)
        {
            return null;
        }
        // The returned text is everything after the first closing marker; null means no marker was
        // found, so callers can tell that apart from an empty remainder.
        return text.substring(end + close.length());
    }

    private static String insertTitle(String name, String title)
    {
        if (name == null)
        {
            // With no sender name the title alone becomes the name.
            return title;
        }
        // Titles slot in after a leading <img=N> crown, just ahead of the name.
        if (name.startsWith("<img="))
        {
            int close = name.indexOf('>');
            if (close >= 0)
            {
                return name.substring(0, close + 1) + title + name.substring(close + 1);
            }
        }
        return title + name;
    }
}
