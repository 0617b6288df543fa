// Stand-in.
package org.bukkit.event.entity;

import org.bukkit.entity.LivingEntity;
import org.bukkit.potion.PotionEffectType;

/**
 * Not cancellable and carries no cause or old and new effect, unlike Bukkit's event.
 */
public class EntityPotionEffectEvent {
    private final LivingEntity entity;
    private final PotionEffectType type;
    private final Action action;

    public EntityPotionEffectEvent(final LivingEntity entity, final PotionEffectType type,
        final Action action) {
        this.entity = entity;
        this.type = type;
        this.action = action;
    }

    public LivingEntity getEntity() { return entity; }
    public PotionEffectType getModifiedType() { return type; }
    public Action getAction() { return action; }
    public enum Action { ADDED, CHANGED, CLEARED, REMOVED }
}
