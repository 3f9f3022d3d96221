/*
 * Mod entry point that wires up Tabular's configs, capability, networking and optional
 * integrations. The constructor registers the yigd event handler only when that mod is loaded, the
 * client config only on the client distribution, and the server config on every side. Static
 * mod-bus handlers register the TabsCapability class and, at common setup, the network channels
 * and then the superior_lib inventory provider. That provider is reached by reflection, so nothing
 * here links to superior_lib directly, and a failed registration only logs a warning.
 */
package sylerel.tabular;

import sylerel.tabular.client.TabularConfigClient;
import sylerel.tabular.compat.yigd.TabularYigdEvents;
import sylerel.tabular.net.Net;
import sylerel.tabular.server.TabularConfigServer;

import java.lang.reflect.Method;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.loading.FMLEnvironment;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod("tabular")
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class Tabular {
    public static final String MOD_ID = "tabular";
    private static final Logger LOGGER = LogManager.getLogger(MOD_ID);

    public Tabular() {
        if (ModList.get().isLoaded("yigd")) {
            MinecraftForge.EVENT_BUS.register(new TabularYigdEvents());
        }
        // The client config is registered only on the client distribution, so a dedicated server
        // never creates tabular_client.toml.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            TabularConfigClient.init();
            ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, TabularConfigClient.CONFIG_SPEC, "tabular_client.toml");
        }
        // init runs before CONFIG_SPEC is read on the next line. The server config is registered
        // on both sides.
        TabularConfigServer.init();
        ModLoadingContext.get().registerConfig(ModConfig.Type.SERVER, TabularConfigServer.CONFIG_SPEC, "tabular_server.toml");
    }

    @SubscribeEvent
    public static void onRegisterCaps(RegisterCapabilitiesEvent event) {
        event.register(TabsCapability.class);
    }

    @SubscribeEvent
    public static void commonSetup(FMLCommonSetupEvent event) {
        Net.register();
        // Networking is registered immediately. The compat lookup goes through enqueueWork, so it
        // runs in the deferred work queued for after this setup event.
        event.enqueueWork(Tabular::registerSuperiorLibInventoryCompat);
    }

    /**
     * Every class and method is resolved from a string. This class therefore loads whether or not
     * superior_lib is present, and the isLoaded check skips the lookup entirely when it is absent.
     */
    private static void registerSuperiorLibInventoryCompat() {
        if (!ModList.get().isLoaded("superior_lib")) {
            return;
        }
        try {
            Class<?> registryClass = Class.forName("com.superior.lib.api.inventory.additional.AdditionalInventoryRegistry");
            Class<?> providerClass = Class.forName("sylerel.tabular.compat.superiorlib.TabularAdditionalInventoryProvider");
            Method register = registryClass.getMethod("register",
                    Class.forName("com.superior.lib.api.inventory.additional.AdditionalInventoryProvider"));
            // The receiver is null, so register is called as a static method. The provider must
            // have a public-or-declared no-argument constructor.
            register.invoke(null, providerClass.getDeclaredConstructor().newInstance());
        } catch (Throwable t) {
            LOGGER.warn("Failed to register superior_lib additional inventory compat", t);
        }
    }
}
