/*
 * Drives the Tabular mod from typed text lines without a real game. The constructor scans the
 * mod's class files and builds each @Mod class named in mods.toml. It registers the subscriber
 * classes on the mod bus or the Forge bus, posts the setup and command events, and logs Dev in.
 * run sends each line's first word to a verb method that acts on the server player, the client
 * player or the open screen, mostly by posting the Forge events the game would post. Each step
 * appends to the out buffer through say, and take returns and empties that buffer. player, screen
 * and grave are shared state that die, relog and logIn replace.
 */
package sylerel.tabular.example;

import com.alexh.mastertabs.integration.tabular.TabularMasterHook;
import com.b1n_ry.yigd.compat.InvModCompat;
import com.b1n_ry.yigd.components.GraveComponent;
import com.b1n_ry.yigd.data.DeathInfoManager;
import com.b1n_ry.yigd.events.BeforeSoulboundEvent;
import com.b1n_ry.yigd.events.GraveClaimEvent;
import com.b1n_ry.yigd.util.DeathHandler;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.superior.lib.api.inventory.additional.AdditionalInventoryProvider;
import com.superior.lib.api.inventory.additional.AdditionalInventoryRegistry;
import com.superior.lib.api.inventory.additional.InventoryConsumeRequest;
import com.superior.lib.api.inventory.additional.InventorySlotRef;
import sylerel.tabular.TabsCapability;
import sylerel.tabular.client.TabButton;
import sylerel.tabular.client.TabularExternalSnapshotState;
import sylerel.tabular.compat.yigd.TabularYigdRespawnHooks;
import sylerel.tabular.net.Net;
import tfar.dankstorage.item.DankItem;
import top.theillusivec4.curios.api.CuriosApi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.LockSupport;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

import org.lwjgl.glfw.GLFW;

/**
 * Plays the host's part for Tabular: loads the mod as Forge would, starts a single-player game with one
 * operator, Dev, and runs typed lines as the player or an admin would in the game. No Mixin runtime runs
 * here: where Mixin would inject RespawnComponentMixin, the host calls the hook it calls.
 */
public class Example {
    /**
     * Every screen that open builds is initialised at this fixed size. The tests also use 427x240
     * for their own screens, so positions compare directly.
     */
    private static final int SCREEN_WIDTH = 427;
    private static final int SCREEN_HEIGHT = 240;

    public final MinecraftServer server = new MinecraftServer();
    public final Minecraft client = Minecraft.m_91087_();
    /**
     * One profile with a random UUID per run is reused for every ServerPlayer and LocalPlayer made
     * here. Death, respawn and relog therefore keep the same identity, and the respawn component
     * lookup in die keys on it.
     */
    private final GameProfile profile = new GameProfile(UUID.randomUUID(), "Dev");
    /**
     * The two dispatchers are filled by RegisterCommandsEvent and RegisterClientCommandsEvent.
     * command tries the client one first for lines typed as the player.
     */
    private final CommandDispatcher<CommandSourceStack> serverCommands = new CommandDispatcher<>();
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();
    public ServerPlayer player;
    public AbstractContainerScreen<?> screen;
    /**
     * Set by die when yigd is loaded and cleared by a successful claim. claim throws while this is
     * null.
     */
    private GraveComponent grave;
    /**
     * Lines gathered since the last take. Every verb reports here rather than printing directly.
     */
    private final List<String> out = new ArrayList<>();

    /**
     * The argument after --mods is split on commas into mod ids, so --mods yigd,curios marks both
     * as loaded. Without the flag the set is empty.
     */
    public static void main(String[] args) throws Exception {
        List<String> argList = Arrays.asList(args);
        int modsAt = argList.indexOf("--mods");
        Set<String> mods = modsAt < 0 ? Set.of() : Set.of(argList.get(modsAt + 1).split(","));
        // The game directory is run, relative to the working directory.
        Example game = new Example(mods, Path.of("run"));
        // Prints the lines that loading and the first login produced before any input is read.
        System.out.println(game.take());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        // Stops at end of input or at a line that trims to quit. Blank lines are skipped, and
        // other lines are trimmed before run sees them.
        for (String line = in.readLine(); line != null && !line.trim().equals("quit"); line = in.readLine()) {
            if (!line.isBlank()) {
                System.out.println(game.run(line.trim()));
            }
        }
    }

    /** Loads the mod as Forge does (mods.toml, @Mod, @Mod.EventBusSubscriber, lifecycle events), then logs Dev in. */
    public Example(Set<String> mods, Path gameDir) throws Exception {
        // Paths are fixed before any mod class is built, so anything that reads config resolves it
        // under gameDir. The tests write config/tabular_client.toml there before constructing.
        FMLPaths.loadAbsolutePaths(gameDir);
        // Marks the named mods as loaded, so the ModList.isLoaded checks in die and in compat code
        // see them.
        ModList.get().setLoaded(mods);
        // Drops listeners left on the static Forge bus, so a second Example in the same JVM, as
        // the tests create, does not also fire the earlier instance's handlers.
        MinecraftForge.EVENT_BUS.unregisterAll();
        IEventBus modBus = new IEventBus();

        URL modsToml = Example.class.getClassLoader().getResource("META-INF/mods.toml");
        // The mod root is two levels above META-INF/mods.toml, the directory that holds META-INF,
        // and all class names are taken relative to it.
        Path modRoot = Path.of(modsToml.toURI()).getParent().getParent();
        List<Class<?>> classes = new ArrayList<>();
        try (Stream<Path> files = Files.walk(modRoot)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                // Turns a relative path into a class name: sylerel/tabular/TabsCapability.class
                // becomes sylerel.tabular.TabsCapability once the six characters of .class are
                // cut.
                String name = modRoot.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                // Loaded with initialize false, so static initialisers wait until a class is first
                // used.
                classes.add(Class.forName(name.substring(0, name.length() - 6), false, Example.class.getClassLoader()));
            }
        }
        // For each mods entry, every class whose @Mod value equals that modId is built through its
        // no-argument constructor. A modId with no matching class is passed over silently.
        for (Config mod : new TomlParser().parse(modsToml).<List<Config>>get("mods")) {
            String modId = mod.get("modId");
            for (Class<?> type : classes) {
                if (type.isAnnotationPresent(Mod.class) && type.getAnnotation(Mod.class).value().equals(modId)) {
                    type.getDeclaredConstructor().newInstance();
                    say("Loaded mod " + modId + " (" + type.getName() + ")" + (mods.isEmpty() ? "" : " beside " + mods));
                }
            }
        }
        for (Class<?> type : classes) {
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            // Only subscribers whose dist list includes the current FMLEnvironment.dist are
            // registered. Bus MOD goes to the local modBus, and any other bus goes to the Forge
            // bus.
            if (subscriber != null && Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) {
                (subscriber.bus() == Mod.EventBusSubscriber.Bus.MOD ? modBus : MinecraftForge.EVENT_BUS).register(type);
            }
        }

        // Capabilities are registered before common setup. Enqueued setup work runs only after
        // every setup listener has returned, and commands are registered after that.
        modBus.post(new RegisterCapabilitiesEvent());
        FMLCommonSetupEvent setup = new FMLCommonSetupEvent();
        modBus.post(setup);
        setup.runEnqueuedWork();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(serverCommands));
        MinecraftForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
        // Compat initialisation runs only for the optional mods named on the command line.
        if (mods.contains("yigd")) {
            InvModCompat.initModCompat();
        }
        if (mods.contains("dankstorage")) {
            DankItem.register();
        }
        // The client is linked to this server before the first login.
        client.setSingleplayerServer(server);
        logIn(new ServerPlayer(server, server.level, profile));
    }

    /** Runs one typed line and returns what it did. */
    public String run(String line) {
        // Arguments are split on single spaces, so each must be one word. A missing argument
        // throws ArrayIndexOutOfBoundsException, which the catch below turns into an error line.
        String[] words = line.split(" ");
        say("> " + line);
        try {
            switch (words[0]) {
                // Runs the text after the first slash with no player entity, so console /say hi
                // runs say hi. A line with no slash runs whole, because indexOf gives -1.
                case "console" -> command(line.substring(line.indexOf('/') + 1), false);
                case "give" -> give(words);
                case "pickup" -> pickup(words);
                case "inv" -> inventory();
                case "open" -> open(words.length > 1 && words[1].equals("creative"));
                case "click" -> click(Integer.parseInt(words[1]));
                // chest and close only swap the menu field on the player. screen keeps whatever
                // open last set.
                case "chest" -> player.f_36096_ = new AbstractContainerMenu() {};
                case "close" -> player.f_36096_ = player.f_36095_;
                case "die" -> die();
                case "claim" -> claim();
                case "relog" -> relog();
                // words[1] is not read: gamerule keepInventory true sets GameRules.f_46133_ from
                // words[2]. This is the rule die reads into keepInventory.
                case "gamerule" -> server.level.m_46469_().set(GameRules.f_46133_, Boolean.parseBoolean(words[2]));
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "snapshot" -> snapshot();
                case "equip" -> equip(words);
                case "curios" -> curios();
                case "category" -> TabularMasterHook.setCategoryView(player, words[1].equals("on"));
                case "xp" -> TabularMasterHook.setExperienceLevels(player, Integer.parseInt(words[1]));
                case "hold" -> hold(Integer.parseInt(words[1]));
                case "stacks" -> stacks();
                case "consume" -> consume(words);
                // Any line starting with a slash runs as a command from the player at level 4. Any
                // other unknown word is an error.
                default -> {
                    if (!line.startsWith("/")) throw new IllegalArgumentException("unknown verb " + words[0]);
                    command(line.substring(1), true);
                }
            }
        } catch (RuntimeException e) {
            say("error: " + e);
        }
        // Messages are drained after every line, including failed ones, so they never carry over
        // into the next reply.
        messages();
        return take();
    }

    /**
     * Each call returns only what was said since the previous call. main's first call gets the
     * constructor's load and login lines.
     */
    public String take() {
        String text = String.join("\n", out);
        out.clear();
        return text;
    }

    private void say(String line) {
        out.add(line);
    }

    private void messages() {
        // client.f_91074_ is read at call time, so after die or relog the new LocalPlayer is
        // drained. Each list is cleared once copied, and each line is tagged by which player it
        // came from.
        for (Player who : List.of(player, client.f_91074_)) {
            who.messages.forEach(message -> say((who == player ? "[server] " : "[client] ") + message.getString()));
            who.messages.clear();
        }
    }

    /**
     * Replaces both players and drops any open screen before PlayerLoggedInEvent is posted. The
     * login line therefore shows tabs after the event's handlers have run.
     */
    private void logIn(ServerPlayer serverPlayer) {
        player = serverPlayer;
        server.players.add(serverPlayer);
        client.f_91074_ = new LocalPlayer(new Level(true), profile);
        screen = null;
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(serverPlayer));
        say(profile.getName() + " logged in: " + tabs());
    }

    private String tabs() {
        // Reports no tabs when the player has no TabsCapability.
        return TabsCapability.get(player).map(cap -> "owned tabs " + cap.getOwnedTabCount() + ", current tab " + cap.getCurrentTab()).orElse("no tabs");
    }

    private void command(String command, boolean asPlayer) {
        // The player source carries the player as entity unless the line came from console. The
        // client source never has one.
        CommandSourceStack source = new CommandSourceStack(server, asPlayer ? player : null, 4);
        CommandSourceStack clientSource = new CommandSourceStack(server, null, 4);
        try {
            ParseResults<CommandSourceStack> parse = clientCommands.parse(command, clientSource);
            // The client command runs only when its parse has no errors and used up the whole
            // input. Its output is then read from clientSource; any other line goes to the server
            // dispatcher.
            if (asPlayer && parse.getExceptions().isEmpty() && !parse.getReader().canRead()) {
                clientCommands.execute(parse);
                source = clientSource;
            } else {
                serverCommands.execute(command, source);
            }
        } catch (CommandSyntaxException e) {
            // A syntax error is reported, and any output the source gathered before it is still
            // printed below.
            say("error: " + e.getMessage());
        }
        source.output.forEach(this::say);
    }

    /**
     * Reads words[at] as an item id, an optional count from words[at+1], and a trailing soulbound
     * flag. For give stone 5 soulbound, count is 5 and the tag holds Soulbound true; give stone
     * soulbound gives count 1.
     */
    private ItemStack stack(String[] words, int at) {
        Item item = ForgeRegistries.ITEMS.getValue(new ResourceLocation(words[at]));
        // An id that resolves to Items.f_41852_ is rejected rather than given.
        if (item == Items.f_41852_) throw new IllegalArgumentException("unknown item " + words[at]);
        ItemStack stack = new ItemStack(item, words.length > at + 1 && !words[at + 1].equals("soulbound") ? Integer.parseInt(words[at + 1]) : 1);
        if (words[words.length - 1].equals("soulbound")) {
            CompoundTag tag = new CompoundTag();
            // The new tag holds only Soulbound and is set on the stack through m_41751_.
            tag.m_128379_("Soulbound", true);
            stack.m_41751_(tag);
        }
        return stack;
    }

    private void give(String[] words) {
        ItemStack stack = stack(words, 1);
        // The stack object itself is handed to m_36054_, and the reply checks that same object
        // afterwards. It reports no room together with the stack as it stands after the call.
        player.m_150109_().m_36054_(stack);
        say(stack.m_41619_() ? "given" : "no room for " + stack);
    }

    /** Picks up an item spawned beside the player, or everything lying on the ground. */
    private void pickup(String[] words) {
        // With arguments, that stack is first spawned at 0,64,0. Every ItemEntity in the level is
        // then offered to the player, including drops left by die.
        if (words.length > 1) {
            server.level.entities.add(new ItemEntity(server.level, 0, 64, 0, stack(words, 1)));
        }
        // Iterates over a copy, so the loop reads a fixed list even if the calls inside change the
        // level's entities.
        for (Entity entity : List.copyOf(server.level.entities)) {
            if (entity instanceof ItemEntity item) {
                int before = item.m_32055_().m_41613_();
                // A post that returns true skips the transfer, so that entity reports picked up 0
                // of its count.
                if (!MinecraftForge.EVENT_BUS.post(new EntityItemPickupEvent(player, item))) {
                    player.m_150109_().m_36054_(item.m_32055_());
                    if (item.m_32055_().m_41619_()) item.m_146870_();
                }
                // left counts 0 once the entity fails m_6084_. A fully taken stack of 10 reports
                // picked up 10 of 10, and a partial one adds how many stayed on the ground.
                int left = item.m_6084_() ? item.m_32055_().m_41613_() : 0;
                say("picked up " + (before - left) + " of " + before + (left > 0 ? ", " + left + " left on the ground" : ""));
            }
        }
    }

    private void inventory() {
        StringBuilder hotbar = new StringBuilder("hotbar:");
        StringBuilder main = new StringBuilder("main:");
        // Lists only slots 0 to 35, with 0 to 8 shown as hotbar and 9 to 35 as main.
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.m_150109_().m_8020_(slot);
            if (!stack.m_41619_()) (slot < 9 ? hotbar : main).append(" [").append(slot).append("] ").append(stack);
        }
        say(hotbar.toString());
        say(main.toString());
        say(tabs());
        TabsCapability.get(player).ifPresent(cap -> cap.snapshotAllStoredTabs().forEach((tab, stacks) -> say("stored tab " + tab + ": " + nonEmpty(stacks))));
        // Casts every level entity to ItemEntity. This holds because pickup and die only ever add
        // item entities.
        server.level.entities.forEach(entity -> say("on the ground: " + ((ItemEntity) entity).m_32055_()));
    }

    /**
     * Keeps each stack's own index, so [stone, empty, dirt] prints [0] stone [2] dirt.
     */
    private static String nonEmpty(List<ItemStack> stacks) {
        StringBuilder text = new StringBuilder();
        for (int slot = 0; slot < stacks.size(); slot++) {
            if (!stacks.get(slot).m_41619_()) text.append(" [").append(slot).append("] ").append(stacks.get(slot));
        }
        return text.toString().trim();
    }

    private void open(boolean creative) {
        // Built for the current client player. click, hold and the tests read this field
        // afterwards.
        screen = creative ? new CreativeModeInventoryScreen(client.f_91074_) : new InventoryScreen(client.f_91074_);
        screen.init(SCREEN_WIDTH, SCREEN_HEIGHT);
        // Renders once with the mouse at -1,-1, outside every button, before the buttons are
        // listed.
        render(-1, -1);
        buttons();
    }

    /**
     * Tab buttons in the screen's child order. click, hold and the tests pick buttons by this
     * index.
     */
    public List<TabButton> tabButtons() {
        return screen.children.stream().filter(TabButton.class::isInstance).map(TabButton.class::cast).toList();
    }

    private void buttons() {
        say(screen.getClass().getSimpleName() + ": " + tabButtons().size() + " tab button(s)");
        for (TabButton button : tabButtons()) {
            // Each button is drawn into its own GuiGraphics. The first drawn line that starts with
            // item gives the icon id from its second word; otherwise the button's message text is
            // shown.
            GuiGraphics graphics = new GuiGraphics();
            button.m_88315_(graphics, -1, -1, 0);
            String icon = graphics.drawn.stream().filter(line -> line.startsWith("item ")).map(line -> line.split(" ")[1]).findFirst().orElse(null);
            say("button " + button.getTabIndex() + ": " + (icon != null ? "icon " + icon : "'" + button.getMessage().getString() + "'")
                    + " at " + button.m_252754_() + "," + button.m_252907_() + " size " + button.f_93618_ + "x" + button.f_93619_
                    + (button.f_93624_ ? " visible" : " hidden") + (button.f_93623_ ? " active" : " inactive"));
        }
    }

    private GuiGraphics render(int mouseX, int mouseY) {
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, mouseX, mouseY, 0);
        return graphics;
    }

    private void click(int index) {
        // An index past the list throws here, and run turns that into an error line.
        TabButton button = tabButtons().get(index);
        render(-1, -1);
        // Clicks one pixel inside the button's top-left corner with mouse button 0, with a render
        // before and after the click.
        say(screen.mouseClicked(button.m_252754_() + 1, button.m_252907_() + 1, 0) ? "clicked button " + index : "button " + index + " did not take the click");
        render(-1, -1);
        buttons();
    }

    /** The left button held over a button, a frame rendered every 16 ms, until Master Tabs unlocked the tab or 12 seconds passed. */
    private void hold(int index) {
        TabButton button = tabButtons().get(index);
        // The press stays set for the whole loop and is released before anything is reported.
        GLFW.setMouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS);
        int frame = 0;
        long start = System.nanoTime();
        Set<String> tooltips = new LinkedHashSet<>();
        List<String> last = List.of();
        // Ends after 12e9 ns or as soon as the hook reports the tab usable. A tab already usable
        // gives 0 frames and an empty last frame.
        while (System.nanoTime() - start < 12_000_000_000L && !TabularMasterHook.canUseCurrentCategoryTab(client.f_91074_, index)) {
            last = render(button.m_252754_() + 1, button.m_252907_() + 1).drawn;
            // Tooltips are gathered from every frame without duplicates, in first-seen order. Only
            // the final frame is printed in full.
            last.stream().filter(line -> line.startsWith("tooltip")).forEach(tooltips::add);
            frame++;
            LockSupport.parkNanos(16_000_000L);
        }
        long heldMs = (System.nanoTime() - start) / 1_000_000L;
        GLFW.setMouseButton(GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE);
        tooltips.forEach(this::say);
        last.forEach(line -> say("last frame: " + line));
        // Usability is checked again after release for the report.
        say("tab " + index + (TabularMasterHook.canUseCurrentCategoryTab(client.f_91074_, index) ? " unlocked" : " still locked") + " after " + frame + " frame(s), " + heldMs + " ms");
        buttons();
    }

    private void die() {
        List<ItemEntity> drops = new ArrayList<>();
        boolean keepInventory = server.level.m_46469_().m_46207_(GameRules.f_46133_);
        // With yigd loaded, DeathHandler builds the grave and no drops are made, whatever
        // keepInventory says.
        if (ModList.get().isLoaded("yigd")) {
            grave = DeathHandler.onPlayerDeath(player);
            say("grave: " + grave.getInventoryComponent().getItems().stream().filter(item -> !item.stack.m_41619_()).map(item -> item.stack.toString()).toList());
        } else if (!keepInventory) {
            // Without yigd and keepInventory, each slot is set to ItemStack.f_41583_, and each
            // stack that passes the m_41619_ check becomes a drop at 0,64,0.
            for (int slot = 0; slot < player.m_150109_().m_6643_(); slot++) {
                ItemStack stack = player.m_150109_().m_8020_(slot);
                if (!stack.m_41619_()) drops.add(new ItemEntity(server.level, 0, 64, 0, stack));
                player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
            }
        }
        // Posted even with an empty list. A true result keeps the drops out of the level.
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(player, drops))) {
            server.level.entities.addAll(drops);
            drops.forEach(drop -> say("dropped " + drop.m_32055_()));
        }

        // The old player's caps are invalidated and it leaves server.players before Clone is
        // posted. The new player joins the list only after Clone.
        ServerPlayer old = player;
        old.invalidateCaps();
        server.players.remove(old);
        ServerPlayer respawned = new ServerPlayer(server, server.level, profile);
        if (keepInventory) {
            // With keepInventory, the old player's stacks are moved over slot by slot.
            for (int slot = 0; slot < old.m_150109_().m_6643_(); slot++) respawned.m_150109_().m_6836_(slot, old.m_150109_().m_8020_(slot));
        }
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(respawned, old));
        player = respawned;
        server.players.add(respawned);
        client.f_91074_ = new LocalPlayer(new Level(true), profile);
        screen = null;
        // The soulbound event comes first. beforeRespawnApply must run on the component before
        // component.apply, and anything apply returns is dropped at the new player.
        if (ModList.get().isLoaded("yigd")) {
            MinecraftForge.EVENT_BUS.post(new BeforeSoulboundEvent(old, respawned));
            DeathInfoManager.INSTANCE.getRespawnComponent(profile).ifPresent(component -> {
                TabularYigdRespawnHooks.beforeRespawnApply(component, respawned);
                component.apply(respawned).forEach(stack -> say("soulbound overflow dropped: " + stack + drop(stack)));
            });
        }
        // Posted last, so respawn handlers see the result of the yigd restore.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(respawned));
        say("respawned: " + tabs());
    }

    /**
     * Drops the stack from the current player and returns an empty string, so the call can sit
     * inside a message concatenation.
     */
    private String drop(ItemStack stack) {
        player.m_36176_(stack, false);
        return "";
    }

    private void claim() {
        if (grave == null) throw new IllegalStateException("no grave to claim");
        GraveClaimEvent event = new GraveClaimEvent(player, grave);
        // A true post or a false allowClaim refuses the claim and keeps the grave, so claim can be
        // tried again.
        if (MinecraftForge.EVENT_BUS.post(event) || !event.allowClaim()) {
            say("claim refused");
            return;
        }
        grave.getInventoryComponent().applyToPlayer(player).forEach(stack -> say("claim overflow dropped: " + stack + drop(stack)));
        // Cleared only after a successful apply, so a second claim throws.
        grave = null;
        say("claimed: " + tabs());
    }

    private void relog() {
        // Saves the slots and the capability data into one tag under Inventory and ForgeCaps, then
        // reads both into a new player. This mirrors a save and load.
        CompoundTag saved = new CompoundTag();
        saved.m_128365_("Inventory", player.m_150109_().save(new ListTag()));
        saved.m_128365_("ForgeCaps", player.serializeCaps());
        server.players.remove(player);
        ServerPlayer loaded = new ServerPlayer(server, server.level, profile);
        loaded.m_150109_().load(saved.m_128437_("Inventory", 10));
        loaded.deserializeCaps(saved.m_128469_("ForgeCaps"));
        // The login event runs with the restored caps already in place.
        logIn(loaded);
    }

    private void tick(int count) {
        // Each tick posts START then END for the current player, so tick 3 gives three full pairs.
        for (int i = 0; i < count; i++) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
        say("ticked " + count);
    }

    private void snapshot() {
        Net.requestExternalSnapshot();
        // Reads the latest snapshot straight after sending the request.
        TabularExternalSnapshotState.Snapshot snapshot = TabularExternalSnapshotState.latest();
        say("snapshot: owned tabs " + snapshot.ownedTabCount() + ", current tab " + snapshot.currentTab());
        snapshot.tabs().forEach(tab -> say("tab " + tab.tabIndex() + (tab.current() ? " (current)" : "") + ": " + nonEmpty(tab.stacks())));
    }

    private void equip(String[] words) {
        // equip ring 0 diamond takes the slot type from words[1], the index from words[2] and the
        // item from words[3]. A missing Curios inventory throws through orElseThrow, and an
        // unknown slot type gives null.
        ItemStack stack = stack(words, 3);
        CuriosApi.getCuriosInventory(player).resolve().orElseThrow().getCurios().get(words[1]).getStacks().setStackInSlot(Integer.parseInt(words[2]), stack);
        say("equipped " + stack + " in " + words[1] + " " + words[2]);
    }

    private void curios() {
        CuriosApi.getCuriosInventory(player).resolve().orElseThrow().getCurios().forEach((slot, handler) -> {
            for (int index = 0; index < handler.getStacks().getSlots(); index++) {
                say(slot + " " + index + ": " + handler.getStacks().getStackInSlot(index));
            }
        });
    }

    private void stacks() {
        // Lists each registered provider's views, tagged with the provider id, the source name and
        // the slot index.
        for (AdditionalInventoryProvider provider : AdditionalInventoryRegistry.getProviders()) {
            provider.getAdditionalStacks(player).forEach(view -> say(provider.providerId() + " " + view.source().displayName()
                    + " slot " + view.slot().slotIndex() + ": " + view.stack()));
        }
    }

    private void consume(String[] words) {
        for (AdditionalInventoryProvider provider : AdditionalInventoryRegistry.getProviders()) {
            // consume 1 0 5 sends one request for tab 1, slot 0, count 5 to every provider, each
            // under its own provider id, and prints each result.
            InventorySlotRef slot = new InventorySlotRef(provider.providerId(), Integer.parseInt(words[1]), Integer.parseInt(words[2]));
            say(provider.providerId() + " consume: " + provider.consume(player, List.of(new InventoryConsumeRequest(slot, Integer.parseInt(words[3])))));
        }
    }
}
