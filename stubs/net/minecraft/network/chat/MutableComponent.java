// Stand-in for Minecraft's mutable chat component: text, appended siblings and a style.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private ChatFormatting style;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent m_7220_(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    /**
     * Keeps only the last format, unlike the real component, which merges each format into its
     * style so bold and a colour can combine.
     */
    public MutableComponent m_130940_(ChatFormatting style) {
        this.style = style;
        return this;
    }

    public MutableComponent m_6881_() {
        MutableComponent copy = new MutableComponent(text).m_130940_(style);
        siblings.forEach(sibling -> copy.m_7220_(sibling.m_6881_()));
        return copy;
    }

    public String getString() {
        StringBuilder out = new StringBuilder(text);
        siblings.forEach(sibling -> out.append(sibling.getString()));
        return out.toString();
    }

    @Override
    public String toString() { return getString(); }
}
