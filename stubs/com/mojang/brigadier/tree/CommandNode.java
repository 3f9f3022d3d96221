// Stand-in for Brigadier's command node: root, literal (type null) or typed argument, with children.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Predicate<S> requirement;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
    private Command<S> command;

    public CommandNode(String name, ArgumentType<?> type, Predicate<S> requirement, Command<S> command) {
        this.name = name;
        this.type = type;
        this.requirement = requirement;
        this.command = command;
    }

    public String getName() { return name; }

    public Command<S> getCommand() { return command; }

    public Collection<CommandNode<S>> getChildren() { return children.values(); }

    public boolean canUse(S source) { return requirement.test(source); }

    public void addChild(CommandNode<S> node) {
        CommandNode<S> existing = children.get(node.name);
        if (existing == null) {
            children.put(node.name, node);
            return;
        }
        if (node.command != null) existing.command = node.command;
        node.children.values().forEach(existing::addChild);
    }

    public boolean parse(StringReader reader, Map<String, Object> arguments) throws CommandSyntaxException {
        // A mismatching literal leaves the cursor past the word here, while Brigadier's literal
        // node puts it back where it started and also requires a space or the end after the word.
        if (type == null) return reader.readUnquotedString().equals(name);
        arguments.put(name, type.parse(reader));
        return true;
    }
}
