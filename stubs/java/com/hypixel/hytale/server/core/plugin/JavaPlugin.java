// Stand-in for the Hytale server API: the base of a plugin; the host calls setup() after creating it and shutdown() at the end.
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.command.system.CommandRegistry;

public abstract class JavaPlugin {
    private final HytaleLogger logger;
    private final CommandRegistry commandRegistry = new CommandRegistry();

    protected JavaPlugin(JavaPluginInit init) {
        this.logger = new HytaleLogger(init.logOutput());
    }

    protected void setup() {
    }

    protected void shutdown() {
    }

    public HytaleLogger getLogger() {
        return logger;
    }

    public CommandRegistry getCommandRegistry() {
        return commandRegistry;
    }
}
