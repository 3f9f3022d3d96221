// Stand-in for Brigadier's command context: the source, the parsed arguments and the command to run.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments;
    private final Command<S> command;

    public CommandContext(S source, Map<String, Object> arguments, Command<S> command) {
        this.source = source;
        this.arguments = arguments;
        this.command = command;
    }

    public S getSource() { return source; }

    public Map<String, Object> getArguments() { return arguments; }

    public Command<S> getCommand() { return command; }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        // Fails for primitive classes such as int.class, which Brigadier maps to their wrapper
        // before checking.
        if (!clazz.isInstance(value)) throw new IllegalArgumentException("No argument '" + name + "' of type " + clazz.getSimpleName());
        return clazz.cast(value);
    }
}
