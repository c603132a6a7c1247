package net.minecraft;

// Stand-in for Minecraft's FluidBlock: the block form of a flowable fluid; level 0 is the source.
public class class_2404 extends class_2248 {
    public static final class_2758 field_11278 = class_2741.field_12538; // LEVEL
    protected final class_3609 field_11279; // fluid

    public class_2404(class_3609 fluid, class_4970.class_2251 settings) {
        super(settings);
        this.field_11279 = fluid;
        method_9590(method_9564().method_11657(field_11278, 0));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(field_11278);
    }

    @Override
    public class_3610 method_9545(class_2680 state) {
        int level = state.method_11654(field_11278);
        if (level == 0)
            return this.field_11279.method_15751().method_15785();
        class_3610 flowing = this.field_11279.method_15750().method_15785();
        // Levels 8 and above give a flowing level of 1 here; Minecraft's FluidBlock maps them to a
        // falling flowing state of level 8.
        return flowing.method_28498(class_3609.field_15900) ? flowing.method_11657(class_3609.field_15900, 8 - Math.min(level, 7)) : flowing;
    }

    @Override
    public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return class_259.method_1073();
    }
}
