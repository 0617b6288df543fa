// Stand-in.
package com.comphenix.protocol;

public final class ProtocolLibrary {
    private static ProtocolManager protocolManager;

    /**
     * This is null until set here; ProtocolLib itself supplies the manager.
     */
    public static ProtocolManager getProtocolManager() { return protocolManager; }

    public static void setProtocolManager(final ProtocolManager manager) {
        protocolManager = manager;
    }
}
