// Stand-in for the Hytale server API: a plugin's logger, writing each formatted line to the host's output.
package com.hypixel.hytale.logger;

import java.util.function.Consumer;

public class HytaleLogger {
    private final Api info;

    public HytaleLogger(Consumer<String> output) {
        this.info = (format, args) -> output.accept(String.format(format, args));
    }

    public Api atInfo() {
        return info;
    }

    public interface Api {
        void log(String format, Object... args);
    }
}
