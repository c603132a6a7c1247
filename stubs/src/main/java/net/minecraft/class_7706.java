package net.minecraft;

// Stand-in for Minecraft's ItemGroups.
public class class_7706 {
    public static final class_5321<class_1761> field_40197 = key("functional_blocks"); // FUNCTIONAL
    public static final class_5321<class_1761> field_41062 = key("ingredients"); // INGREDIENTS
    public static final class_5321<class_1761> field_41060 = key("tools_and_utilities"); // TOOLS
    public static final class_5321<class_1761> field_40743 = key("natural_blocks"); // NATURAL

    private class_7706() {
    }

    private static class_5321<class_1761> key(String id) {
        return class_5321.method_29179(class_7924.field_44688, new class_2960(id));
    }
}
