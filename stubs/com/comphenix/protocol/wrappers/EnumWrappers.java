// Stand-in.
package com.comphenix.protocol.wrappers;

public final class EnumWrappers {
    public enum PlayerInfoAction { UPDATE_LISTED }
    public enum NativeGameMode { SURVIVAL }
}
