package net.minecraft;

// Stand-in for Minecraft's FlowableFluid (the stand-in does not simulate flow).
public abstract class class_3609 extends class_3611 {
    public static final class_2758 field_15900 = class_2741.field_12490; // LEVEL

    // getFlowing
    public abstract class_3611 method_15750();

    // getStill
    public abstract class_3611 method_15751();

    // isInfinite
    protected abstract boolean method_15737(class_1937 world);

    // beforeBreakingBlock
    protected abstract void method_15730(class_1936 world, class_2338 pos, class_2680 state);

    // getFlowSpeed
    protected abstract int method_15733(class_4538 world);

    // getLevelDecreasePerBlock
    protected abstract int method_15739(class_4538 world);

    // getBlockStateLevel
    protected static int method_15741(class_3610 state) {
        return state.method_15771() ? 0 : 8 - Math.min(state.method_15761(), 8);
    }
}
