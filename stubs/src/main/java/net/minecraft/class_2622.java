package net.minecraft;

// Stand-in for Minecraft's BlockEntityUpdateS2CPacket: a position, a block entity type and the NBT the client reads.
public class class_2622 implements class_2596<class_2602> {
    private final class_2338 pos;
    private final class_2591<?> blockEntityType;
    private final class_2487 nbt;

    public class_2622(class_2338 pos, class_2591<?> blockEntityType, class_2487 nbt) {
        this.pos = pos;
        this.blockEntityType = blockEntityType;
        this.nbt = nbt.method_33133() ? null : nbt;
    }

    public class_2622(class_2540 buf) {
        this.pos = buf.method_10811();
        this.blockEntityType = class_7923.field_41181.method_10200(buf.method_10816());
        this.nbt = buf.readNbt();
    }

    // create
    public static class_2622 method_38585(class_2586 blockEntity) {
        return new class_2622(blockEntity.method_11016(), blockEntity.method_11017(), blockEntity.method_16887());
    }

    @Override
    public void method_11052(class_2540 buf) {
        buf.method_10807(this.pos);
        buf.method_10804(class_7923.field_41181.method_10206(this.blockEntityType));
        buf.writeNbt(this.nbt);
    }

    // getPos
    public class_2338 method_11293() {
        return this.pos;
    }

    // getNbt
    public class_2487 method_11290() {
        return this.nbt;
    }
}
