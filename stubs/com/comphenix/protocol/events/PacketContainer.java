// Stand-in.
package com.comphenix.protocol.events;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.reflect.StructureModifier;
import com.comphenix.protocol.wrappers.EnumWrappers.PlayerInfoAction;
import com.comphenix.protocol.wrappers.PlayerInfoData;

import java.util.List;
import java.util.Set;

public class PacketContainer {
    private final StructureModifier<Set<PlayerInfoAction>> actions = new StructureModifier<>();
    private final StructureModifier<List<PlayerInfoData>> entries = new StructureModifier<>();

    /**
     * The type is ignored here, unlike ProtocolLib, which builds that packet's fields.
     */
    public PacketContainer(final PacketType type) { }
    public StructureModifier<Set<PlayerInfoAction>> getPlayerInfoActions() { return actions; }
    public StructureModifier<List<PlayerInfoData>> getPlayerInfoDataLists() { return entries; }
}
