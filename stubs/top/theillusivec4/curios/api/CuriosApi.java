// Stand-in for Curios' API entry point: each player's curio slots (ring x2, necklace x1, each with cosmetics).
package top.theillusivec4.curios.api;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.items.ItemStackHandler;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

public final class CuriosApi {
    private static final Map<LivingEntity, ICuriosItemHandler> INVENTORIES = new WeakHashMap<>();

    private CuriosApi() {}

    public static LazyOptional<ICuriosItemHandler> getCuriosInventory(LivingEntity entity) {
        if (!ModList.get().isLoaded("curios") || !(entity instanceof Player)) return LazyOptional.empty();
        ICuriosItemHandler handler = INVENTORIES.computeIfAbsent(entity, ignored -> newInventory());
        return LazyOptional.of(() -> handler);
    }

    /**
     * Ring and necklace slots are fixed here; real Curios builds an entity's slots from its
     * registered slot types.
     */
    private static ICuriosItemHandler newInventory() {
        Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();
        curios.put("ring", new SlotType(2));
        curios.put("necklace", new SlotType(1));
        return () -> curios;
    }

    private static final class SlotType implements ICurioStacksHandler {
        private final IDynamicStackHandler stacks;
        private final IDynamicStackHandler cosmetics;

        SlotType(int size) {
            stacks = new Stacks(size);
            cosmetics = new Stacks(size);
        }

        public IDynamicStackHandler getStacks() { return stacks; }

        public IDynamicStackHandler getCosmeticStacks() { return cosmetics; }
    }

    private static final class Stacks extends ItemStackHandler implements IDynamicStackHandler {
        Stacks(int size) { super(size); }
    }
}
