/*
 * Every 20 ticks on the server, rechecks the launch station multiblock and scans the machine links
 * of its registered controller definition. Each pattern position whose symbol matches a link and
 * which holds a GenericMachineBlockEntity with the link's machine id is told the structure result
 * and tested for readiness. Links whose connectionId is "fuel" or "payload" set the connected and
 * ready flags, and isLaunchReady requires a valid structure plus ready fuel and payload. The flags
 * are saved to NBT and synced to clients only when one of them changes.
 */
package com.elbelia.nltech.nltst.block.entity;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.multiblock.MultiblockControllerDefinitionRegistry;
import com.elbelia.nltech.nltst.multiblock.MultiblockPattern;
import com.elbelia.nltech.nltst.multiblock.RocketLaunchingStationStructure;

import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2487;
import net.minecraft.class_2586;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2622;
import net.minecraft.class_2680;
import net.minecraft.class_2741;

import org.jetbrains.annotations.Nullable;

public class RocketLaunchingStationControllerBlockEntity extends class_2586 {
    private boolean structureValid;
    private boolean fuelConnected;
    private boolean payloadConnected;
    private boolean fuelReady;
    private boolean payloadReady;
    /**
     * Counts down to 0 on the tenth tick after creation or loading; it is not saved, so each
     * reload restarts at 10.
     */
    private int validationCooldown = 10;

    public RocketLaunchingStationControllerBlockEntity(class_2338 pos, class_2680 state) {
        super(Nltst.ROCKET_LAUNCHING_STATION_ENTITY, pos, state);
    }

    public static void tick(class_1937 world, class_2338 pos, class_2680 state, RocketLaunchingStationControllerBlockEntity blockEntity) {
        if (world.field_9236) {
            return;
        }

        boolean dirty = false;
        blockEntity.validationCooldown--;
        if (blockEntity.validationCooldown <= 0) {
            // Reset before checking, so checks stay 20 ticks apart.
            blockEntity.validationCooldown = 20;

            class_2350 facing = state.method_11654(class_2741.field_12481);
            boolean valid = RocketLaunchingStationStructure.isValid(world, pos, facing);
            if (blockEntity.structureValid != valid) {
                blockEntity.structureValid = valid;
                dirty = true;
            }

            // Accumulated over all links and positions: a Link flag becomes true once any matching
            // machine is found, even if not ready, and a found flag becomes true if any such
            // machine is ready.
            boolean foundFuel = false;
            boolean foundPayload = false;
            boolean fuelLink = false;
            boolean payloadLink = false;
            MultiblockControllerDefinitionRegistry.ControllerDefinition controllerDefinition =
                MultiblockControllerDefinitionRegistry.get(RocketLaunchingStationStructure.PATTERN_ID);
            // Without a definition, all four accumulators stay false, so the stored link flags are
            // cleared.
            if (controllerDefinition != null) {
                for (MultiblockControllerDefinitionRegistry.MachineLinkDefinition link : controllerDefinition.machineLinks()) {
                    // Pattern positions are recomputed from pos and facing for every link, so a
                    // machine must sit at a position whose symbol equals the link's symbol.
                    for (MultiblockPattern.WorldEntry entry : RocketLaunchingStationStructure.worldEntries(pos, facing)) {
                        if (entry.symbol() != link.symbol()) {
                            continue;
                        }
                        class_2338 targetPos = entry.pos();
                        // Skips positions that are empty or hold a different block entity or
                        // machine id.
                        if (!(world.method_8321(targetPos) instanceof GenericMachineBlockEntity injector) || !injector.isMachineId(link.machineId())) {
                            continue;
                        }

                        // Every matched machine receives the latest structure result, including
                        // false when the structure broke.
                        injector.setConnected(valid);
                        boolean ready = false;
                        // A named requirement is tried first, and the direct tank condition only
                        // if that did not pass; a blank id skips the named check.
                        if (!link.materialRequirementId().isBlank()) {
                            ready = injector.isMaterialRequirementSatisfied(link.materialRequirementId());
                        }
                        if (!ready && link.usesDirectMaterialCondition()) {
                            ready = injector.hasMaterialMatch(link.materialTankId(), link.minMaterialAmount(), link.materialCondition());
                        }
                        // ORed, so a link requiring a payload counts as ready when the machine has
                        // one, even if both material checks failed.
                        if (link.requirePayload()) {
                            ready |= injector.hasPayload();
                        }

                        // Machines with any other connection id still receive setConnected but
                        // affect no flag.
                        if ("fuel".equals(link.connectionId())) {
                            fuelLink = true;
                            foundFuel |= ready;
                        } else if ("payload".equals(link.connectionId())) {
                            payloadLink = true;
                            foundPayload |= ready;
                        }
                    }
                }
            }

            // Writes and syncs only when at least one flag differs from the stored value.
            if (blockEntity.fuelConnected != fuelLink
                || blockEntity.payloadConnected != payloadLink
                || blockEntity.fuelReady != foundFuel
                || blockEntity.payloadReady != foundPayload) {
                blockEntity.fuelConnected = fuelLink;
                blockEntity.payloadConnected = payloadLink;
                blockEntity.fuelReady = foundFuel;
                blockEntity.payloadReady = foundPayload;
                dirty = true;
            }
        }

        if (dirty) {
            blockEntity.markDirtyAndSync();
        }
    }

    public boolean isStructureValid() {
        return structureValid;
    }

    public boolean isFuelConnected() {
        return fuelConnected;
    }

    public boolean isPayloadConnected() {
        return payloadConnected;
    }

    public boolean hasFuel() {
        return fuelReady;
    }

    public boolean hasPayload() {
        return payloadReady;
    }

    /**
     * All three conditions reflect the most recent 20-tick check, not the current world state.
     */
    public boolean isLaunchReady() {
        return structureValid && fuelReady && payloadReady;
    }

    /**
     * Marks the entity for saving and notifies the world so clients receive the update packet.
     */
    private void markDirtyAndSync() {
        if (field_11863 != null) {
            method_5431();
            field_11863.method_8413(field_11867, method_11010(), method_11010(), 3);
        }
    }

    /**
     * Includes the flags in chunk data so clients see them as soon as the chunk loads.
     */
    @Override
    public class_2487 method_16887() {
        return method_38244();
    }

    /**
     * validationCooldown is not stored, so loading schedules a fresh check instead of trusting the
     * saved flags for long.
     */
    @Override
    protected void method_11007(class_2487 nbt) {
        super.method_11007(nbt);
        nbt.method_10556("StructureValid", structureValid);
        nbt.method_10556("FuelConnected", fuelConnected);
        nbt.method_10556("PayloadConnected", payloadConnected);
        nbt.method_10556("FuelReady", fuelReady);
        nbt.method_10556("PayloadReady", payloadReady);
    }

    @Override
    public void method_11014(class_2487 nbt) {
        super.method_11014(nbt);
        structureValid = nbt.method_10577("StructureValid");
        fuelConnected = nbt.method_10577("FuelConnected");
        payloadConnected = nbt.method_10577("PayloadConnected");
        fuelReady = nbt.method_10577("FuelReady");
        payloadReady = nbt.method_10577("PayloadReady");
    }

    @Nullable
    @Override
    public class_2596<class_2602> method_38235() {
        return class_2622.method_38585(this);
    }
}
