// Stand-in for Dank Storage's Dank item: an unstackable item with its own 9-slot storage that takes picked-up items.
package tfar.dankstorage.item;

import java.util.function.UnaryOperator;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.items.ItemStackHandler;
import net.minecraftforge.registries.ForgeRegistries;

public class DankItem extends Item {
    public static final ResourceLocation ID = new ResourceLocation("dankstorage", "dank_1");
    private static final String INVENTORY = "Inventory";
    private static final int SLOTS = 9;

    public DankItem() {
        super(1);
    }

    public static synchronized void register() {
        if (!(ForgeRegistries.ITEMS.getValue(ID) instanceof DankItem)) ForgeRegistries.ITEMS.register(ID, new DankItem());
    }

    public static ItemStack pickup(Player player, ItemStack stack, UnaryOperator<ItemStack> inserter) {
        if (stack.m_41619_()) return stack;
        Inventory inventory = player.m_150109_();
        ItemStack rest = stack.m_41777_();
        boolean foundDank = false;
        for (int slot = 0; slot < 36 && !rest.m_41619_(); slot++) {
            ItemStack dank = inventory.m_8020_(slot);
            if (dank.m_41619_() || !(dank.m_41720_() instanceof DankItem)) continue;
            foundDank = true;
            ItemStackHandler handler = new ItemStackHandler(SLOTS);
            handler.deserializeNBT(dank.m_41698_(INVENTORY));
            for (int i = 0; i < handler.getSlots() && !rest.m_41619_(); i++) {
                rest = handler.insertItem(i, rest, false);
            }
            dank.m_41783_().m_128365_(INVENTORY, handler.serializeNBT());
        }
        if (!foundDank) return stack;
        return rest.m_41619_() ? ItemStack.f_41583_ : inserter.apply(rest);
    }
}
