/*
 * Defines the pump block, which carries a WORKING flag and a facing property and creates a
 * PrimitiveOilPumpBlockEntity whose tick runs only on the server. Using it with an empty bucket
 * drains into that bucket; any other use sends a status snapshot to the player.
 */
package com.elbelia.nltech.nltst.oil;

import com.elbelia.nltech.nltst.Nltst;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1750;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1937;
import net.minecraft.class_2237;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2464;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_2746;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.Nullable;

public class PrimitiveOilPumpBlock extends class_2237 {
	public static final class_2746 WORKING = class_2746.method_11825("working");

	public PrimitiveOilPumpBlock(class_4970.class_2251 settings) {
		super(settings);
		// The default state starts not working and facing field_11043; method_9605 overrides the
		// facing at placement.
		this.method_9590(this.method_9595().method_11664().method_11657(WORKING, false).method_11657(class_2741.field_12481, class_2350.field_11043));
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(WORKING, class_2741.field_12481);
	}

	@Nullable
	@Override
	public class_2680 method_9605(class_1750 ctx) {
		return this.method_9564().method_11657(class_2741.field_12481, ctx.method_8042().method_10153());
	}

	@Override
	public class_2464 method_9604(class_2680 state) {
		return class_2464.field_11458;
	}

	@Override
	@Nullable
	public class_2586 method_10123(class_2338 pos, class_2680 state) {
		return new PrimitiveOilPumpBlockEntity(pos, state);
	}

	@Nullable
	@Override
	public <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
		// No ticker is returned on the client side, so pump.tick runs only on the server.
		return world.field_9236
			? null
			: (w, pos, s, be) -> {
				if (be instanceof PrimitiveOilPumpBlockEntity pump) {
					pump.tick();
				}
			};
	}

	@Override
	public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
		// The client side reports success at once; the server side does the drain and snapshot
		// work.
		if (world.field_9236) return class_1269.field_5812;
		class_2586 entity = world.method_8321(pos);
		if (entity instanceof PrimitiveOilPumpBlockEntity pump) {
			class_1799 held = player.method_5998(hand);

			// 수동 펌핑 (빈 양동이)
			if (held.method_31574(class_1802.field_8550)) {
				// A null result means the pump had nothing to give, so the player gets the empty
				// message and keeps the bucket.
				class_1799 drainedBucket = pump.tryDrainBucket();
				if (drainedBucket != null) {
					// The empty bucket is used up unless method_7337 is true; the filled one goes
					// to the inventory, or to method_7328 if insertion fails.
					if (!player.method_7337()) {
						held.method_7934(1);
					}
					if (!player.method_31548().method_7394(drainedBucket)) {
						player.method_7328(drainedBucket, false);
					}
					// WORKING is copied from the entity after the drain so the block state follows
					// the pump's current state.
					world.method_8501(pos, state.method_11657(WORKING, pump.isWorking()));
					return class_1269.field_5812;
				} else {
					player.method_7353(class_2561.method_43471("block.nltst.primitive_oil_pump.empty"), true);
					return class_1269.field_5812;
				}
			}

			// 그 외 우클릭 = 상태 GUI 열기
			PrimitiveOilPumpSnapshot snapshot = pump.createSnapshot();
			// The snapshot is serialized into a new buffer and sent on the OPEN_PRIMITIVE_OIL_PUMP
			// channel to this player only.
			class_2540 buf = PacketByteBufs.create();
			PrimitiveOilPumpSnapshot.toPacket(snapshot, buf);
			ServerPlayNetworking.send((class_3222) player, Nltst.OPEN_PRIMITIVE_OIL_PUMP, buf);
			return class_1269.field_5812;
		}
		// A position without a pump entity passes the use on to other handlers.
		return class_1269.field_5811;
	}
}
