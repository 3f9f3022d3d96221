// Stand-in for Minecraft's player: inventory, menus, messages, and Forge's item-handler capability.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.items.ItemStackHandler;

public abstract class Player extends LivingEntity {
    public final InventoryMenu f_36095_ = new InventoryMenu();
    public AbstractContainerMenu f_36096_ = f_36095_;
    public final List<Component> messages = new ArrayList<>();
    private final Inventory inventory = new Inventory();
    private final GameProfile profile;

    protected Player(Level level, GameProfile profile) {
        super(level);
        this.profile = profile;
    }

    public Inventory m_150109_() { return inventory; }

    public GameProfile m_36316_() { return profile; }

    public String m_6302_() { return profile.getName(); }

    public boolean m_5833_() { return false; }

    public void m_213846_(Component message) { messages.add(message); }

    public void m_7938_(Entity entity, int count) {}

    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        if (stack.m_41619_()) return null;
        // Spawns at the feet with no motion and no pickup delay, while Minecraft drops from below
        // eye height with a throw.
        ItemEntity entity = new ItemEntity(m_9236_(), m_20182_().f_82479_, m_20182_().f_82480_, m_20182_().f_82481_, stack);
        m_9236_().entities.add(entity);
        return entity;
    }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        // Ignores the side and gives the whole inventory as one new handler on each call, while
        // Forge keeps the main inventory for up and down and equipment for the other sides.
        if (cap == ForgeCapabilities.ITEM_HANDLER && m_6084_()) {
            return LazyOptional.of(() -> new ItemStackHandler(inventory.items)).cast();
        }
        return super.getCapability(cap, side);
    }
}
