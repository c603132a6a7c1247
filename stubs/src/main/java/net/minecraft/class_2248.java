package net.minecraft;

// Stand-in for Minecraft's Block: builds its states from appendProperties; every state gets a raw id in STATE_IDS.
public class class_2248 extends class_4970 implements class_1935 {
    public static final class_2361<class_2680> field_10651 = new class_2361<>(); // STATE_IDS
    protected final class_2689<class_2248, class_2680> field_10647; // stateManager
    private class_2680 defaultState;

    public class_2248(class_4970.class_2251 settings) {
        super(settings);
        class_2689.class_2690<class_2248, class_2680> builder = new class_2689.class_2690<>(this);
        this.method_9515(builder);
        this.field_10647 = builder.method_11668(class_2680::new);
        this.method_9590(this.field_10647.method_11664());
        // States get raw ids as each block is constructed, registered or not, whereas Minecraft
        // numbers them in registry order once all blocks are registered.
        for (class_2680 state : this.field_10647.method_11662())
            field_10651.method_10205(state);
    }

    // appendProperties
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
    }

    // getStateManager
    public class_2689<class_2248, class_2680> method_9595() {
        return this.field_10647;
    }

    // getDefaultState
    public final class_2680 method_9564() {
        return this.defaultState;
    }

    // setDefaultState
    protected final void method_9590(class_2680 state) {
        this.defaultState = state;
    }

    // getPlacementState
    public class_2680 method_9605(class_1750 context) {
        return method_9564();
    }

    // getRawIdFromState
    public static int method_9507(class_2680 state) {
        if (state == null)
            return 0;
        int id = field_10651.method_10206(state);
        return id == -1 ? 0 : id;
    }

    // getStateFromRawId
    public static class_2680 method_9531(int rawId) {
        class_2680 state = field_10651.method_10200(rawId);
        return state == null ? class_2246.field_10124.method_9564() : state;
    }

    // createCuboidShape
    public static class_265 method_9541(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        return class_259.method_1081(minX / 16.0, minY / 16.0, minZ / 16.0, maxX / 16.0, maxY / 16.0, maxZ / 16.0);
    }

    // dropStacks
    public static void method_9497(class_2680 state, class_1937 world, class_2338 pos) {
        // Drops one stack of the block's own item instead of rolling its loot table as Minecraft
        // does.
        if (world instanceof class_3218 && !state.method_26204().settings.dropsNothing) {
            class_1792 item = state.method_26204().method_8389();
            if (item != class_1802.field_8162)
                world.method_8649(new class_1542(world, pos.method_10263() + 0.5, pos.method_10264() + 0.5, pos.method_10260() + 0.5, new class_1799(item)));
        }
    }

    @Override
    public String toString() {
        return "Block{" + class_7923.field_41175.method_10221(this) + "}";
    }
}
