/*
 * Defines a controller block that carries a facing property, creates a
 * RocketLaunchingStationControllerBlockEntity and ticks it only when world.field_9236 is false.
 * Using the block on the server either sends the player a preview of the surrounding multiblock or
 * sends a packet holding the block position so the controller screen can be opened. The preview is
 * built from RocketLaunchingStationStructure's world entries for this position and facing.
 */
package com.elbelia.nltech.nltst.block;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.block.entity.RocketLaunchingStationControllerBlockEntity;
import com.elbelia.nltech.nltst.multiblock.MultiblockPattern;
import com.elbelia.nltech.nltst.multiblock.RocketLaunchingStationStructure;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2464;
import net.minecraft.class_2540;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2769;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.Nullable;

public class RocketLaunchingStationControllerBlock extends class_2237 {
    public RocketLaunchingStationControllerBlock(class_4970.class_2251 settings) {
        super(settings);
        // The default state points the facing at class_2350.field_11043; method_9605 replaces it
        // when the block is placed.
        method_9590(this.method_9595().method_11664()
                .method_11657(class_2741.field_12481, class_2350.field_11043));
    }

    /**
     * Facing must be registered here because the constructor, method_9605 and previewStructure all
     * set or read it on this block's states.
     */
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        builder.method_11667(new class_2769[]{class_2741.field_12481});
    }

    public class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    @Nullable
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new RocketLaunchingStationControllerBlockEntity(pos, state);
    }

    /**
     * Facing is the placement context's direction turned round with method_10153.
     */
    public class_2680 method_9605(class_1750 ctx) {
        return this.method_9564().method_11657(class_2741.field_12481,
                ctx.method_8042().method_10153());
    }

    @Nullable
    public <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
        // When field_9236 is set, no ticker is returned. Otherwise method_31618 gives the ticker
        // only if the type matches Nltst.ROCKET_LAUNCHING_STATION_ENTITY, and then delegates to
        // the static tick.
        return world.field_9236
                ? null
                : method_31618(type, Nltst.ROCKET_LAUNCHING_STATION_ENTITY, (tickWorld, tickPos, tickState, tickEntity) ->
                RocketLaunchingStationControllerBlockEntity.tick(tickWorld, tickPos, tickState, tickEntity));
    }

    public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player,
                               class_1268 hand, class_3965 hit) {
        // When field_9236 is set, the method returns at once, so both packets are sent only from
        // the server branch.
        if (world.field_9236) {
            return class_1269.field_5812;
        }

        // Sneak-use sends a structure preview; plain use opens the controller screen.
        class_2586 blockEntity = world.method_8321(pos);
        // The preview needs both a controller entity at pos and method_18276; if the entity is
        // missing, a sneaking player still gets the open-screen packet.
        if (blockEntity instanceof RocketLaunchingStationControllerBlockEntity controller && player.method_18276()) {
            previewStructure(state, world, pos, player);
            return class_1269.field_5812;
        }

        if (player instanceof class_3222 serverPlayer) {
            class_2540 buf = PacketByteBufs.create();
            buf.method_10807(pos);
            ServerPlayNetworking.send(serverPlayer, Nltst.OPEN_ROCKET_LAUNCH_CONTROLLER, buf);
        }
        return class_1269.field_5812;
    }

    private void previewStructure(class_2680 state, class_1937 world, class_2338 controllerPos, class_1657 player) {
        // Outside a server world or with a non-server player, nothing is sent.
        if (!(world instanceof class_3218) || !(player instanceof class_3222 serverPlayer)) {
            return;
        }

        class_2350 facing = state.method_11654(class_2741.field_12481);
        char anchorSymbol = RocketLaunchingStationStructure.pattern().anchorSymbol();
        class_2540 buf = PacketByteBufs.create();
        // Anchor entries show the controller's own current state, so the preview keeps its facing.
        // Entries whose display state reports method_26215 are dropped before the count is taken.
        List<MultiblockPattern.WorldEntry> entries = RocketLaunchingStationStructure.worldEntries(controllerPos, facing).stream()
                .map(worldEntry -> new MultiblockPattern.WorldEntry(worldEntry.pos(), worldEntry.symbol(),
                        worldEntry.symbol() == anchorSymbol ? state : worldEntry.displayState()))
                .filter(worldEntry -> !worldEntry.displayState().method_26215())
                .toList();
        // Packet order is count, then a position and raw state id for each entry, then 160. For
        // example, two entries give 2, pos, id, pos, id, 160.
        buf.method_10804(entries.size());
        for (MultiblockPattern.WorldEntry entry : entries) {
            buf.method_10807(entry.pos());
            buf.method_10804(class_2248.method_9507(entry.displayState()));
        }
        // The fixed trailing value is written after the entries, so it must stay last for a reader
        // that follows this order.
        buf.method_10804(160);
        ServerPlayNetworking.send(serverPlayer, Nltst.PREVIEW_ROCKET_LAUNCH_STRUCTURE, buf);
    }

}
