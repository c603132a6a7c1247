package net.minecraft;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

// Stand-in for Minecraft's Entity: a position in a world, velocity, fire, command tags, and the movement multiplier a block sets.
public abstract class class_1297 implements class_1275, class_5568, class_7265 {
    private static final AtomicInteger CURRENT_ID = new AtomicInteger();
    private static final class_8109 DAMAGE_SOURCES = new class_8109();
    private final int id = CURRENT_ID.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private class_1937 world;
    private double x;
    private double y;
    private double z;
    private class_243 velocity = new class_243(0.0, 0.0, 0.0);
    private class_243 movementMultiplier = new class_243(1.0, 1.0, 1.0);
    private final Set<String> commandTags = new HashSet<>();
    private int fireTicks;
    private boolean removed;
    private boolean sneaking;
    private float yaw;
    private float pitch;

    protected class_1297(class_1937 world) {
        this.world = world;
    }

    @Override
    public int method_5628() {
        return this.id;
    }

    @Override
    public UUID method_5667() {
        return this.uuid;
    }

    @Override
    public class_1937 method_37908() {
        return this.world;
    }

    public void setWorld(class_1937 world) {
        this.world = world;
    }

    // setPosition
    public void method_5814(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setPosition(double x, double y, double z) {
        method_5814(x, y, z);
    }

    @Override
    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(this.x), (int) Math.floor(this.y), (int) Math.floor(this.z));
    }

    // squaredDistanceTo
    public double method_5649(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    // setYaw
    public void method_36456(float yaw) {
        this.yaw = yaw;
    }

    // setPitch
    public void method_36457(float pitch) {
        this.pitch = pitch;
    }

    // raycast: steps from a standing player's eyes along the look direction to the first block
    // (liquids only when includeFluids), as a full cube.
    public class_239 method_5745(double maxDistance, float tickDelta, boolean includeFluids) {
        // tickDelta is ignored. A hit's position is the first 0.01 step inside the block, not the
        // exact face point. A miss reports the eye's block facing up, whereas Minecraft reports
        // the end point's block with a side facing back toward the eyes.
        double yawRad = Math.toRadians(this.yaw);
        double pitchRad = Math.toRadians(this.pitch);
        double dx = -Math.sin(yawRad) * Math.cos(pitchRad);
        double dy = -Math.sin(pitchRad);
        double dz = Math.cos(yawRad) * Math.cos(pitchRad);
        double eyeY = this.y + 1.62;
        class_2338 previous = null;
        for (double t = 0.0; t <= maxDistance; t += 0.01) {
            class_243 at = new class_243(this.x + dx * t, eyeY + dy * t, this.z + dz * t);
            class_2338 pos = new class_2338((int) Math.floor(at.field_1352), (int) Math.floor(at.field_1351), (int) Math.floor(at.field_1350));
            class_2680 state = this.world.method_8320(pos);
            if (!pos.equals(previous) && !state.method_26215() && (includeFluids || !(state.method_26204() instanceof class_2404))) {
                class_2350 side = class_2350.field_11036;
                for (class_2350 direction : class_2350.values())
                    if (previous != null && pos.method_10069(direction.method_10148(), direction.method_10164(), direction.method_10165()).equals(previous))
                        side = direction;
                return new class_3965(at, side, pos, false);
            }
            previous = pos;
        }
        return new class_3965(true, new class_243(this.x + dx * maxDistance, eyeY + dy * maxDistance, this.z + dz * maxDistance), class_2350.field_11036, new class_2338((int) Math.floor(this.x), (int) Math.floor(eyeY), (int) Math.floor(this.z)), false);
    }

    // getHorizontalFacing
    public class_2350 method_5735() {
        class_2350[] byHorizontal = {class_2350.field_11035, class_2350.field_11039, class_2350.field_11043, class_2350.field_11034};
        return byHorizontal[class_3532.method_15357(this.yaw / 90.0 + 0.5) & 3];
    }

    // getVelocity
    public class_243 method_18798() {
        return this.velocity;
    }

    // setVelocity
    public void method_18799(class_243 velocity) {
        this.velocity = velocity;
    }

    // slowMovement
    public void method_5844(class_2680 state, class_243 multiplier) {
        this.movementMultiplier = multiplier;
    }

    /** The multiplier a block set this tick (1, 1, 1 when none). */
    public class_243 getMovementMultiplier() {
        return this.movementMultiplier;
    }

    // isFireImmune
    public boolean method_5753() {
        // Always false here, whereas Minecraft reads it from the entity type.
        return false;
    }

    // setOnFireFor
    public void method_5639(int seconds) {
        this.fireTicks = Math.max(this.fireTicks, seconds * 20);
    }

    // getFireTicks
    public int method_20802() {
        return this.fireTicks;
    }

    // getDamageSources
    public class_8109 method_48923() {
        return DAMAGE_SOURCES;
    }

    // damage
    public boolean method_5643(class_1282 source, float amount) {
        return false;
    }

    // getCommandTags
    public Set<String> method_5752() {
        return this.commandTags;
    }

    // addCommandTag
    public boolean method_5780(String tag) {
        return this.commandTags.size() < 1024 && this.commandTags.add(tag);
    }

    // isSneaking
    public boolean method_5715() {
        return this.sneaking;
    }

    // setSneaking
    public void method_5660(boolean sneaking) {
        this.sneaking = sneaking;
    }

    // isInSneakingPose
    public boolean method_18276() {
        // Same as the sneaking flag here, whereas Minecraft checks for the crouching pose.
        return this.sneaking;
    }

    // isSpectator
    public boolean method_7325() {
        return false;
    }

    @Override
    public boolean method_31481() {
        return this.removed;
    }

    // dropStack
    public class_1542 method_5775(class_1799 stack) {
        if (stack.method_7960() || this.world.field_9236)
            return null;
        class_1542 item = new class_1542(this.world, this.x, this.y, this.z, stack);
        item.method_6988();
        this.world.method_8649(item);
        return item;
    }

    /** One entity tick: burning and the block movement multiplier wear off. */
    public void tick() {
        // Fire only counts down here, with no burn damage, whereas Minecraft's base tick also
        // hurts a burning entity every 20 ticks.
        if (this.fireTicks > 0)
            this.fireTicks--;
        this.movementMultiplier = new class_243(1.0, 1.0, 1.0);
    }

    @Override
    public class_2561 method_5477() {
        // Uses the Java class's simple name, whereas Minecraft gives the custom name or the entity
        // type's name.
        return class_2561.method_43470(getClass().getSimpleName());
    }
}
