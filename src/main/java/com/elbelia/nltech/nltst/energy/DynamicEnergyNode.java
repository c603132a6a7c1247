/*
 * Describes a block that joins the dynamic energy network, where each side may expose a storage
 * and the other methods are per-side hooks with inert defaults. Connection, insertion and
 * extraction all default to whether that side returns a storage. The priority band defaults to 0,
 * the grade profiles to null and the operating envelope to OperatingEnvelope.DEFAULT. The tick
 * hooks and the transfer-check callback do nothing by default.
 */
package com.elbelia.nltech.nltst.energy;

import com.elbelia.nltech.nltst.world.OperatingEnvelope;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_3218;

import org.jetbrains.annotations.Nullable;

public interface DynamicEnergyNode {
    @Nullable
    DynamicEnergyStorage getDynamicEnergyStorage(class_2350 side);

    default boolean canConnectDynamicEnergy(class_2350 side) {
        return getDynamicEnergyStorage(side) != null;
    }

    default boolean canInsertDynamicEnergy(class_2350 side) {
        return canConnectDynamicEnergy(side);
    }

    default boolean canExtractDynamicEnergy(class_2350 side) {
        return canConnectDynamicEnergy(side);
    }

    default void prepareDynamicEnergyNode(class_3218 world, class_2338 pos, long tick) {
    }

    default void finishDynamicEnergyNode(class_3218 world, class_2338 pos, long tick,
                                         double incoming, double outgoing,
                                         double losses) {
    }

    default OperatingEnvelope getDynamicEnergyOperatingEnvelope(class_2350 side) {
        return OperatingEnvelope.DEFAULT;
    }

    default int getDynamicEnergyPriorityBand(class_2350 side, DynamicEnergyGrade.EndpointRole role) {
        return 0;
    }

    @Nullable
    default DynamicEnergyGrade.InputProfile getDynamicEnergyInputGradeProfile(class_2350 side) {
        return null;
    }

    @Nullable
    default DynamicEnergyGrade.OutputProfile getDynamicEnergyOutputGradeProfile(class_2350 side) {
        return null;
    }

    default void onDynamicEnergyTransferCheck(class_3218 world, class_2338 pos, class_2350 side,
                                              DynamicEnergyGrade.EndpointRole role,
                                              DynamicEnergyGrade.TransferCheck check) {
    }

    /**
     * Both external defaults move nothing and report 0, whatever the unit, amount or simulate
     * flag.
     */
    default long importExternalDynamicEnergy(class_2350 side, String unit, long amount, boolean simulate) {
        return 0L;
    }

    default long exportExternalDynamicEnergy(class_2350 side, String unit, long amount, boolean simulate) {
        return 0L;
    }
}
