// Stand-in for the Hytale server API: what the host hands a plugin it creates; here, where its log lines go.
package com.hypixel.hytale.server.core.plugin;

import java.util.function.Consumer;

public record JavaPluginInit(Consumer<String> logOutput) {
}
