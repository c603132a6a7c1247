/*
 * Carries one pump's state for display across the network:
 * PrimitiveOilPumpBlockEntity.createSnapshot builds it, toPacket writes it into a buffer, and
 * fromPacket rebuilds it on the receiving side.
 */
package com.elbelia.nltech.nltst.oil;

import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

public record PrimitiveOilPumpSnapshot(class_2338 pos, boolean working, boolean hasField, PrimitiveOilPumpSnapshot.ReservoirCondition reservoirCondition, @Nullable class_2960 materialId, String materialTranslationKey, long stored, long capacity) {
   /**
    * Reads fields in exactly the order toPacket writes them; adding or moving a field means
    * changing both methods together.
    */
   public static PrimitiveOilPumpSnapshot fromPacket(class_2540 buf) {
      class_2338 pos = buf.method_10811();
      boolean working = buf.readBoolean();
      boolean hasField = buf.readBoolean();
      // The condition travels through the buffer's enum helpers, so both sides need the same order
      // of ReservoirCondition constants.
      ReservoirCondition condition = buf.method_10818(ReservoirCondition.class);
      // A boolean flag precedes the optional material id, so a null id costs one byte and is read
      // back as null.
      class_2960 materialId = buf.readBoolean() ? buf.method_10810() : null;
      String materialTranslationKey = buf.method_19772();
      long stored = buf.method_10792();
      long capacity = buf.method_10792();
      return new PrimitiveOilPumpSnapshot(pos, working, hasField, condition, materialId, materialTranslationKey, stored, capacity);
   }

   public static void toPacket(PrimitiveOilPumpSnapshot snapshot, class_2540 buf) {
      buf.method_10807(snapshot.pos());
      buf.writeBoolean(snapshot.working());
      buf.writeBoolean(snapshot.hasField());
      buf.method_10817(snapshot.reservoirCondition());
      buf.writeBoolean(snapshot.materialId() != null);
      if (snapshot.materialId() != null) {
         buf.method_10812(snapshot.materialId());
      }

      buf.method_10814(snapshot.materialTranslationKey());
      buf.method_10791(snapshot.stored());
      buf.method_10791(snapshot.capacity());
   }

   @Nullable
   public class_2960 materialId() {
      return this.materialId;
   }

   /**
    * NONE means no reservoir was found; the other four are the bands createSnapshot derives from
    * the remaining fraction.
    */
   public static enum ReservoirCondition {
      NONE,
      RICH,
      NORMAL,
      LOW,
      DEPLETED;

      private ReservoirCondition() {
      }
   }
}
