package net.minecraft;

// Stand-in for Minecraft's ItemPlacementContext: where a block would go (the clicked block if replaceable, else the one beside the clicked face).
public class class_1750 extends class_1838 {
    private final class_2338 placementPos;
    private boolean canReplaceExisting = true;

    public class_1750(class_1657 player, class_1268 hand, class_1799 stack, class_3965 hit) {
        this(player.method_37908(), player, hand, stack, hit);
    }

    public class_1750(class_1838 context) {
        this(context.method_8045(), context.method_8036(), context.method_20287(), context.method_8041(), context.getHitResult());
    }

    protected class_1750(class_1937 world, class_1657 player, class_1268 hand, class_1799 stack, class_3965 hit) {
        super(world, player, hand, stack, hit);
        this.placementPos = hit.method_17777().method_10093(hit.method_17780());
        this.canReplaceExisting = world.method_8320(hit.method_17777()).method_26166(this);
    }

    // getBlockPos
    @Override
    public class_2338 method_8037() {
        return this.canReplaceExisting ? super.method_8037() : this.placementPos;
    }
}
