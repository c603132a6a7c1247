/*
 * Dirty flag only, without Minecraft's file save.
 */
package net.minecraft;

// Stand-in for Minecraft's PersistentState.
public abstract class class_18 {
    private boolean dirty;

    // writeNbt
    public abstract class_2487 method_75(class_2487 nbt);

    // markDirty
    public void method_80() {
        this.dirty = true;
    }

    // setDirty
    public void method_78(boolean dirty) {
        this.dirty = dirty;
    }

    // isDirty
    public boolean method_79() {
        return this.dirty;
    }
}
