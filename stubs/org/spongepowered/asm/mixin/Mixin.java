// Stand-in for Mixin's class annotation (no Mixin runtime here: the host calls the injected hook itself).
package org.spongepowered.asm.mixin;

public @interface Mixin {
    Class<?>[] value();

    boolean remap() default true;
}
