// Stand-in.
package com.comphenix.protocol.wrappers;

import java.util.UUID;

public class PlayerInfoData {
    private final UUID profileId;
    private final boolean listed;

    /**
     * Only the id and the listed flag are kept here; ProtocolLib keeps every argument.
     */
    public PlayerInfoData(final UUID profileId, final int latency, final boolean listed,
        final EnumWrappers.NativeGameMode gameMode, final WrappedGameProfile profile,
        final WrappedChatComponent displayName) {
        this.profileId = profileId;
        this.listed = listed;
    }

    public UUID getProfileId() { return profileId; }
    public boolean isListed() { return listed; }
}
