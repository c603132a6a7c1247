package net.minecraft;

// Stand-in for Minecraft's Random: a seeded random source.
public interface class_5819 {
    // nextInt
    int method_43048(int bound);

    // nextLong
    long method_43055();

    // nextBoolean
    boolean method_43056();

    // nextFloat
    float method_43057();

    // nextDouble
    double method_43058();

    // create
    static class_5819 method_43049(long seed) {
        java.util.Random random = new java.util.Random(seed);
        return new class_5819() {
            @Override
            public int method_43048(int bound) {
                return random.nextInt(bound);
            }

            @Override
            public long method_43055() {
                return random.nextLong();
            }

            @Override
            public boolean method_43056() {
                return random.nextBoolean();
            }

            @Override
            public float method_43057() {
                return random.nextFloat();
            }

            @Override
            public double method_43058() {
                return random.nextDouble();
            }
        };
    }
}
