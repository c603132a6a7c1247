package net.minecraft;

// Stand-in for Minecraft's BlockEntity.
public abstract class class_2586 {
    private final class_2591<?> type;
    protected class_1937 field_11863; // world
    protected final class_2338 field_11867; // pos
    private class_2680 cachedState;
    private boolean removed;
    private boolean dirty;

    public class_2586(class_2591<?> type, class_2338 pos, class_2680 state) {
        this.type = type;
        this.field_11867 = pos.method_10062();
        this.cachedState = state;
    }

    // getType
    public class_2591<?> method_11017() {
        return this.type;
    }

    // setWorld
    public void method_31662(class_1937 world) {
        this.field_11863 = world;
    }

    // getPos
    public class_2338 method_11016() {
        return this.field_11867;
    }

    // getCachedState
    public class_2680 method_11010() {
        return this.cachedState;
    }

    // setCachedState
    public void method_31664(class_2680 state) {
        this.cachedState = state;
    }

    // readNbt
    public void method_11014(class_2487 nbt) {
    }

    // writeNbt
    protected void method_11007(class_2487 nbt) {
    }

    // createNbt
    public final class_2487 method_38244() {
        class_2487 nbt = new class_2487();
        method_11007(nbt);
        return nbt;
    }

    // toInitialChunkDataNbt
    public class_2487 method_16887() {
        return new class_2487();
    }

    // toUpdatePacket
    public class_2596<class_2602> method_38235() {
        return null;
    }

    // markDirty
    public void method_5431() {
        // Here marking dirty only sets this flag and flags the chunk for saving; Minecraft's
        // BlockEntity also updates nearby comparators when the cached state is not air.
        this.dirty = true;
        if (this.field_11863 != null)
            this.field_11863.method_8500(this.field_11867).method_12008(true);
    }

    public boolean isDirty() {
        return this.dirty;
    }

    // isRemoved
    public boolean method_11015() {
        return this.removed;
    }

    // markRemoved
    public void method_11012() {
        this.removed = true;
    }
}
