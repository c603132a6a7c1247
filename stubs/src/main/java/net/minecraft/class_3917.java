package net.minecraft;

// Stand-in for Minecraft's ScreenHandlerType.
public class class_3917<T extends class_1703> {
    private final class_3917.class_3918<T> factory;

    public class_3917(class_3917.class_3918<T> factory) {
        this.factory = factory;
    }

    // create
    public T create(int syncId, class_1661 playerInventory) {
        return this.factory.create(syncId, playerInventory);
    }

    // Stand-in for Minecraft's ScreenHandlerType.Factory.
    @FunctionalInterface
    public interface class_3918<T extends class_1703> {
        T create(int syncId, class_1661 playerInventory);
    }
}
