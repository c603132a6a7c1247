/*
 * A block that carries a transport kind and an operating envelope. It has one state property,
 * field_12481, which defaults to field_11043 and is set on placement. Each position gets a
 * DynamicLogisticsNodeBlockEntity, which is ticked through that class's static tick only when
 * field_9236 is false. On the same side, using the block hands its node entity to method_17355 for
 * class_3222 players.
 */
package com.elbelia.nltech.nltst.logistics;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.world.OperatingEnvelope;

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
import net.minecraft.class_2586;
import net.minecraft.class_2591;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import net.minecraft.class_4970;
import net.minecraft.class_5558;

import org.jetbrains.annotations.Nullable;

public class DynamicLogisticsNodeBlock extends class_2237 {
    private final DynamicLogisticsTransportKind kind;
    private final OperatingEnvelope operatingEnvelope;

    public DynamicLogisticsNodeBlock(class_4970.class_2251 settings, DynamicLogisticsTransportKind kind) {
        this(settings, kind, OperatingEnvelope.DEFAULT);
    }

    public DynamicLogisticsNodeBlock(class_4970.class_2251 settings, DynamicLogisticsTransportKind kind, OperatingEnvelope operatingEnvelope) {
        super(settings);
        this.kind = kind;
        // Because a null envelope is replaced by DEFAULT, getOperatingEnvelope never returns null.
        // The two-argument constructor also passes DEFAULT.
        this.operatingEnvelope = operatingEnvelope == null ? OperatingEnvelope.DEFAULT : operatingEnvelope;
        // The default value set here applies until method_9605 sets field_12481 from the placement
        // context.
        method_9590(method_9595().method_11664().method_11657(class_2741.field_12481, class_2350.field_11043));
    }

    public DynamicLogisticsTransportKind getKind() {
        return kind;
    }

    public OperatingEnvelope getOperatingEnvelope() {
        return operatingEnvelope;
    }

    @Override
    protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
        // This registers field_12481, which the constructor and method_9605 both set.
        builder.method_11667(class_2741.field_12481);
    }

    @Nullable
    @Override
    public class_2680 method_9605(class_1750 ctx) {
        // The value used is method_10153 of the context's method_8042, not method_8042 itself.
        return method_9564().method_11657(class_2741.field_12481, ctx.method_8042().method_10153());
    }

    @Override
    public class_2464 method_9604(class_2680 state) {
        return class_2464.field_11458;
    }

    @Nullable
    @Override
    public class_2586 method_10123(class_2338 pos, class_2680 state) {
        return new DynamicLogisticsNodeBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends class_2586> class_5558<T> method_31645(class_1937 world, class_2680 state, class_2591<T> type) {
        // Only gets a ticker when field_9236 is false, the same side the use handler acts on.
        return world.field_9236 ? null : method_31618(type, Nltst.DYNAMIC_LOGISTICS_NODE_ENTITY,
                (level, blockPos, blockState, blockEntity) -> DynamicLogisticsNodeBlockEntity.tick(level, blockPos, blockState, blockEntity));
    }

    @Override
    public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) {
        // When field_9236 is true, the method returns field_5812 without touching the block
        // entity.
        if (world.field_9236) {
            return class_1269.field_5812;
        }

        // If the block entity is missing or of another type, the method falls through to
        // field_5811. A player that is not a class_3222 still gets field_5812, but nothing is
        // opened.
        if (world.method_8321(pos) instanceof DynamicLogisticsNodeBlockEntity node) {
            if (player instanceof class_3222 serverPlayer) {
                serverPlayer.method_17355(node);
            }
            return class_1269.field_5812;
        }

        return class_1269.field_5811;
    }
}
