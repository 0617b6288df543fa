// Stand-in.
package org.bukkit.entity;

import org.bukkit.potion.PotionEffectType;

public interface LivingEntity {
    boolean hasPotionEffect(PotionEffectType type);
}
