// Stand-in for Brigadier's command dispatcher: parses and runs a command line.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        return execute(parse(input, source));
    }

    public int execute(ParseResults<S> parse) throws CommandSyntaxException {
        if (parse.getReader().canRead()) {
            if (parse.getExceptions().size() == 1) throw parse.getExceptions().values().iterator().next();
            throw new CommandSyntaxException(parse.getReader().getCursor() == 0 ? "Unknown command" : "Incorrect argument for command");
        }
        CommandContext<S> context = parse.getContext();
        if (context.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command");
        // Runs only the matched node's command; Brigadier also follows redirects and forks, which
        // this stub never does.
        return context.getCommand().run(context);
    }

    public ParseResults<S> parse(String input, S source) {
        return parseNodes(root, new StringReader(input), new CommandContext<>(source, new LinkedHashMap<>(), null));
    }

    private ParseResults<S> parseNodes(CommandNode<S> node, StringReader original, CommandContext<S> soFar) {
        Map<CommandNode<S>, CommandSyntaxException> errors = new LinkedHashMap<>();
        ParseResults<S> best = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (!child.canUse(soFar.getSource())) continue;
            StringReader reader = new StringReader(original);
            Map<String, Object> arguments = new LinkedHashMap<>(soFar.getArguments());
            try {
                if (!child.parse(reader, arguments)) continue;
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException("Expected whitespace to end one argument, but found trailing data");
                }
            } catch (CommandSyntaxException e) {
                errors.put(child, e);
                continue;
            }
            CommandContext<S> context = new CommandContext<>(soFar.getSource(), arguments, child.getCommand());
            ParseResults<S> result;
            if (reader.canRead(2)) {
                reader.skip();
                result = parseNodes(child, reader, context);
            } else {
                result = new ParseResults<>(context, reader, Map.of());
            }
            if (best == null || score(result) > score(best)) best = result;
        }
        return best != null ? best : new ParseResults<>(soFar, original, errors);
    }

    private int score(ParseResults<S> result) {
        return (result.getReader().canRead() ? 0 : 2) + (result.getExceptions().isEmpty() ? 1 : 0);
    }
}
