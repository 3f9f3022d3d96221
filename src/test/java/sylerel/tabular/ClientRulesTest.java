/*
 * Checks client tab button rules through Example. Each game writes config/tabular_client.toml in
 * its own temp directory, starts there and sets Dev's tab count by command. The tests cover
 * compact and default layouts, blacklisting, TabularScreenHost screens, screen names in chat, and
 * disabling the selected or pending tab's button.
 */
package sylerel.tabular;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import sylerel.tabular.client.TabButton;
import sylerel.tabular.client.TabularScreenHost;
import sylerel.tabular.example.Example;
import sylerel.tabular.net.Net;

class ClientRulesTest {
    @TempDir
    Path dir;

    /**
     * Fixed rail at left 10, top 20, width 100 and height 50, with an extra Y offset of 5. With
     * two tabs the test expects y 75 = 20 + 50 + 5, buttons 50 = 100 / 2 wide, at x 10 and 60.
     */
    static class HostScreen extends AbstractContainerScreen<AbstractContainerMenu> implements TabularScreenHost {
        private final boolean enabled;

        HostScreen(AbstractContainerMenu menu, boolean enabled) {
            super(menu);
            this.enabled = enabled;
        }

        public boolean tabularHostEnabled() { return enabled; }
        public int tabularRailLeft() { return 10; }
        public int tabularRailTop() { return 20; }
        public int tabularRailWidth() { return 100; }
        public int tabularRailHeight() { return 50; }
        public int tabularRailExtraYOffset() { return 5; }
    }

    private Example game(Path gameDir, String clientToml, int tabs) throws Exception {
        Files.createDirectories(gameDir.resolve("config"));
        // Written before Example is built, so the config file is already in the game directory
        // when the mod loads.
        Files.writeString(gameDir.resolve("config/tabular_client.toml"), clientToml);
        Example game = new Example(Set.of(), gameDir);
        // Dev has full permission, so setting the tab count needs no other setup.
        game.run("/tabular setTabCount Dev " + tabs);
        return game;
    }

    private static List<TabButton> buttons(Screen screen) {
        return screen.children.stream().filter(TabButton.class::isInstance).map(TabButton.class::cast).toList();
    }

    private static void assertButton(TabButton button, int x, int y, int w, int h) {
        assertEquals(List.of(x, y, w, h), List.of(button.m_252754_(), button.m_252907_(), button.f_93618_, button.f_93619_));
    }

    @Test // compact: 16x16, 2 apart, centred under the panel; default: xSize/n wide, 20 high, creative 24 lower
    void compactAndDefaultLayout() throws Exception {
        Example compact = game(dir.resolve("compact"), "compactTabs = true\n", 3);
        compact.run("open");
        AbstractContainerScreen<?> s = compact.screen;
        // Three 16-wide buttons with two 2-pixel gaps span 52. The row starts at guiLeft + (xSize
        // - 52) / 2, and each button sits 18 further right.
        int start = s.getGuiLeft() + (s.getXSize() - (3 * 16 + 2 * 2)) / 2;
        List<TabButton> buttons = compact.tabButtons();
        assertEquals(3, buttons.size());
        for (int i = 0; i < 3; i++) assertButton(buttons.get(i), start + i * 18, s.getGuiTop() + s.getYSize(), 16, 16);

        Example plain = game(dir.resolve("plain"), "", 3);
        plain.run("open");
        s = plain.screen;
        // Integer division, so the three buttons together may fall short of xSize by up to two
        // pixels.
        int width = s.getXSize() / 3;
        for (int i = 0; i < 3; i++) assertButton(plain.tabButtons().get(i), s.getGuiLeft() + i * width, s.getGuiTop() + s.getYSize(), width, 20);
        plain.run("open creative");
        s = plain.screen;
        width = s.getXSize() / 3;
        for (int i = 0; i < 3; i++) assertButton(plain.tabButtons().get(i), s.getGuiLeft() + i * width, s.getGuiTop() + s.getYSize() + 24, width, 20);
    }

    @Test // blacklisted screens get no buttons; host screens follow their rail unless disabled; screen names in chat
    void blacklistHostScreensAndScreenNames() throws Exception {
        Example game = game(dir, "blacklistedScreens = [\"InventoryScreen\"]\nshowScreenNames = true\n", 2);
        // InventoryScreen is blacklisted by simple name, so it gets no buttons and posts no name.
        String out = game.run("open");
        assertTrue(out.contains("InventoryScreen: 0 tab button(s)"), out);
        assertFalse(out.contains("[client] InventoryScreen"), out);
        out = game.run("open creative");
        assertTrue(out.contains("CreativeModeInventoryScreen: 2 tab button(s)"), out);
        assertTrue(out.contains("[client] CreativeModeInventoryScreen"), out);

        // HostScreen is not blacklisted, so its buttons follow the rail rather than the panel.
        HostScreen host = new HostScreen(game.client.f_91074_.f_36095_, true);
        host.init(427, 240);
        List<TabButton> buttons = buttons(host);
        assertEquals(2, buttons.size());
        assertButton(buttons.get(0), 10, 75, 50, 20);
        assertButton(buttons.get(1), 60, 75, 50, 20);
        // run drained the client messages, so the name posted by init is first in the list.
        assertEquals("HostScreen", game.client.f_91074_.messages.get(0).getString());

        // Same rail, but tabularHostEnabled is false, so no buttons are added.
        HostScreen disabled = new HostScreen(game.client.f_91074_.f_36095_, false);
        disabled.init(427, 240);
        assertTrue(buttons(disabled).isEmpty());
    }

    @Test // the selected tab's button is inactive and pressing it sends nothing; a pending switch disables its button
    void selectedAndPendingTabsDisabled() throws Exception {
        Example game = game(dir, "", 3);
        game.run("open");
        List<TabButton> buttons = game.tabButtons();
        // Tab 0 is current, so only its button is inactive.
        assertEquals(List.of(false, true, true), buttons.stream().map(b -> b.f_93623_).toList());
        // Pressing the selected button leaves the current tab at 0 and sends the server nothing.
        buttons.get(0).m_5691_();
        assertEquals(0, TabsCapability.get(game.player).resolve().get().getCurrentTab());
        assertTrue(game.player.messages.isEmpty());

        game.server.players.remove(game.player); // the request goes unanswered: the switch stays pending
        try {
            assertTrue(game.screen.mouseClicked(buttons.get(1).m_252754_() + 1, buttons.get(1).m_252907_() + 1, 0));
            // After the click, tab 1's button is also inactive while its switch is pending.
            assertEquals(List.of(false, false, true), buttons.stream().map(b -> b.f_93623_).toList());
            buttons.get(2).m_5691_();
            // Pressing another button while a switch is pending changes nothing.
            assertEquals(List.of(false, false, true), buttons.stream().map(b -> b.f_93623_).toList());
        } finally {
            game.server.players.add(game.player);
            // A full state sync clears the pending switch. Button 1 turns active again, and the
            // current tab stays 0 because the request was never handled.
            Net.sendFullState(game.player);
        }
        assertEquals(List.of(false, true, true), buttons.stream().map(b -> b.f_93623_).toList());
        assertEquals(0, TabsCapability.get(game.player).resolve().get().getCurrentTab());
    }
}
