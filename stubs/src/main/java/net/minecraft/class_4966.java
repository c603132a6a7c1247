package net.minecraft;

// Stand-in for Minecraft's VerticalBlockSample: one column of block states from the bottom of the world.
public class class_4966 {
    private final int startY;
    private final class_2680[] states;

    public class_4966(int startY, class_2680[] states) {
        this.startY = startY;
        this.states = states;
    }

    // getState
    public class_2680 method_32892(int y) {
        int index = y - this.startY;
        return index >= 0 && index < this.states.length ? this.states[index] : class_2246.field_10124.method_9564();
    }
}
