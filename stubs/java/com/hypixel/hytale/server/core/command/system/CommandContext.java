// Stand-in for the Hytale server API: one typed command line; replies go to the host's output.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.util.function.Consumer;

public class CommandContext {
    private final String input;
    private final Consumer<String> output;

    /** input: what was typed after the command's name. */
    public CommandContext(String input, Consumer<String> output) {
        this.input = input;
        this.output = output;
    }

    public String getInput() {
        return input;
    }

    public void sendMessage(Message message) {
        output.accept(message.text());
    }
}
