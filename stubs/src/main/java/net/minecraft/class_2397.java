package net.minecraft;

// Stand-in for Minecraft's LeavesBlock (its persistent flag: true when a player placed it).
public class class_2397 extends class_2248 {
    public static final class_2746 field_11200 = class_2741.field_12508; // PERSISTENT

    public class_2397(class_4970.class_2251 settings) {
        super(settings);
        method_9590(method_9564().method_11657(field_11200, false));
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(field_11200);
    }

    @Override
    public class_2680 method_9605(class_1750 context) {
        return method_9564().method_11657(field_11200, true);
    }
}
