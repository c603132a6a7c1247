package net.minecraft;

// Stand-in for Minecraft's BlockHitResult.
public class class_3965 extends class_239 {
    private final class_243 pos;
    private final class_2350 side;
    private final class_2338 blockPos;
    private final boolean insideBlock;
    private final boolean missed;

    public class_3965(class_243 pos, class_2350 side, class_2338 blockPos, boolean insideBlock) {
        this(false, pos, side, blockPos, insideBlock);
    }

    public class_3965(boolean missed, class_243 pos, class_2350 side, class_2338 blockPos, boolean insideBlock) {
        this.missed = missed;
        this.pos = pos;
        this.side = side;
        this.blockPos = blockPos;
        this.insideBlock = insideBlock;
    }

    @Override
    public class_240 method_17783() {
        return this.missed ? class_240.field_1333 : class_240.field_1332;
    }

    // getBlockPos
    public class_2338 method_17777() {
        return this.blockPos;
    }

    // getSide
    public class_2350 method_17780() {
        return this.side;
    }
}
