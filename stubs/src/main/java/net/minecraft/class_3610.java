package net.minecraft;

import java.util.Map;

// Stand-in for Minecraft's FluidState.
public final class class_3610 extends class_2688<class_3611, class_3610> {
    public class_3610(class_3611 fluid, Map<class_2769<?>, Comparable<?>> entries) {
        super(fluid, entries);
    }

    // isEmpty
    public boolean method_15769() {
        return this.owner.method_15794();
    }

    // isStill
    public boolean method_15771() {
        return this.owner.method_15793(this);
    }

    // getLevel
    public int method_15761() {
        return this.owner.method_15779(this);
    }

    // getBlockState
    public class_2680 method_15759() {
        return this.owner.method_15790(this);
    }
}
