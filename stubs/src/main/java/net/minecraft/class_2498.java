package net.minecraft;

// Stand-in for Minecraft's BlockSoundGroup.
public class class_2498 {
    public static final class_2498 field_11544 = new class_2498(1.0F, 1.0F, null, null, null, null, null); // STONE
    public static final class_2498 field_11526 = new class_2498(1.0F, 1.0F, null, null, null, null, null); // SAND
    public static final class_2498 field_11533 = new class_2498(1.0F, 1.5F, null, null, null, null, null); // METAL
    public static final class_2498 field_27204 = new class_2498(1.0F, 1.0F, null, null, null, null, null); // COPPER
    public final float field_11542; // volume
    public final float field_11540; // pitch

    /**
     * The five sound arguments are dropped here; Minecraft's BlockSoundGroup keeps them for its
     * getters.
     */
    public class_2498(float volume, float pitch, class_3414 breakSound, class_3414 stepSound, class_3414 placeSound, class_3414 hitSound, class_3414 fallSound) {
        this.field_11542 = volume;
        this.field_11540 = pitch;
    }
}
