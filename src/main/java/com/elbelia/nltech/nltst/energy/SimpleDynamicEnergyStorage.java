/*
 * A bounded energy buffer holding double amounts, with per-tick insert and extract budgets and a
 * computed drive value. Callers run beginTick once per tick to refill both budgets from the
 * current limits. insert and extract are then capped by the budget and by free space or stored
 * energy, while addInternal and removeInternal are capped only by capacity or stored energy.
 * getDrive returns either a fixed regulated target or a value that grows linearly with fill
 * fraction. Non-finite inputs are treated as zero throughout.
 */
package com.elbelia.nltech.nltst.energy;

import net.minecraft.class_2487;

public class SimpleDynamicEnergyStorage implements DynamicEnergyStorage {
    /**
     * Amounts at or below this count as nothing, and a transfer limit at or below it disables that
     * direction.
     */
    private static final double EPSILON = 1.0E-6;

    private double capacity;
    private double maxInsertPerTick;
    private double maxExtractPerTick;
    private double stored;
    /**
     * These budgets are refilled by beginTick and reduced only by insert and extract calls that
     * are not simulated.
     */
    private double remainingInsertThisTick;
    private double remainingExtractThisTick;
    private double baseDrive;
    private double stiffness;
    private double targetDrive;
    /**
     * When true, getDrive returns targetDrive and ignores baseDrive and stiffness.
     * clearRegulatedDrive resets the flag but keeps targetDrive.
     */
    private boolean regulatedDrive;

    public SimpleDynamicEnergyStorage(double capacity, double maxInsertPerTick, double maxExtractPerTick) {
        this.capacity = Math.max(0.0, capacity);
        this.maxInsertPerTick = Math.max(0.0, maxInsertPerTick);
        this.maxExtractPerTick = Math.max(0.0, maxExtractPerTick);
        // The remaining budgets default to zero, so without this call every insert and extract
        // before the first beginTick would return 0.
        beginTick();
    }

    @Override
    public double getStored() {
        return stored;
    }

    @Override
    public double getCapacity() {
        return capacity;
    }

    @Override
    public double getDrive() {
        // For example, base 10, stiffness 20 and 250 stored of 1000 give 10 + 20 * 0.25 = 15. A
        // negative stiffness can push the result below zero, and the next line clamps it to 0.
        double drive = this.regulatedDrive ? this.targetDrive : this.baseDrive + this.stiffness * this.fillFraction();
        return Double.isFinite(drive) ? Math.max(0.0, drive) : 0.0;
    }

    @Override
    public double getBaseDrive() {
        return this.baseDrive;
    }

    @Override
    public double getStiffness() {
        return this.stiffness;
    }

    @Override
    public double getTargetDrive() {
        return this.targetDrive;
    }

    @Override
    public double getMaxInsertPerTick() {
        return maxInsertPerTick;
    }

    @Override
    public double getMaxExtractPerTick() {
        return maxExtractPerTick;
    }

    @Override
    public void setStored(double stored) {
        this.stored = clamp(stored, 0.0, capacity);
    }

    @Override
    public void setTransferLimits(double maxInsertPerTick, double maxExtractPerTick) {
        this.maxInsertPerTick = Math.max(0.0, maxInsertPerTick);
        this.maxExtractPerTick = Math.max(0.0, maxExtractPerTick);
        // Lowering a limit mid-tick shrinks the remaining budget at once, but raising it only
        // takes effect at the next beginTick.
        this.remainingInsertThisTick = Math.min(this.remainingInsertThisTick, this.maxInsertPerTick);
        this.remainingExtractThisTick = Math.min(this.remainingExtractThisTick, this.maxExtractPerTick);
    }

    @Override
    public void setFillDrive(double baseDrive, double stiffness) {
        // sanitize replaces only non-finite values, so negative base or stiffness values are kept.
        this.baseDrive = sanitize(baseDrive);
        this.stiffness = sanitize(stiffness);
    }

    @Override
    public void setRegulatedDrive(double targetDrive) {
        this.targetDrive = sanitize(targetDrive);
        this.regulatedDrive = true;
    }

    @Override
    public void clearRegulatedDrive() {
        this.regulatedDrive = false;
    }

    @Override
    public double insert(double amount, boolean simulate) {
        double sanitizedAmount = sanitize(amount);
        // Negative requests also end here and return 0, because they are below EPSILON.
        if (sanitizedAmount <= EPSILON || maxInsertPerTick <= EPSILON) {
            return 0.0;
        }

        // For example, capacity 1000, stored 950, remaining budget 100 and a request of 80 give
        // min(80, min(50, 100)) = 50. A simulated call returns the same figure without changing
        // any state.
        double accepted = Math.min(sanitizedAmount, Math.min(capacity - stored, remainingInsertThisTick));
        // A result at or below EPSILON is returned but leaves stored and the budget unchanged.
        if (!simulate && accepted > EPSILON) {
            stored += accepted;
            remainingInsertThisTick -= accepted;
        }
        return accepted;
    }

    @Override
    public double extract(double amount, boolean simulate) {
        double sanitizedAmount = sanitize(amount);
        if (sanitizedAmount <= EPSILON || maxExtractPerTick <= EPSILON) {
            return 0.0;
        }

        // For example, stored 30, remaining budget 100 and a request of 80 remove 30.
        double removed = Math.min(sanitizedAmount, Math.min(stored, remainingExtractThisTick));
        if (!simulate && removed > EPSILON) {
            stored -= removed;
            remainingExtractThisTick -= removed;
        }
        return removed;
    }

    @Override
    public double addInternal(double amount) {
        // Only free capacity limits this; neither the per-tick budget nor the insert limit
        // applies.
        double accepted = Math.min(Math.max(0.0, sanitize(amount)), capacity - stored);
        if (accepted > EPSILON) {
            stored += accepted;
        }
        return accepted;
    }

    @Override
    public double removeInternal(double amount) {
        // Only the stored amount limits this, with no per-tick extract budget.
        double removed = Math.min(Math.max(0.0, sanitize(amount)), stored);
        if (removed > EPSILON) {
            stored -= removed;
        }
        return removed;
    }

    @Override
    public double getRemainingInsertThisTick() {
        // The result is floored at zero, so callers never see a negative budget.
        return Math.max(0.0, remainingInsertThisTick);
    }

    @Override
    public double getRemainingExtractThisTick() {
        return Math.max(0.0, remainingExtractThisTick);
    }

    @Override
    public void beginTick() {
        remainingInsertThisTick = maxInsertPerTick;
        remainingExtractThisTick = maxExtractPerTick;
    }

    @Override
    public void writeNbt(class_2487 nbt, String key) {
        class_2487 storage = new class_2487();
        // Only the stored amount is written. Capacity, limits and drive settings must be set again
        // by the owner when it is recreated.
        storage.method_10549("Stored", stored);
        nbt.method_10566(key, storage);
    }

    @Override
    public void readNbt(class_2487 nbt, String key) {
        // If the key is missing, the current stored value is left unchanged.
        if (!nbt.method_10545(key)) {
            return;
        }

        class_2487 storage = nbt.method_10562(key);
        if (storage.method_10545("Stored")) {
            // The value is clamped to the capacity already set, so a saved amount above the
            // current capacity is cut down.
            stored = clamp(storage.method_10574("Stored"), 0.0, capacity);
        }
    }

    private double fillFraction() {
        // A zero capacity yields 0 here instead of dividing by zero.
        return capacity <= EPSILON ? 0.0 : clamp(stored / capacity, 0.0, 1.0);
    }

    private static double sanitize(double value) {
        return Double.isFinite(value) ? value : 0.0;
    }

    private static double clamp(double value, double min, double max) {
        // NaN or infinite input becomes 0 before clamping. If min exceeds max, min wins.
        return Math.max(min, Math.min(max, sanitize(value)));
    }
}
