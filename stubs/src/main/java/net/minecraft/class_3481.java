package net.minecraft;

// Stand-in for Minecraft's BlockTags (their members come from the data pack's tags/blocks files).
public final class class_3481 {
    public static final class_6862<class_2248> field_15475 = of("logs"); // LOGS
    public static final class_6862<class_2248> field_15503 = of("leaves"); // LEAVES
    public static final class_6862<class_2248> field_29822 = of("dirt"); // DIRT
    public static final class_6862<class_2248> field_28992 = of("stone_ore_replaceables"); // STONE_ORE_REPLACEABLES
    public static final class_6862<class_2248> field_28993 = of("deepslate_ore_replaceables"); // DEEPSLATE_ORE_REPLACEABLES

    private class_3481() {
    }

    private static class_6862<class_2248> of(String id) {
        return class_6862.method_40092(class_7924.field_41254, new class_2960(id));
    }
}
