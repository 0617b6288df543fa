/*
 * Hides concealed players from everyone else online. conceal records the UUID, adds the name to a
 * scoreboard team whose name tags never show, and sends each online observer tab-list updates that
 * unlist every concealed player except the observer himself. reveal drops the record and the team
 * entry and relists the player for every online player. The concurrent concealed set is the only
 * record of who is hidden, so refreshForObserver can resend the hiding to one observer at any
 * time.
 */
package games.dmg.spigotstealth;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public final class BukkitIdentityPresentation implements IdentityPresentation {
    private static final String TEAM = "spigotstealth";

    private final Supplier<? extends Collection<? extends Player>> onlinePlayers;
    private final Team team;
    private final ProtocolLibTabListController tabList;
    private final Set<UUID> concealed = ConcurrentHashMap.newKeySet();

    public BukkitIdentityPresentation(
        final Supplier<? extends Collection<? extends Player>> onlinePlayers,
        final Scoreboard scoreboard,
        final ProtocolLibTabListController tabList
    ) {
        this.onlinePlayers = Objects.requireNonNull(onlinePlayers, "onlinePlayers");
        this.tabList = Objects.requireNonNull(tabList, "tabList");
        // Bukkit's registerNewTeam throws when the name is taken, so a team already on the
        // scoreboard is reused instead.
        this.team = Objects.requireNonNullElseGet(
            scoreboard.getTeam(TEAM), () -> scoreboard.registerNewTeam(TEAM));
        team.setOption(Team.Option.NAME_TAG_VISIBILITY, Team.OptionStatus.NEVER);
    }

    @Override
    public void conceal(final Player player) {
        concealed.add(player.getUniqueId());
        team.addEntry(player.getName());
        onlinePlayers.get().forEach(this::refreshForObserver);
    }

    @Override
    public void reveal(final Player player) {
        concealed.remove(player.getUniqueId());
        team.removeEntry(player.getName());
        onlinePlayers.get().forEach(observer -> tabList.setListed(observer, player, true));
    }

    @Override
    public void refreshForObserver(final Player observer) {
        for (final Player player : onlinePlayers.get()) {
            // The observer is skipped, so a concealed player keeps his own tab-list entry.
            if (!player.equals(observer) && concealed.contains(player.getUniqueId())) {
                tabList.setListed(observer, player, false);
            }
        }
    }
}
