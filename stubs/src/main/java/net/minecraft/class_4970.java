package net.minecraft;

import java.util.Map;

// Stand-in for Minecraft's AbstractBlock: settings and the default behaviour of every block.
public abstract class class_4970 {
    protected final class_4970.class_2251 settings;

    public class_4970(class_4970.class_2251 settings) {
        this.settings = settings;
    }

    // asItem
    public class_1792 method_8389() {
        return class_1792.method_7867((class_2248) this);
    }

    // getOutlineShape
    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return class_259.method_1077();
    }

    // getCollisionShape
    public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return this.settings.collidable ? state.method_26218(world, pos) : class_259.method_1073();
    }

    // onUse
    public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        return class_1269.field_5811;
    }

    // onBlockAdded
    public void method_9615(class_2680 state, class_1937 world, class_2338 pos, class_2680 oldState, boolean notify) {
    }

    // onStateReplaced
    public void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
        if (state.method_31709() && !state.method_27852(newState.method_26204()))
            world.method_8544(pos);
    }

    // neighborUpdate
    public void method_9612(class_2680 state, class_1937 world, class_2338 pos, class_2248 sourceBlock, class_2338 sourcePos, boolean notify) {
    }

    // onEntityCollision
    public void method_9548(class_2680 state, class_1937 world, class_2338 pos, class_1297 entity) {
    }

    // getStateForNeighborUpdate
    public class_2680 method_9559(class_2680 state, class_2350 direction, class_2680 neighborState, class_1936 world, class_2338 pos, class_2338 neighborPos) {
        return state;
    }

    // canPlaceAt
    public boolean method_9558(class_2680 state, class_4538 world, class_2338 pos) {
        return true;
    }

    // getRenderType
    public class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    // getFluidState
    public class_3610 method_9545(class_2680 state) {
        return class_3612.field_15906.method_15785();
    }

    // Stand-in for Minecraft's AbstractBlock.Settings.
    public static class class_2251 {
        class_3620 mapColor = class_3620.field_16008;
        class_2498 soundGroup = class_2498.field_11544;
        float hardness;
        float resistance;
        boolean requiresTool;
        boolean opaque = true;
        boolean collidable = true;
        boolean dropsNothing;
        boolean replaceable;
        boolean air;

        private class_2251() {
        }

        // create
        public static class_4970.class_2251 method_9637() {
            return new class_2251();
        }

        // copy
        public static class_4970.class_2251 method_9630(class_4970 block) {
            class_2251 source = block.settings;
            // Unlike Minecraft's copy, the air flag is not carried over, so a copy of air settings
            // is not air.
            class_2251 copy = new class_2251();
            copy.mapColor = source.mapColor;
            copy.soundGroup = source.soundGroup;
            copy.hardness = source.hardness;
            copy.resistance = source.resistance;
            copy.requiresTool = source.requiresTool;
            copy.opaque = source.opaque;
            copy.collidable = source.collidable;
            copy.dropsNothing = source.dropsNothing;
            copy.replaceable = source.replaceable;
            return copy;
        }

        // nonOpaque
        public class_4970.class_2251 method_22488() {
            this.opaque = false;
            return this;
        }

        // requiresTool
        public class_4970.class_2251 method_29292() {
            this.requiresTool = true;
            return this;
        }

        // mapColor
        public class_4970.class_2251 method_31710(class_3620 color) {
            this.mapColor = color;
            return this;
        }

        // dropsNothing
        public class_4970.class_2251 method_42327() {
            this.dropsNothing = true;
            return this;
        }

        // replaceable
        public class_4970.class_2251 method_51371() {
            this.replaceable = true;
            return this;
        }

        // sounds
        public class_4970.class_2251 method_9626(class_2498 soundGroup) {
            this.soundGroup = soundGroup;
            return this;
        }

        // strength
        public class_4970.class_2251 method_9629(float hardness, float resistance) {
            this.hardness = hardness;
            this.resistance = Math.max(0.0F, resistance);
            return this;
        }

        // strength
        public class_4970.class_2251 method_9632(float strength) {
            return method_9629(strength, strength);
        }

        // noCollision
        public class_4970.class_2251 method_9634() {
            this.collidable = false;
            this.opaque = false;
            return this;
        }

        // air
        public class_4970.class_2251 method_26250() {
            this.air = true;
            return this;
        }
    }

    // Stand-in for Minecraft's AbstractBlock.AbstractBlockState.
    public abstract static class class_4971 extends class_2688<class_2248, class_2680> {
        protected class_4971(class_2248 block, Map<class_2769<?>, Comparable<?>> entries) {
            super(block, entries);
        }

        // getBlock
        public class_2248 method_26204() {
            return this.owner;
        }

        // isOf
        public boolean method_27852(class_2248 block) {
            return this.owner == block;
        }

        // isIn
        public boolean method_26164(class_6862<class_2248> tag) {
            return tag.contains(this.owner);
        }

        // isAir
        public boolean method_26215() {
            return this.owner.settings.air;
        }

        // hasBlockEntity
        public boolean method_31709() {
            return this.owner instanceof class_2343;
        }

        // hasRandomTicks
        public boolean method_26229() {
            // Always false here; Minecraft asks the block whether this state ticks randomly.
            return false;
        }

        // canReplace
        public boolean method_26166(class_1750 context) {
            // Worked out here from the settings, so a block cannot override it as it can
            // Minecraft's canReplace.
            return this.owner.settings.replaceable && (context.method_8041().method_7960() || !context.method_8041().method_31574(this.owner.method_8389()));
        }

        // canPlaceAt
        public boolean method_26184(class_4538 world, class_2338 pos) {
            return this.owner.method_9558((class_2680) this, world, pos);
        }

        // getStateForNeighborUpdate
        public class_2680 method_26191(class_2350 direction, class_2680 neighborState, class_1936 world, class_2338 pos, class_2338 neighborPos) {
            return this.owner.method_9559((class_2680) this, direction, neighborState, world, pos, neighborPos);
        }

        // getFluidState
        public class_3610 method_26227() {
            return this.owner.method_9545((class_2680) this);
        }

        // getOutlineShape
        public class_265 method_26218(class_1922 world, class_2338 pos) {
            return this.owner.method_9530((class_2680) this, world, pos, class_3726.method_16194());
        }

        // onUse
        public class_1269 method_26174(class_1937 world, class_1657 player, class_1268 hand, class_3965 hit) {
            return this.owner.method_9534((class_2680) this, world, hit.method_17777(), player, hand, hit);
        }

        // onEntityCollision
        public void method_26178(class_1937 world, class_2338 pos, class_1297 entity) {
            this.owner.method_9548((class_2680) this, world, pos, entity);
        }
    }
}
