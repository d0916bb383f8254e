// Stand-in for the Hytale server API: a command's required argument, parsed from the typed line.
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.function.Function;

public class RequiredArg<T> {
    private final Function<String, T> type;

    public RequiredArg(Function<String, T> type) {
        this.type = type;
    }

    public T get(CommandContext context) {
        return type.apply(context.getInput());
    }
}
