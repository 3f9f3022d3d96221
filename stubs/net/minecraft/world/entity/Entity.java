// Stand-in for Minecraft's entity, with Forge's capabilities gathered through AttachCapabilitiesEvent.
package net.minecraft.world.entity;

import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

public abstract class Entity implements ICapabilityProvider {
    private final Level level;
    private final Map<ResourceLocation, ICapabilityProvider> capabilities;
    private boolean capabilitiesValid = true;
    private boolean removed;
    /**
     * Starts at height 64, unlike a real entity, which starts at the origin.
     */
    private Vec3 position = new Vec3(0, 64, 0);

    protected Entity(Level level) {
        this.level = level;
        AttachCapabilitiesEvent<Entity> event = new AttachCapabilitiesEvent<>(Entity.class, this);
        MinecraftForge.EVENT_BUS.post(event);
        this.capabilities = event.getCapabilities();
    }

    public Level m_9236_() { return level; }

    public Vec3 m_20182_() { return position; }

    public void setPos(double x, double y, double z) { position = new Vec3(x, y, z); }

    public void m_146870_() {
        removed = true;
        level.entities.remove(this);
    }

    public boolean m_6084_() { return !removed; }

    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> cap, Direction side) {
        if (!capabilitiesValid) return LazyOptional.empty();
        for (ICapabilityProvider provider : capabilities.values()) {
            LazyOptional<T> found = provider.getCapability(cap, side);
            if (found.isPresent()) return found;
        }
        return LazyOptional.empty();
    }

    /**
     * Only blocks later lookups; real Forge also runs the invalidation listeners added during
     * attachment.
     */
    public void invalidateCaps() { capabilitiesValid = false; }

    public void reviveCaps() { capabilitiesValid = true; }

    @SuppressWarnings("unchecked")
    public CompoundTag serializeCaps() {
        CompoundTag tag = new CompoundTag();
        capabilities.forEach((id, provider) -> {
            if (provider instanceof INBTSerializable<?> serializable) tag.m_128365_(id.toString(), serializable.serializeNBT());
        });
        return tag;
    }

    @SuppressWarnings("unchecked")
    public void deserializeCaps(CompoundTag tag) {
        capabilities.forEach((id, provider) -> {
            if (provider instanceof INBTSerializable<?> serializable && tag.m_128423_(id.toString()) != null) {
                ((INBTSerializable<Tag>) serializable).deserializeNBT(tag.m_128423_(id.toString()));
            }
        });
    }
}
