/*
 * Stub item stack that keeps damage in the NBT tag, with no enchantment, custom-name or
 * Unbreakable handling.
 */
package net.minecraft;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

// Stand-in for Minecraft's ItemStack: an item, a count and NBT (damage lives in the NBT, as in Minecraft).
public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799((class_1935) null); // EMPTY
    private final class_1792 item;
    private int count;
    private class_2487 nbt;

    public class_1799(class_1935 item) {
        this(item, 1);
    }

    public class_1799(class_1935 item, int count) {
        this(item, count, Optional.empty());
    }

    private class_1799(class_1935 item, int count, Optional<class_2487> nbt) {
        this.item = item == null ? null : item.method_8389();
        this.count = count;
        this.nbt = nbt.orElse(null);
        if (this.nbt != null && this.item != null && this.item.method_7846())
            method_7974(method_7919());
    }

    private class_1799(class_2487 nbt) {
        this(class_7923.field_41178.method_10223(new class_2960(nbt.method_10558("id"))), nbt.method_10571("Count"),
                nbt.method_10573("tag", 10) ? Optional.of(nbt.method_10562("tag").method_10553()) : Optional.empty());
    }

    // fromNbt
    public static class_1799 method_7915(class_2487 nbt) {
        try {
            return new class_1799(nbt);
        } catch (RuntimeException e) {
            return field_8037;
        }
    }

    // writeNbt
    public class_2487 method_7953(class_2487 nbt) {
        nbt.method_10582("id", class_7923.field_41178.method_10221(method_7909()).toString());
        nbt.method_10567("Count", (byte) this.count);
        if (this.nbt != null)
            nbt.method_10566("tag", this.nbt.method_10553());
        return nbt;
    }

    // isEmpty
    public boolean method_7960() {
        return this == field_8037 || this.item == null || this.item == class_1802.field_8162 || this.count <= 0;
    }

    // getItem
    public class_1792 method_7909() {
        return method_7960() ? class_1802.field_8162 : this.item;
    }

    // isOf
    public boolean method_31574(class_1792 item) {
        return method_7909() == item;
    }

    // isIn
    public boolean method_31573(class_6862<class_1792> tag) {
        return tag.contains(method_7909());
    }

    // getCount
    public int method_7947() {
        return method_7960() ? 0 : this.count;
    }

    // setCount
    public void method_7939(int count) {
        this.count = count;
    }

    // increment
    public void method_7933(int amount) {
        method_7939(this.count + amount);
    }

    // decrement
    public void method_7934(int amount) {
        method_7933(-amount);
    }

    // getMaxCount
    public int method_7914() {
        return method_7909().method_7882();
    }

    // isStackable
    public boolean method_7946() {
        return method_7914() > 1 && (!method_7963() || !method_7986());
    }

    // isDamageable
    public boolean method_7963() {
        // Ignores the Unbreakable tag, which in Minecraft makes a stack non-damageable.
        return !method_7960() && this.item.method_7841() > 0;
    }

    // isDamaged
    public boolean method_7986() {
        return method_7963() && method_7919() > 0;
    }

    // getDamage
    public int method_7919() {
        return this.nbt == null ? 0 : this.nbt.method_10550("Damage");
    }

    // setDamage
    public void method_7974(int damage) {
        method_7948().method_10569("Damage", Math.max(0, damage));
    }

    // getMaxDamage
    public int method_7936() {
        return method_7909().method_7841();
    }

    // damage
    public <T extends class_1309> void method_7956(int amount, T entity, Consumer<T> breakCallback) {
        // Adds the full amount. Minecraft first lets Unbreaking skip points and records the break
        // statistic.
        if (entity.method_37908().field_9236 || entity instanceof class_1657 player && player.method_31549().field_7477 || !method_7963())
            return;
        int damage = method_7919() + amount;
        method_7974(damage);
        if (damage >= method_7936()) {
            breakCallback.accept(entity);
            method_7934(1);
            method_7974(0);
        }
    }

    // hasNbt
    public boolean method_7985() {
        return !method_7960() && this.nbt != null && !this.nbt.method_33133();
    }

    // getNbt
    public class_2487 method_7969() {
        return this.nbt;
    }

    // getOrCreateNbt
    public class_2487 method_7948() {
        if (this.nbt == null)
            this.nbt = new class_2487();
        return this.nbt;
    }

    // setNbt
    public void method_7980(class_2487 nbt) {
        // Stores the tag as given. Minecraft also normalizes damage here for damageable items.
        this.nbt = nbt;
    }

    // getName
    public class_2561 method_7964() {
        // Always returns the item's name. Minecraft first returns a custom display name from the
        // NBT.
        return method_7909().method_7864(this);
    }

    // getTooltip: the name, the item's own lines (appendTooltip), then the ItemTooltipCallback lines.
    public java.util.List<class_2561> method_7950(class_1657 player, class_1836 context) {
        // Minecraft's tooltip also adds enchantment and attribute lines, and in advanced mode
        // durability and id lines.
        java.util.List<class_2561> lines = new java.util.ArrayList<>();
        lines.add(method_7964());
        method_7909().method_7851(this, player == null ? null : player.method_37908(), lines, context);
        net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback.EVENT.invoker().getTooltip(this, context, lines);
        return lines;
    }

    // copy
    public class_1799 method_7972() {
        if (method_7960())
            return field_8037;
        class_1799 copy = new class_1799(this.item, this.count);
        if (this.nbt != null)
            copy.nbt = this.nbt.method_10553();
        return copy;
    }

    // copyWithCount
    public class_1799 method_46651(int count) {
        class_1799 copy = method_7972();
        copy.method_7939(count);
        return copy;
    }

    // split
    public class_1799 method_7971(int amount) {
        int taken = Math.min(amount, method_7947());
        class_1799 split = method_46651(taken);
        method_7934(taken);
        return split;
    }

    // canCombine
    public static boolean method_31577(class_1799 first, class_1799 second) {
        return first.method_31574(second.method_7909()) && Objects.equals(first.nbt, second.nbt);
    }

    // areItemsEqual
    public static boolean method_7984(class_1799 first, class_1799 second) {
        return first.method_31574(second.method_7909());
    }

    @Override
    public String toString() {
        return method_7947() + " " + method_7909();
    }
}
