// Stand-in for Brigadier's argument builder: builds a command node with its children, requirement and command.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final String name;
    private final ArgumentType<?> type;
    private final List<CommandNode<S>> arguments = new ArrayList<>();
    private Predicate<S> requirement = source -> true;
    private Command<S> command;

    protected ArgumentBuilder(String name, ArgumentType<?> type) {
        this.name = name;
        this.type = type;
    }

    @SuppressWarnings("unchecked")
    private T self() { return (T) this; }

    public T then(ArgumentBuilder<S, ?> argument) {
        arguments.add(argument.build());
        return self();
    }

    public T requires(Predicate<S> requirement) {
        this.requirement = requirement;
        return self();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return self();
    }

    public CommandNode<S> build() {
        CommandNode<S> node = new CommandNode<>(name, type, requirement, command);
        arguments.forEach(node::addChild);
        return node;
    }
}
