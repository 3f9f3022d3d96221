/*
 * Adds a row of tab buttons below eligible container screens on the client and keeps them in step
 * with the player's tab capability and the master-category bridge. onInitScreenPost builds the
 * buttons from the screen's rail geometry and stores them in the shared openButtons. Every
 * rendered frame, onRenderPost advances hold-to-purchase progress, recomputes each button's state,
 * and draws the locked-tab tooltip. A click sends a switch request and sets pendingSwitchTab, and
 * a completed hold sends a purchase request and sets pendingPurchaseTab. While either is set, new
 * clicks are ignored; applyFullState, which takes an owned tab count and current tab, resets both.
 * clearOpenButtons empties all of this shared state when there is no player or the screen is not
 * eligible.
 */
package sylerel.tabular.client;

import sylerel.tabular.TabCounts;
import sylerel.tabular.TabsCapability;
import sylerel.tabular.compat.mastertabs.MasterTabsCompatBridge;
import sylerel.tabular.net.Net;
import sylerel.tabular.server.TabularConfigServer;

import com.mojang.blaze3d.platform.Window;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

@Mod.EventBusSubscriber(
        bus = Mod.EventBusSubscriber.Bus.FORGE,
        value = Dist.CLIENT
)
public class ClientEvents {
    private static final Minecraft MC = Minecraft.m_91087_();

    /**
     * Simple class names that get tabs without host hooks; matching is by getSimpleName, so a
     * class with the same simple name in any package also qualifies.
     */
    private static final Set<String> SAFE_SCREENS = Set.of(
            "InventoryScreen",
            "CreativeModeInventoryScreen"
    );

    /**
     * Buttons of the screen that was initialised last; read by the render, refresh, hold and
     * tooltip code, and an empty list makes onRenderPost do nothing.
     */
    private static List<TabButton> openButtons = List.of();
    /**
     * Tab index whose switch request has been sent, or -1; that button is shown as pending and
     * stays inactive until the state is reset.
     */
    private static int pendingSwitchTab = -1;
    /**
     * Tab index whose purchase request has been sent, or -1; only one purchase can be in flight,
     * because a new one fires only while this is -1.
     */
    private static int pendingPurchaseTab = -1;
    /**
     * Hold fraction per tab index, kept within 0 to 1 and passed to the buttons as holdProgress.
     */
    private static final Map<Integer, Float> purchaseHoldProgress = new HashMap<>();
    /**
     * Millisecond time of the previous hold update; it starts at 0, so the first frame's delta is
     * huge and is clamped to 50 ms.
     */
    private static long lastHoldFrameMs;

    /**
     * Each screen init either rebuilds the buttons or clears them, so buttons from an earlier
     * screen never survive onto an ineligible one.
     */
    @SubscribeEvent
    public static void onInitScreenPost(ScreenEvent.Init.Post event) {
        Player player = MC.f_91074_;
        if (player == null) {
            clearOpenButtons();
            return;
        }

        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)) {
            clearOpenButtons();
            return;
        }

        if (!isSafeScreen(screen)) {
            clearOpenButtons();
            return;
        }

        String screenName = screenKey(screen);
        // The name shown is the same key that isSafeScreen checks against the blacklist.
        if (TabularConfigClient.isShowScreenNames()) {
            player.m_213846_(Component.m_237115_(screenName));
        }

        TabsCapability.get(player).ifPresent(cap -> {
            // At least MIN_TABS buttons are built even when the client count is lower;
            // refreshOpenButtons hides the ones whose index is not below the owned count.
            int nrOfTabs = Math.max(TabCounts.MIN_TABS, TabCounts.getClientTabCount());
            List<String> tabNames = TabularConfigClient.getTabNames();
            List<TabButton> buttons = new ArrayList<>(nrOfTabs);
            boolean compactTabs = TabularConfigClient.isCompactTabs();
            int compactSize = 16;
            int compactGap = 2;
            int railLeft = railLeft(screen);
            int railTop = railTop(screen);
            int railWidth = railWidth(screen);
            int railHeight = railHeight(screen);
            int yOffset = railExtraYOffset(screen);
            // For example, a rail 176 wide with 4 tabs gives buttons 44 wide; the floor of 1 keeps
            // widths positive when tabs outnumber rail pixels.
            int defaultWidth = Math.max(1, railWidth / nrOfTabs);
            // Compact row example: 4 tabs give 4*16 + 3*2 = 70; on a 176-wide rail the row starts
            // at railLeft + (176-70)/2 = railLeft + 53, and a row wider than the rail starts at
            // railLeft.
            int compactTotalWidth = nrOfTabs * compactSize + Math.max(0, nrOfTabs - 1) * compactGap;
            int compactStartX = railLeft + Math.max(0, (railWidth - compactTotalWidth) / 2);

            // Ensure we have a name for each tab, fallback to index.
            for (int i = 0; i < nrOfTabs; i += 1) {
                int tabNr = i;
                String tabName = i < tabNames.size() ? tabNames.get(i) : ("Tab " + tabNr);

                int width = compactTabs ? compactSize : defaultWidth;
                int height = compactTabs ? compactSize : 20;
                int buttonX = compactTabs
                        ? compactStartX + tabNr * (compactSize + compactGap)
                        : railLeft + tabNr * defaultWidth;

                // Buttons sit directly under the rail, at railTop + railHeight plus the host's or
                // creative screen's extra offset.
                TabButton button = new TabButton(
                        tabNr,
                        buttonX,
                        railTop + railHeight + yOffset,
                        width,
                        height,
                        tabName,
                        compactTabs,
                        clicked -> {
                            // Any switch or purchase still awaiting the server blocks further
                            // clicks.
                            if (pendingSwitchTab != -1 || pendingPurchaseTab != -1) {
                                return;
                            }
                            // In the master category view, both usability and the selected tab
                            // come from the bridge instead of the capability.
                            if (MasterTabsCompatBridge.isMasterCategoryView(player)) {
                                if (!MasterTabsCompatBridge.canUseCurrentCategoryTab(player, tabNr)) {
                                    return;
                                }
                                if (tabNr == MasterTabsCompatBridge.getCurrentCategoryTab(player)) {
                                    return;
                                }
                            } else if (tabNr == cap.getCurrentTab()) {
                                return;
                            }

                            // Marking the tab pending before the refresh shows it faded and
                            // inactive at once, before the request goes out.
                            pendingSwitchTab = tabNr;
                            refreshOpenButtons(TabCounts.getClientTabCount(), cap.getCurrentTab());
                            Net.sendSwitchRequestToServer(tabNr);
                        }
                );
                buttons.add(button);
                event.addListener(button);
            }
            // The list is published before refreshing, because refreshOpenButtons iterates
            // openButtons.
            openButtons = buttons;
            refreshOpenButtons(nrOfTabs, cap.getCurrentTab());
        });
    }

    /**
     * The hold update runs first so that the refresh in the same frame sees its new progress and
     * any pending purchase, and the tooltip is drawn after everything else.
     */
    @SubscribeEvent
    public static void onRenderPost(ScreenEvent.Render.Post event) {
        if (!(event.getScreen() instanceof AbstractContainerScreen<?> screen)) {
            return;
        }

        if (MC.f_91074_ == null || openButtons.isEmpty()) {
            return;
        }

        if (!isSafeScreen(screen)) {
            return;
        }

        updateMasterPurchaseHold(screen, event.getMouseX(), event.getMouseY());

        TabsCapability.get(MC.f_91074_).ifPresent(cap ->
                refreshOpenButtons(TabCounts.getClientTabCount(), cap.getCurrentTab())
        );
        renderLockedTabTooltip(event.getGuiGraphics(), event.getMouseX(), event.getMouseY());
    }

    /**
     * With no player everything is cleared; otherwise the pending marks and hold progress are
     * dropped before the count and capability are updated and the buttons recomputed.
     */
    public static void applyFullState(int ownedTabCount, int currentTab) {
        if (MC.f_91074_ == null) {
            clearOpenButtons();
            return;
        }

        pendingSwitchTab = -1;
        pendingPurchaseTab = -1;
        purchaseHoldProgress.clear();
        TabCounts.updateClientTabCount(ownedTabCount);
        TabsCapability.get(MC.f_91074_).ifPresent(cap -> cap.applyClientSync(ownedTabCount, currentTab));
        refreshOpenButtons(ownedTabCount, currentTab);
    }

    /**
     * Outside the master category view, all hold progress and any pending purchase are discarded
     * every frame.
     */
    private static void updateMasterPurchaseHold(AbstractContainerScreen<?> screen, double mouseX, double mouseY) {
        if (MC.f_91074_ == null) {
            return;
        }
        if (!MasterTabsCompatBridge.isMasterCategoryView(MC.f_91074_)) {
            purchaseHoldProgress.clear();
            pendingPurchaseTab = -1;
            return;
        }

        Window window = MC.m_91268_();
        boolean leftDown = GLFW.glfwGetMouseButton(window.m_85439_(), GLFW.GLFW_MOUSE_BUTTON_LEFT) == GLFW.GLFW_PRESS;
        int holdMs = TabularConfigServer.getMasterPurchaseHoldDurationMs();
        // A hold advances by the time since the last frame, at most one tick (50 ms) at once.
        long now = System.nanoTime() / 1_000_000L;
        float frameMs = Math.min(50L, Math.max(0L, now - lastHoldFrameMs));
        lastHoldFrameMs = now;
        for (TabButton button : openButtons) {
            int tabIndex = button.getTabIndex();
            boolean canUse = MasterTabsCompatBridge.canUseCurrentCategoryTab(MC.f_91074_, tabIndex);
            // Only tabs that cannot be used yet but can be bought take part; the rest are reset to
            // 0 unless their purchase is the pending one.
            boolean canPurchase = !canUse && MasterTabsCompatBridge.canPurchaseCurrentCategoryTab(MC.f_91074_, tabIndex);
            if (!canPurchase) {
                if (pendingPurchaseTab != tabIndex) {
                    purchaseHoldProgress.put(tabIndex, 0.0F);
                }
                continue;
            }

            boolean hovered = button.isWithinBounds(mouseX, mouseY);
            // A hold counts only while the left button is down over a visible button and the
            // screen's carried stack reports m_41619_.
            boolean carryingEmpty = screen.m_6262_().m_142621_().m_41619_();
            boolean holding = leftDown && hovered && carryingEmpty;
            float progress;
            if (holding || pendingPurchaseTab == tabIndex) {
                if (pendingPurchaseTab == tabIndex) {
                    progress = 1.0F;
                } else {
                    float previous = purchaseHoldProgress.getOrDefault(tabIndex, 0.0F);
                    // With holdMs 1000 and a 50 ms frame, progress grows by (1000/1000) * 0.05 =
                    // 0.05, so a hold needs 20 such frames; a holdMs of 0 is treated as 1 ms, so
                    // any frame of at least 1 ms completes it.
                    progress = previous + (1000.0F / Math.max(1.0F, holdMs)) * (frameMs / 1000.0F);
                }
            } else {
                progress = 0.0F;
            }

            // Reaching 1 sends the request only when no other purchase is pending; otherwise the
            // value is clamped to 1 and held, and releasing the button drops it back to 0.
            if (progress >= 1.0F && pendingPurchaseTab == -1) {
                pendingPurchaseTab = tabIndex;
                purchaseHoldProgress.put(tabIndex, 1.0F);
                Net.sendMasterPurchaseRequestToServer(tabIndex);
            } else {
                purchaseHoldProgress.put(tabIndex, Math.max(0.0F, Math.min(1.0F, progress)));
            }
        }
    }

    /**
     * Recomputes each button entirely from the arguments, the bridge and the pending fields, with
     * no state of its own. A button is active only if it is visible, usable, not the selected tab
     * and not pending; it is drawn as locked when the master view is on and it cannot be used.
     */
    private static void refreshOpenButtons(int ownedTabCount, int currentTab) {
        Player player = MC.f_91074_;
        boolean masterCategoryView = player != null && MasterTabsCompatBridge.isMasterCategoryView(player);
        int selectedTab = masterCategoryView && player != null
                ? MasterTabsCompatBridge.getCurrentCategoryTab(player)
                : currentTab;

        for (TabButton button : openButtons) {
            boolean visible = button.getTabIndex() < ownedTabCount;
            boolean canUse = !masterCategoryView
                    || player == null
                    || MasterTabsCompatBridge.canUseCurrentCategoryTab(player, button.getTabIndex());
            boolean canPurchase = masterCategoryView
                    && player != null
                    && !canUse
                    && MasterTabsCompatBridge.canPurchaseCurrentCategoryTab(player, button.getTabIndex());
            float hold = purchaseHoldProgress.getOrDefault(button.getTabIndex(), 0.0F);
            button.f_93624_ = visible;
            button.setPending(button.getTabIndex() == pendingSwitchTab || button.getTabIndex() == pendingPurchaseTab);
            button.setMasterState(masterCategoryView && !canUse, canPurchase, hold);
            button.f_93623_ = visible
                    && canUse
                    && button.getTabIndex() != selectedTab
                    && button.getTabIndex() != pendingSwitchTab
                    && button.getTabIndex() != pendingPurchaseTab;
        }
    }

    private static void clearOpenButtons() {
        openButtons = List.of();
        pendingSwitchTab = -1;
        pendingPurchaseTab = -1;
        purchaseHoldProgress.clear();
    }

    /**
     * Tries three sources in order: the TabularScreenHost interface, then a screen exposing the
     * host methods by name, then the SAFE_SCREENS names. Each source checks the blacklist with the
     * same key that screenKey returns. For a reflective host, a failing tabularHostEnabled call
     * counts as disabled.
     */
    private static boolean isSafeScreen(AbstractContainerScreen<?> screen) {
        if (screen == null) {
            return false;
        }
        if (screen instanceof TabularScreenHost host) {
            return host.tabularHostEnabled()
                    && !TabularConfigClient.getBlacklistedScreens().contains(host.tabularHostScreenKey());
        }
        if (hasReflectiveHost(screen)) {
            return reflectiveBoolean(screen, "tabularHostEnabled", false)
                    && !TabularConfigClient.getBlacklistedScreens().contains(
                    reflectiveString(screen, "tabularHostScreenKey", screen.getClass().getSimpleName())
            );
        }

        String name = screen.getClass().getSimpleName();
        return SAFE_SCREENS.contains(name) && !TabularConfigClient.getBlacklistedScreens().contains(name);
    }

    private static String screenKey(AbstractContainerScreen<?> screen) {
        if (screen instanceof TabularScreenHost host) {
            return host.tabularHostScreenKey();
        }
        if (hasReflectiveHost(screen)) {
            return reflectiveString(screen, "tabularHostScreenKey", screen.getClass().getSimpleName());
        }
        return screen.getClass().getSimpleName();
    }

    /**
     * Each rail method follows the same three tiers, falling back to the screen's own m_-free
     * getters (getGuiLeft, getGuiTop, getXSize, getYSize) when a reflective call fails.
     */
    private static int railLeft(AbstractContainerScreen<?> screen) {
        if (screen instanceof TabularScreenHost host) {
            return host.tabularRailLeft();
        }
        if (hasReflectiveHost(screen)) {
            return reflectiveInt(screen, "tabularRailLeft", screen.getGuiLeft());
        }
        return screen.getGuiLeft();
    }

    private static int railTop(AbstractContainerScreen<?> screen) {
        if (screen instanceof TabularScreenHost host) {
            return host.tabularRailTop();
        }
        if (hasReflectiveHost(screen)) {
            return reflectiveInt(screen, "tabularRailTop", screen.getGuiTop());
        }
        return screen.getGuiTop();
    }

    private static int railWidth(AbstractContainerScreen<?> screen) {
        if (screen instanceof TabularScreenHost host) {
            // Width and height are floored at 1, so the layout never sees zero or negative rail
            // sizes from a host.
            return Math.max(1, host.tabularRailWidth());
        }
        if (hasReflectiveHost(screen)) {
            return Math.max(1, reflectiveInt(screen, "tabularRailWidth", screen.getXSize()));
        }
        return Math.max(1, screen.getXSize());
    }

    private static int railHeight(AbstractContainerScreen<?> screen) {
        if (screen instanceof TabularScreenHost host) {
            return Math.max(1, host.tabularRailHeight());
        }
        if (hasReflectiveHost(screen)) {
            return Math.max(1, reflectiveInt(screen, "tabularRailHeight", screen.getYSize()));
        }
        return Math.max(1, screen.getYSize());
    }

    private static int railExtraYOffset(AbstractContainerScreen<?> screen) {
        if (screen instanceof TabularScreenHost host) {
            return host.tabularRailExtraYOffset();
        }
        if (hasReflectiveHost(screen)) {
            return reflectiveInt(screen, "tabularRailExtraYOffset", 0);
        }
        // A creative inventory without host hooks gets its row 24 pixels lower; every other
        // non-host screen gets 0.
        return screen.getClass().getSimpleName().equals("CreativeModeInventoryScreen") ? 24 : 0;
    }

    /**
     * Requires five public no-argument methods; tabularHostScreenKey and tabularRailExtraYOffset
     * may be missing, since their readers have fallbacks.
     */
    private static boolean hasReflectiveHost(AbstractContainerScreen<?> screen) {
        return hasMethod(screen, "tabularHostEnabled")
                && hasMethod(screen, "tabularRailLeft")
                && hasMethod(screen, "tabularRailTop")
                && hasMethod(screen, "tabularRailWidth")
                && hasMethod(screen, "tabularRailHeight");
    }

    /**
     * getMethod finds only public methods, inherited ones included; a lookup failure of any kind
     * gives false.
     */
    private static boolean hasMethod(Object target, String methodName) {
        if (target == null || methodName == null || methodName.isBlank()) {
            return false;
        }
        try {
            target.getClass().getMethod(methodName);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean reflectiveBoolean(Object target, String methodName, boolean fallback) {
        try {
            // The cast unboxes the result, so a method returning something other than a Boolean
            // throws, and the catch returns the fallback instead.
            return (boolean) target.getClass().getMethod(methodName).invoke(target);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static int reflectiveInt(Object target, String methodName, int fallback) {
        try {
            return (int) target.getClass().getMethod(methodName).invoke(target);
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static String reflectiveString(Object target, String methodName, String fallback) {
        try {
            Object value = target.getClass().getMethod(methodName).invoke(target);
            // A null result is replaced by the fallback; any other object is turned into a key
            // with toString.
            return value == null ? fallback : value.toString();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Only the first visible, hovered, locked button gets a tooltip, and the loop stops after it.
     * The cost is fetched once per frame and shown for every locked tab.
     */
    private static void renderLockedTabTooltip(GuiGraphics guiGraphics, double mouseX, double mouseY) {
        if (MC.f_91074_ == null || !MasterTabsCompatBridge.isMasterCategoryView(MC.f_91074_)) {
            return;
        }

        int cost = MasterTabsCompatBridge.getCurrentCategoryTabPurchaseCost(MC.f_91074_);
        for (TabButton button : openButtons) {
            if (!button.f_93624_ || !button.isWithinBounds(mouseX, mouseY) || !button.isMasterUnavailable()) {
                continue;
            }

            List<Component> lines = new ArrayList<>();
            lines.add(tooltipTitle("Tabular Expansion"));
            if (button.isMasterPurchasable()) {
                lines.add(tooltipBullet("Hold to unlock"));
                lines.add(tooltipCostBullet(cost));
            } else {
                lines.add(tooltipBullet("Unlock previous tab or gain levels"));
                lines.add(tooltipCostBullet(cost));
            }
            guiGraphics.m_280677_(MC.f_91062_, lines, Optional.empty(), (int) mouseX, (int) mouseY);
            break;
        }
    }

    private static MutableComponent tooltipTitle(String text) {
        return Component.m_237113_(text).m_130940_(ChatFormatting.GRAY);
    }

    private static MutableComponent tooltipBullet(String text) {
        return tooltipBullet(Component.m_237113_(text).m_130940_(ChatFormatting.GRAY));
    }

    private static MutableComponent tooltipBullet(Component component) {
        // Appends the given component after a gray " » " prefix, giving every tooltip line the
        // same bullet.
        return Component.m_237113_(" \u00bb ").m_130940_(ChatFormatting.GRAY).m_7220_(component.m_6881_());
    }

    /**
     * For a cost of 5 this gives " » Cost: 5 XP Levels", with only the number in green.
     */
    private static MutableComponent tooltipCostBullet(int cost) {
        return tooltipBullet(
                Component.m_237113_("Cost: ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(Component.m_237113_(Integer.toString(cost)).m_130940_(ChatFormatting.GREEN))
                        .m_7220_(Component.m_237113_(" XP Levels").m_130940_(ChatFormatting.GRAY))
        );
    }

}
