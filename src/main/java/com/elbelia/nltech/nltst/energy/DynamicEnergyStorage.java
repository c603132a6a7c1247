/*
 * Contract for a node's energy buffer: a double stored amount against a capacity, with drive,
 * stiffness, per-tick transfer limits and NBT persistence under a caller-chosen key prefix. Only
 * the two rounded getters have bodies.
 */
package com.elbelia.nltech.nltst.energy;

import net.minecraft.class_2487;

public interface DynamicEnergyStorage {
    double getStored();

    double getCapacity();

    double getDrive();

    double getBaseDrive();

    double getStiffness();

    double getTargetDrive();

    double getMaxInsertPerTick();

    double getMaxExtractPerTick();

    double insert(double maxInsert, boolean simulate);

    double extract(double maxExtract, boolean simulate);

    double addInternal(double amount);

    double removeInternal(double amount);

    double getRemainingInsertThisTick();

    double getRemainingExtractThisTick();

    void setStored(double stored);

    void setTransferLimits(double maxInsertPerTick, double maxExtractPerTick);

    void setFillDrive(double driveUnits, double driveStiffness);

    void setRegulatedDrive(double driveUnits);

    void clearRegulatedDrive();

    void beginTick();

    void writeNbt(class_2487 nbt, String prefix);

    void readNbt(class_2487 nbt, String prefix);

    /**
     * Math.round rounds halves up and returns a long, which is then narrowed to int.
     */
    default int getStoredRounded() {
        return (int) Math.round(getStored());
    }

    default int getCapacityRounded() {
        return (int) Math.round(getCapacity());
    }
}
