/*
 * Hooks YIGD's RespawnComponent.apply at its head, passing the component and the player to
 * TabularYigdRespawnHooks.beforeRespawnApply before apply's own body runs.
 */
package sylerel.tabular.mixin.yigd;

import sylerel.tabular.compat.yigd.TabularYigdRespawnHooks;

import com.b1n_ry.yigd.components.RespawnComponent;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * remap = false makes Mixin use the target and the name "apply" as written, instead of translating
 * them through the game's name mappings.
 */
@Mixin(value = RespawnComponent.class, remap = false)
public abstract class RespawnComponentMixin {
    @Inject(
        method = "apply",
        at = @At("HEAD"),
        remap = false
    )
    private void tabular$queueCuriosSoulboundRespawnRestore(ServerPlayer player, CallbackInfo callbackInfo) {
        // Runs before YIGD applies the respawn component to the player.
        TabularYigdRespawnHooks.beforeRespawnApply((RespawnComponent) (Object) this, player);
    }
}
