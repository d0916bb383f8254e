// Stand-in for the Hytale server API: a plugin's commands, and the host's dispatch of a typed line to them.
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class CommandRegistry {
    private final Map<String, AbstractPlayerCommand> commands = new HashMap<>();

    public void registerCommand(AbstractPlayerCommand command) {
        commands.put(command.getName(), command);
    }

    /** Runs a line such as "/gps list 2" typed by the player; replies go to output. */
    public void dispatch(String line, Consumer<String> output, Store<EntityStore> store, Ref<EntityStore> ref,
                         PlayerRef playerRef, World world) {
        String[] parts = line.trim().replaceFirst("^/", "").split("\\s+", 2);
        AbstractPlayerCommand command = commands.get(parts[0].toLowerCase());
        if (command == null) {
            output.accept("Unknown command: /" + parts[0]);
            return;
        }
        command.run(new CommandContext(parts.length > 1 ? parts[1].trim() : "", output), store, ref, playerRef, world);
    }
}
