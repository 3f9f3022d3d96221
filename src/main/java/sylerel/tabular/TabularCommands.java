/*
 * Registers the /tabular command tree for changing and checking players' Tabular data. Every
 * subcommand is gated by OP. Most take a target player, but addTab and setNumberOfTabs act on the
 * player running the command. Each handler looks up the player's TabsCapability, passes any new
 * count through clampOwnedTabCount, then runs validateAndRepair and Net.sendFullState in that
 * order, so the client receives the repaired state. A handler returns the resulting count or 1 on
 * success, and 0 when nothing changed or the capability is absent.
 */
package sylerel.tabular;

import sylerel.tabular.compat.CompatHooks;
import sylerel.tabular.net.Net;
import sylerel.tabular.server.TabularConfigServer;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE)
public class TabularCommands {
    /**
     * Passed to requires on each subcommand, so a source failing m_6761_(2) cannot see or run it.
     * The root literal itself has no requirement.
     */
    private static final Predicate<CommandSourceStack> OP =
            source -> source.m_6761_(2);

    @SubscribeEvent
    public static void init(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        dispatcher.register(Commands.m_82127_("tabular")
            .then(Commands.m_82127_("grantTab")
                    .requires(OP)
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .executes(ctx -> grantTab(ctx, 1))
                            .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, Integer.MAX_VALUE))
                                    .executes(ctx -> grantTab(ctx, IntegerArgumentType.getInteger(ctx, "count"))))))
            .then(Commands.m_82127_("setTabCount")
                    .requires(OP)
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .then(Commands.m_82129_("count", IntegerArgumentType.integer(1, Integer.MAX_VALUE))
                                    .executes(TabularCommands::setTabCount))))
            .then(Commands.m_82127_("inspect")
                    .requires(OP)
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .executes(TabularCommands::inspectPlayer)))
            .then(Commands.m_82127_("repair")
                    .requires(OP)
                    .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                            .executes(TabularCommands::repairPlayer)))
            .then(Commands.m_82127_("addTab")
                    .requires(OP)
                    .executes(TabularCommands::grantOwnTabCompat))
            .then(Commands.m_82127_("setNumberOfTabs")
                    .requires(OP)
                    .then(Commands.m_82129_("numberOfTab", IntegerArgumentType.integer(1, Integer.MAX_VALUE))
                            .executes(TabularCommands::setOwnTabCountCompat)))
        );
    }

    /**
     * The sum is computed as a long and capped at Integer.MAX_VALUE before clamping, so a huge
     * count cannot wrap negative. For example, current 5 plus count 2147483647 gives 2147483652,
     * which becomes 2147483647 and then whatever clampOwnedTabCount allows.
     */
    private static int grantTab(CommandContext<CommandSourceStack> context, int count) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(context, "player");
        return TabsCapability.get(target).map(cap -> {
            int current = cap.getOwnedTabCount();
            int next = TabularConfigServer.clampOwnedTabCount((int) Math.min(Integer.MAX_VALUE, (long) current + count));
            // When clamping leaves the value unchanged, the command reports this and returns 0
            // without touching the capability or sending a sync.
            if (next == current) {
                context.getSource().m_81352_(Component.m_237113_(target.m_6302_() + " is already at the tab cap."));
                return 0;
            }
            // The order matters: the count is set, then repaired, and only then sent, so the
            // client never receives a pre-repair state.
            cap.setOwnedTabCount(target, next);
            cap.validateAndRepair();
            Net.sendFullState(target);
            // The message reports the difference actually applied. For example, current 3 with a
            // clamped next of 5 reports "Granted 2 tab(s)" even if a larger count was requested.
            context.getSource().m_288197_(() -> Component.m_237113_("Granted " + (next - current) + " tab(s) to "
                    + target.m_6302_() + ". New tab count: " + next), true);
            return next;
        }).orElseGet(() -> {
            context.getSource().m_81352_(Component.m_237113_("Tabular data unavailable for " + target.m_6302_() + "."));
            return 0;
        });
    }

    /**
     * The requested value is clamped before the capability lookup, and the clamped value is what
     * is compared, stored and reported. A request equal to the current count after clamping
     * returns 0 with no change.
     */
    private static int setTabCount(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(context, "player");
        int requested = IntegerArgumentType.getInteger(context, "count");
        int clamped = TabularConfigServer.clampOwnedTabCount(requested);
        return TabsCapability.get(target).map(cap -> {
            int current = cap.getOwnedTabCount();
            if (current == clamped) {
                context.getSource().m_81352_(Component.m_237113_(target.m_6302_()
                        + " already has " + clamped + " tab(s)."));
                return 0;
            }
            cap.setOwnedTabCount(target, clamped);
            cap.validateAndRepair();
            Net.sendFullState(target);
            context.getSource().m_288197_(() -> Component.m_237113_("Set " + target.m_6302_()
                    + " to " + clamped + " owned tab(s)."), true);
            return clamped;
        }).orElseGet(() -> {
            context.getSource().m_81352_(Component.m_237113_("Tabular data unavailable for "
                    + target.m_6302_() + "."));
            return 0;
        });
    }

    /**
     * Read-only: it neither repairs nor syncs. It reports the capability's debug summary plus
     * whether the yigd compat is active, and returns 1.
     */
    private static int inspectPlayer(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(context, "player");
        return TabsCapability.get(target).map(cap -> {
            context.getSource().m_288197_(() -> Component.m_237113_(target.m_6302_()
                    + ": " + cap.toDebugSummary()
                    + ", yigdActive=" + CompatHooks.isYigdActive()), false);
            return 1;
        }).orElseGet(() -> {
            context.getSource().m_81352_(Component.m_237113_("Tabular data unavailable for "
                    + target.m_6302_() + "."));
            return 0;
        });
    }

    /**
     * Repair runs unconditionally and always resyncs the player, even when validateAndRepair
     * changed nothing. The returned summary string is echoed to the source.
     */
    private static int repairPlayer(CommandContext<CommandSourceStack> context) throws CommandSyntaxException {
        ServerPlayer target = EntityArgument.m_91474_(context, "player");
        return TabsCapability.get(target).map(cap -> {
            String repairSummary = cap.validateAndRepair();
            Net.sendFullState(target);
            context.getSource().m_288197_(() -> Component.m_237113_("Repair result for "
                    + target.m_6302_() + ": " + repairSummary), true);
            return 1;
        }).orElseGet(() -> {
            context.getSource().m_81352_(Component.m_237113_("Tabular data unavailable for "
                    + target.m_6302_() + "."));
            return 0;
        });
    }

    /**
     * m_230896_ can yield null, for example when run from a non-player source, which is rejected
     * with 0. The addition is plain int arithmetic, unlike grantTab.
     */
    private static int grantOwnTabCompat(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().m_230896_();
        if (player == null) {
            context.getSource().m_81352_(Component.m_237113_("This compatibility command requires a player source."));
            return 0;
        }
        return TabsCapability.get(player).map(cap -> {
            int current = cap.getOwnedTabCount();
            // There is no already-at-cap check here: if clamping keeps the count the same, it is
            // still set, repaired, synced and reported.
            int next = TabularConfigServer.clampOwnedTabCount(current + 1);
            cap.setOwnedTabCount(player, next);
            cap.validateAndRepair();
            Net.sendFullState(player);
            context.getSource().m_288197_(() -> Component.m_237113_("Your tab count is now " + next + "."), false);
            return next;
        }).orElseGet(() -> {
            context.getSource().m_81352_(Component.m_237113_("Unable to load your Tabular data."));
            return 0;
        });
    }

    /**
     * Unlike setTabCount, there is no equality check, so setting the current value still repairs
     * and resyncs. The result is the clamped value, not the requested one.
     */
    private static int setOwnTabCountCompat(CommandContext<CommandSourceStack> context) {
        ServerPlayer player = context.getSource().m_230896_();
        if (player == null) {
            context.getSource().m_81352_(Component.m_237113_("This compatibility command requires a player source."));
            return 0;
        }
        int requested = IntegerArgumentType.getInteger(context, "numberOfTab");
        int clamped = TabularConfigServer.clampOwnedTabCount(requested);
        return TabsCapability.get(player).map(cap -> {
            cap.setOwnedTabCount(player, clamped);
            cap.validateAndRepair();
            Net.sendFullState(player);
            context.getSource().m_288197_(() -> Component.m_237113_("Your tab count is now " + clamped + "."), false);
            return clamped;
        }).orElseGet(() -> {
            context.getSource().m_81352_(Component.m_237113_("Unable to load your Tabular data."));
            return 0;
        });
    }
}
