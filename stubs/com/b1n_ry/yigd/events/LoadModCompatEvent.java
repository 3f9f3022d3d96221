// Stand-in for YIGD's event where other mods register their inventory compat.
package com.b1n_ry.yigd.events;

import com.b1n_ry.yigd.compat.InvModCompat;

import net.minecraftforge.eventbus.api.Event;

public class LoadModCompatEvent extends Event {
    public void addModCompat(InvModCompat<?> compat) { InvModCompat.invModCompats.add(compat); }
}
