/*
 * Shows or hides one player in one observer's tab list by sending only that observer a PLAYER_INFO
 * packet with just the UPDATE_LISTED action; each call builds a new packet.
 */
package games.dmg.spigotstealth;

import com.comphenix.protocol.PacketType;
import com.comphenix.protocol.ProtocolManager;
import com.comphenix.protocol.events.PacketContainer;
import com.comphenix.protocol.wrappers.EnumWrappers;
import com.comphenix.protocol.wrappers.PlayerInfoData;

import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

import org.bukkit.entity.Player;

public final class ProtocolLibTabListController {
    private final ProtocolManager protocolManager;

    public ProtocolLibTabListController(final ProtocolManager protocolManager) {
        this.protocolManager = Objects.requireNonNull(protocolManager, "protocolManager");
    }

    public void setListed(final Player observer, final Player player, final boolean listed) {
        final PacketContainer packet = new PacketContainer(PacketType.Play.Server.PLAYER_INFO);
        packet.getPlayerInfoActions()
            .write(0, EnumSet.of(EnumWrappers.PlayerInfoAction.UPDATE_LISTED));
        // The action set is the packet's first collection, the entries its second.
        packet.getPlayerInfoDataLists().write(1, List.of(
            new PlayerInfoData(player.getUniqueId(), 0, listed, null, null, null)));
        // Nothing on the server records the change, so the concealed set in
        // BukkitIdentityPresentation is what lets the hiding be sent again.
        protocolManager.sendServerPacket(observer, packet);
    }
}
