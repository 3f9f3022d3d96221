package sylerel.tabular.client;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Subscribed on the Forge bus for the client side only, so init runs when client commands are
 * registered.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public class TabularCommandsClient {

    @SubscribeEvent
    public static void init(final RegisterClientCommandsEvent event) {
        final CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // Builds tabular setTabName <numberOfTab> <nameOfTab>. The index accepts any int from 0
        // upward, and the greedy name takes the rest of the input with its spaces. For example,
        // "tabular setTabName 2 Ore Storage" gives index 2 and the name "Ore Storage".
        dispatcher.register(Commands.m_82127_("tabular")
                .then(Commands.m_82127_("setTabName")
                        .then(Commands.m_82129_("numberOfTab", IntegerArgumentType.integer(0, Integer.MAX_VALUE))
                                .then(Commands.m_82129_("nameOfTab", StringArgumentType.greedyString()).executes(setTabName)))));
    }

    /**
     * Reads both arguments by the exact names registered in init and passes them on with no check
     * beyond the argument's lower bound of 0. Returns 1 to report one success.
     */
    public static final Command<CommandSourceStack> setTabName = context -> {
        final int tabIndex = context.getArgument("numberOfTab", Integer.class);
        final String newName = context.getArgument("nameOfTab", String.class);

        TabularConfigClient.setTabName(tabIndex, newName);
        return 1;
    };

}
