package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;

// Stand-in for Minecraft's PlayerEntity: inventory, abilities, the open screen handler and the chat lines sent to it.
public abstract class class_1657 extends class_1309 {
    private final class_1661 inventory;
    private final class_1656 abilities = new class_1656();
    public class_1703 field_7512; // currentScreenHandler
    /** Messages sent to this player, in order. */
    public final List<Message> messages = new ArrayList<>();

    /** A chat line, or an action-bar line when overlay is true. */
    public record Message(class_2561 text, boolean overlay) {
    }

    protected class_1657(class_1937 world, class_1661 sharedInventory) {
        super(world);
        this.inventory = sharedInventory != null ? sharedInventory : new class_1661(this);
    }

    // getInventory
    public class_1661 method_31548() {
        return this.inventory;
    }

    // getAbilities
    public class_1656 method_31549() {
        return this.abilities;
    }

    // isCreative
    public boolean method_7337() {
        return this.abilities.field_7477;
    }

    @Override
    public class_1799 method_5998(class_1268 hand) {
        return hand == class_1268.field_5808 ? this.inventory.method_7391() : this.inventory.field_7544.get(0);
    }

    @Override
    public void method_6122(class_1268 hand, class_1799 stack) {
        if (hand == class_1268.field_5808)
            this.inventory.field_7547.set(this.inventory.field_7545, stack);
        else
            this.inventory.field_7544.set(0, stack);
    }

    // giveItemStack
    public boolean method_7270(class_1799 stack) {
        return this.inventory.method_7394(stack);
    }

    // dropItem
    public class_1542 method_7328(class_1799 stack, boolean retainOwnership) {
        // Drops the stack at the feet with no throw and ignores retainOwnership, whereas Minecraft
        // throws it from near the eyes along the look direction.
        return method_5775(stack);
    }

    // sendMessage
    public void method_7353(class_2561 message, boolean overlay) {
        this.messages.add(new Message(message, overlay));
    }

    // openHandledScreen
    public OptionalInt method_17355(class_3908 factory) {
        return OptionalInt.empty();
    }

    // closeHandledScreen
    public void method_7346() {
        if (this.field_7512 != null)
            this.field_7512.method_7595(this);
        // Leaves the handler null, whereas Minecraft falls back to the player's own inventory
        // handler, so it is never null there.
        this.field_7512 = null;
    }

    @Override
    public class_2561 method_5477() {
        return class_2561.method_43470("Player");
    }
}
