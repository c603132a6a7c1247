/*
 * Stub screen handler with slots and property delegates, but no cursor stack and no tracked-stack
 * lists.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

// Stand-in for Minecraft's ScreenHandler: slots and integer properties, with Minecraft's shift-click insertion.
public abstract class class_1703 {
    public final class_2371<class_1735> field_7761 = class_2371.method_10211(); // slots
    public final int field_7763; // syncId
    private final class_3917<?> type;
    private final List<class_3913> properties = new ArrayList<>();

    protected class_1703(class_3917<?> type, int syncId) {
        this.type = type;
        this.field_7763 = syncId;
    }

    // getType
    public class_3917<?> method_17358() {
        if (this.type == null)
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        return this.type;
    }

    // checkSize
    public static void method_17359(class_1263 inventory, int expectedSize) {
        if (inventory.method_5439() < expectedSize)
            throw new IllegalArgumentException("Container size " + inventory.method_5439() + " is smaller than expected " + expectedSize);
    }

    // checkDataCount
    public static void method_17361(class_3913 data, int expectedCount) {
        if (data.method_17389() < expectedCount)
            throw new IllegalArgumentException("Container data count " + data.method_17389() + " is smaller than expected " + expectedCount);
    }

    // addSlot
    protected class_1735 method_7621(class_1735 slot) {
        // Only assigns the id and appends the slot. Minecraft also records the slot in its
        // tracked-stack lists for syncing.
        slot.field_7874 = this.field_7761.size();
        this.field_7761.add(slot);
        return slot;
    }

    // addProperties
    protected void method_17360(class_3913 properties) {
        this.properties.add(properties);
    }

    // getSlot
    public class_1735 method_7611(int index) {
        return this.field_7761.get(index);
    }

    // setProperty
    public void method_7606(int id, int value) {
        for (class_3913 delegate : this.properties) {
            if (id < delegate.method_17389()) {
                delegate.method_17391(id, value);
                return;
            }
            id -= delegate.method_17389();
        }
    }

    /** What sendContentUpdates tells the client: each slot's stack and each property, copied into the client's handler. */
    public void copyStateTo(class_1703 client) {
        for (int i = 0; i < Math.min(this.field_7761.size(), client.field_7761.size()); i++)
            client.field_7761.get(i).method_48931(this.field_7761.get(i).method_7677().method_7972());
        int id = 0;
        for (class_3913 delegate : this.properties)
            for (int i = 0; i < delegate.method_17389(); i++)
                client.method_7606(id++, delegate.method_17390(i));
    }

    // canUse
    public abstract boolean method_7597(class_1657 player);

    // quickMove
    public abstract class_1799 method_7601(class_1657 player, int slot);

    // onClosed
    public void method_7595(class_1657 player) {
    }

    // insertItem
    protected boolean method_7616(class_1799 stack, int startIndex, int endIndex, boolean fromLast) {
        boolean inserted = false;
        int i = fromLast ? endIndex - 1 : startIndex;
        if (stack.method_7946()) {
            while (!stack.method_7960() && (fromLast ? i >= startIndex : i < endIndex)) {
                class_1735 slot = this.field_7761.get(i);
                class_1799 existing = slot.method_7677();
                if (!existing.method_7960() && class_1799.method_31577(stack, existing)) {
                    int total = existing.method_7947() + stack.method_7947();
                    int max = Math.min(slot.method_7676(existing), stack.method_7914());
                    if (total <= max) {
                        stack.method_7939(0);
                        existing.method_7939(total);
                        slot.method_7668();
                        inserted = true;
                    } else if (existing.method_7947() < max) {
                        stack.method_7934(max - existing.method_7947());
                        existing.method_7939(max);
                        slot.method_7668();
                        inserted = true;
                    }
                }
                i += fromLast ? -1 : 1;
            }
        }
        if (!stack.method_7960()) {
            i = fromLast ? endIndex - 1 : startIndex;
            while (fromLast ? i >= startIndex : i < endIndex) {
                class_1735 slot = this.field_7761.get(i);
                if (slot.method_7677().method_7960() && slot.method_7680(stack)) {
                    int max = slot.method_7676(stack);
                    slot.method_48931(stack.method_7971(Math.min(stack.method_7947(), max)));
                    slot.method_7668();
                    inserted = true;
                    break;
                }
                i += fromLast ? -1 : 1;
            }
        }
        return inserted;
    }
}
