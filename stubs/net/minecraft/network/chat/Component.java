// Stand-in for Minecraft's chat component: text (translatable keys show as the key, there are no language files).
package net.minecraft.network.chat;

public interface Component {
    static MutableComponent m_237113_(String text) { return new MutableComponent(text); }

    static MutableComponent m_237115_(String key) { return new MutableComponent(key); }

    static MutableComponent m_237119_() { return new MutableComponent(""); }

    MutableComponent m_6881_();

    String getString();
}
