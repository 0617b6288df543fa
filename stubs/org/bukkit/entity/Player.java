// Stand-in.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Player extends LivingEntity, CommandSender {
    UUID getUniqueId();
}
