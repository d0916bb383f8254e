// Stand-in for the Hytale server API: argument types, each parsing the typed text.
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

public final class ArgTypes {
    /** All the rest of the line. */
    public static final Function<String, String> GREEDY_STRING = String::trim;

    private ArgTypes() {
    }
}
