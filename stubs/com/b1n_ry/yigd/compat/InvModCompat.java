// Stand-in for YIGD's inventory mod compat: how one mod's inventory is captured, cleared and loaded.
package com.b1n_ry.yigd.compat;

import com.b1n_ry.yigd.events.LoadModCompatEvent;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModList;

public interface InvModCompat<T> {
    List<InvModCompat<?>> invModCompats = new ArrayList<>();

    static void initModCompat() {
        invModCompats.clear();
        if (ModList.get().isLoaded("curios")) invModCompats.add(new CuriosCompat());
        MinecraftForge.EVENT_BUS.post(new LoadModCompatEvent());
    }

    String getModName();

    void clear(ServerPlayer player);

    CompatComponent<T> load(CompoundTag tag);

    CompatComponent<T> getNewComponent(ServerPlayer player);
}
