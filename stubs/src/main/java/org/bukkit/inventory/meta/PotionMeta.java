// Stand-in for the game server API's potion data: a base type and custom effects.
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionType;

public class PotionMeta extends ItemMeta {
    private PotionType basePotionType = PotionType.WATER;
    private List<PotionEffect> customEffects = new ArrayList<>();

    public PotionType getBasePotionType() {
        return basePotionType;
    }

    public void setBasePotionType(PotionType basePotionType) {
        this.basePotionType = basePotionType;
    }

    public List<PotionEffect> getCustomEffects() {
        return new ArrayList<>(customEffects);
    }

    public void addCustomEffect(PotionEffect effect) {
        // A second effect of the same type is appended as well; Bukkit's addCustomEffect takes an
        // overwrite flag and keeps one effect per type.
        customEffects.add(effect);
    }

    @Override
    public PotionMeta clone() {
        PotionMeta copy = (PotionMeta) super.clone();
        copy.customEffects = new ArrayList<>(customEffects);
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(" (").append(basePotionType);
        customEffects.forEach(effect -> text.append(" + ").append(effect.getType()));
        return text.append(')').toString();
    }
}
