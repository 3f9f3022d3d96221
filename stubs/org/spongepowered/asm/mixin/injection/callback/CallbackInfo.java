// Stand-in for Mixin's callback info.
package org.spongepowered.asm.mixin.injection.callback;

/**
 * Empty here; Mixin's CallbackInfo offers cancel().
 */
public class CallbackInfo {
}
