// Stand-in for Brigadier's string argument: only the greedy kind, which takes the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;

public class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {}

    public static StringArgumentType greedyString() { return new StringArgumentType(); }

    public String parse(StringReader reader) {
        String text = reader.getRemaining();
        reader.setCursor(reader.getCursor() + text.length());
        return text;
    }
}
