/*
 * Places only on the server and skips Minecraft's entity-collision check, onPlaced call and
 * placement sound.
 */
package net.minecraft;

// Stand-in for Minecraft's BlockItem: places its block where a player uses it.
public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block, class_1792.class_1793 settings) {
        super(settings);
        this.block = block;
        class_1792.field_8003.put(block, this);
    }

    // getBlock
    public class_2248 method_7711() {
        return this.block;
    }

    @Override
    public String method_7876() {
        class_2960 id = class_7923.field_41175.method_10221(this.block);
        return "block." + id.method_12836() + "." + id.method_12832().replace('/', '.');
    }

    @Override
    public class_1269 method_7884(class_1838 context) {
        class_1750 placement = new class_1750(context);
        class_1937 world = placement.method_8045();
        class_2338 pos = placement.method_8037();
        if (!world.method_8320(pos).method_26166(placement))
            return class_1269.field_5814;
        class_2680 state = this.block.method_9605(placement);
        if (state == null || !state.method_26184(world, pos))
            return class_1269.field_5814;
        if (!world.field_9236) {
            world.method_8652(pos, state, 11);
            class_1657 player = placement.method_8036();
            if (player == null || !player.method_31549().field_7477)
                placement.method_8041().method_7934(1);
        }
        return class_1269.method_29236(world.field_9236);
    }
}
