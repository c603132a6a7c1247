package net.minecraft;

// Stand-in for Minecraft's LivingEntity: health, the two hands, the hand in use.
public abstract class class_1309 extends class_1297 {
    private float health = 20.0F;
    private class_1268 activeHand;
    private class_1799 activeItemStack = class_1799.field_8037;
    private int itemUseTimeLeft;
    private final class_5819 random = class_5819.method_43049(method_5628());

    protected class_1309(class_1937 world) {
        super(world);
    }

    // getStackInHand
    public abstract class_1799 method_5998(class_1268 hand);

    // setStackInHand
    public abstract void method_6122(class_1268 hand, class_1799 stack);

    // getHealth
    public float method_6032() {
        return this.health;
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (source.isFire() && method_5753())
            return false;
        // Health drops at once by the full amount, whereas Minecraft also applies armor, a hurt
        // cooldown and death.
        this.health = Math.max(0.0F, this.health - amount);
        return true;
    }

    // setCurrentHand
    public void method_6019(class_1268 hand) {
        // Restarts use even while an item is already in use, whereas Minecraft ignores the call
        // then.
        this.activeHand = hand;
        this.activeItemStack = method_5998(hand);
        this.itemUseTimeLeft = this.activeItemStack.method_7960() ? 0 : this.activeItemStack.method_7909().method_7881(this.activeItemStack);
    }

    /** One living tick: the item in use counts down while still held and, at zero, finishes using on the server. */
    @Override
    public void tick() {
        super.tick();
        if (this.activeItemStack.method_7960())
            return;
        if (method_5998(this.activeHand) != this.activeItemStack) {
            this.activeItemStack = class_1799.field_8037;
            return;
        }
        if (--this.itemUseTimeLeft == 0 && !method_37908().field_9236) {
            class_1799 used = this.activeItemStack;
            this.activeItemStack = class_1799.field_8037;
            class_1799 result = used.method_7909().method_7861(used, method_37908(), this);
            if (result != used)
                method_6122(this.activeHand, result);
        }
    }

    // getRandom
    public class_5819 method_6051() {
        return this.random;
    }

    // sendToolBreakStatus
    public void method_20236(class_1268 hand) {
    }
}
