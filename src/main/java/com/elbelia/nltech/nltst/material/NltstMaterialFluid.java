/*
 * Defines a material fluid that is built as two instances, one still and one flowing, which
 * bindPair links to each other. Flow speed, level drop per block and blast resistance come from
 * the constructor. The bucket item and the placed block are looked up in NltstMaterialRegistry by
 * material id on each call, with fixed fallbacks when nothing is registered. A thread-local flag
 * carries the still or flowing choice into method_15775, which may run before the still field is
 * assigned.
 */
package com.elbelia.nltech.nltst.material;

import net.minecraft.class_1792;
import net.minecraft.class_1802;
import net.minecraft.class_1922;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2404;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2769;
import net.minecraft.class_2960;
import net.minecraft.class_3609;
import net.minecraft.class_3610;
import net.minecraft.class_3611;
import net.minecraft.class_4538;

import org.jetbrains.annotations.Nullable;

public class NltstMaterialFluid extends class_3609 {
    private final class_2960 materialId;
    private final boolean still;
    private final int tickRate;
    private final int levelDecreasePerBlock;
    private final float blastResistance;
    @Nullable
    private NltstMaterialFluid stillFluid;
    @Nullable
    private NltstMaterialFluid flowingFluid;
    /**
     * Per-thread, so fluids built at the same time on different threads cannot read each other's
     * flag.
     */
    private static final ThreadLocal<Boolean> CONSTRUCTING_STILL = new ThreadLocal<>();

    public NltstMaterialFluid(
            class_2960 materialId,
            boolean still,
            int tickRate,
            int levelDecreasePerBlock,
            float blastResistance
    ) {
        // markConstructing runs while the arguments are evaluated, so the flag is set before the
        // private constructor's implicit superclass call begins.
        this(materialId, still, tickRate, levelDecreasePerBlock, blastResistance, markConstructing(still));
    }

    private NltstMaterialFluid(
            class_2960 materialId,
            boolean still,
            int tickRate,
            int levelDecreasePerBlock,
            float blastResistance,
            boolean marked
    ) {
        // Cleared once superclass construction has finished, so any later method_15775 call falls
        // back to the still field.
        CONSTRUCTING_STILL.remove();
        this.materialId = materialId;
        this.still = still;
        this.tickRate = tickRate;
        this.levelDecreasePerBlock = levelDecreasePerBlock;
        this.blastResistance = blastResistance;
    }

    private static boolean markConstructing(boolean still) {
        CONSTRUCTING_STILL.set(still);
        return still;
    }

    /**
     * Call this on both instances with the same pair; until then method_15751 and method_15750
     * return this, and method_15780 matches only the fluid itself.
     */
    public void bindPair(NltstMaterialFluid stillFluid, NltstMaterialFluid flowingFluid) {
        this.stillFluid = stillFluid;
        this.flowingFluid = flowingFluid;
    }

    @Override
    public class_3611 method_15751() {
        return this.stillFluid == null ? this : this.stillFluid;
    }

    @Override
    public class_3611 method_15750() {
        return this.flowingFluid == null ? this : this.flowingFluid;
    }

    @Override
    public class_1792 method_15774() {
        NltstMaterialRegistry.RegisteredContent content = NltstMaterialRegistry.findRegisteredContent(this.materialId);
        // Looked up on every call; with no registered content or no bucket item,
        // class_1802.field_8162 is returned.
        return content != null && content.bucketItem() != null ? content.bucketItem() : class_1802.field_8162;
    }

    @Override
    protected boolean method_15737(class_1937 world) {
        return false;
    }

    @Override
    protected void method_15730(class_1936 world, class_2338 pos, class_2680 state) {
        if (world instanceof class_1937 liveWorld) {
            // Other world kinds skip class_2248.method_9497.
            class_2248.method_9497(state, liveWorld, pos);
        }
    }

    @Override
    protected int method_15733(class_4538 world) {
        return 4;
    }

    @Override
    protected boolean method_15777(class_3610 state, class_1922 world, class_2338 pos, class_3611 fluid, class_2350 direction) {
        return false;
    }

    @Override
    protected int method_15739(class_4538 world) {
        return this.levelDecreasePerBlock;
    }

    @Override
    public int method_15789(class_4538 world) {
        return this.tickRate;
    }

    @Override
    protected float method_15784() {
        return this.blastResistance;
    }

    @Override
    public boolean method_15780(class_3611 fluid) {
        return fluid == this.method_15751() || fluid == this.method_15750();
    }

    @Override
    protected class_2680 method_15790(class_3610 state) {
        NltstMaterialRegistry.RegisteredContent content = NltstMaterialRegistry.findRegisteredContent(this.materialId);
        // The block state takes its class_2404.field_11278 value from method_15741(state); with no
        // registered fluid block, the default state of class_2246.field_10124 is used.
        return content != null && content.fluidBlock() != null
                ? content.fluidBlock().method_9564().method_11657(class_2404.field_11278, method_15741(state))
                : class_2246.field_10124.method_9564();
    }

    @Override
    public boolean method_15793(class_3610 state) {
        return this.still;
    }

    @Override
    public int method_15779(class_3610 state) {
        // Still instances always report 8; flowing instances read the level from their own state.
        return this.still ? 8 : state.method_11654(field_15900);
    }

    @Override
    protected void method_15775(class_2689.class_2690<class_3611, class_3610> builder) {
        super.method_15775(builder);
        Boolean constructingStill = CONSTRUCTING_STILL.get();
        // The thread-local flag takes priority over the still field. Only non-still instances add
        // class_2741.field_12490; still instances keep the superclass properties alone.
        if (!(constructingStill != null ? constructingStill : this.still)) {
            builder.method_11667(new class_2769[]{class_2741.field_12490});
        }
    }

    public class_2960 materialId() {
        return this.materialId;
    }

    @Nullable
    public static NltstMaterialFluid asMaterialFluid(class_3611 fluid) {
        return fluid instanceof NltstMaterialFluid materialFluid ? materialFluid : null;
    }
}
