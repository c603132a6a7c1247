package net.minecraft;

// Stand-in for Minecraft's Fluids.
public class class_3612 {
    public static final class_3611 field_15906 = class_2378.method_10230(class_7923.field_41173, new class_2960("empty"), new class_3611() { // EMPTY
        @Override
        protected boolean method_15794() {
            return true;
        }

        @Override
        public class_1792 method_15774() {
            return class_1802.field_8162;
        }

        @Override
        protected boolean method_15777(class_3610 state, class_1922 world, class_2338 pos, class_3611 fluid, class_2350 direction) {
            return true;
        }

        @Override
        public int method_15789(class_4538 world) {
            return 0;
        }

        @Override
        protected float method_15784() {
            return 0.0F;
        }

        @Override
        protected class_2680 method_15790(class_3610 state) {
            return class_2246.field_10124.method_9564();
        }

        @Override
        public boolean method_15793(class_3610 state) {
            return false;
        }

        @Override
        public int method_15779(class_3610 state) {
            return 0;
        }
    });

    private class_3612() {
    }
}
