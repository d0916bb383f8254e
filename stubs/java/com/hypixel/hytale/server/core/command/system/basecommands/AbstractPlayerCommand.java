// Stand-in for the Hytale server API: a command run by a player in a world.
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Function;

public abstract class AbstractPlayerCommand {
    private final String name;
    private AbstractPlayerCommand usageVariant;

    protected AbstractPlayerCommand(String name, String description) {
        this.name = name;
    }

    /** A usage variant: runs under its parent's name. */
    protected AbstractPlayerCommand(String description) {
        this(null, description);
    }

    public String getName() {
        return name;
    }

    protected <T> RequiredArg<T> withRequiredArg(String name, String description, Function<String, T> type) {
        return new RequiredArg<>(type);
    }

    /** The variant runs when the line gives no arguments. */
    protected void addUsageVariant(AbstractPlayerCommand variant) {
        this.usageVariant = variant;
    }

    protected abstract void execute(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref,
                                    PlayerRef playerRef, World world);

    public void run(CommandContext context, Store<EntityStore> store, Ref<EntityStore> ref, PlayerRef playerRef, World world) {
        AbstractPlayerCommand command = context.getInput().isEmpty() && usageVariant != null ? usageVariant : this;
        command.execute(context, store, ref, playerRef, world);
    }
}
