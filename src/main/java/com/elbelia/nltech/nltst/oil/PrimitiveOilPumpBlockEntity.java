/*
 * Runs a pump block's server-side extraction loop and keeps its stored fluid. Each tick it asks
 * MaterialReservoirWorldState for a qualifying petroleum-well reservoir at the block's position,
 * pulls a small amount scaled by that reservoir's remaining fraction into a single-material
 * internal tank of 4,000 units, and mirrors whether anything was pulled into the block's WORKING
 * property. tryDrainBucket takes the fluid back out in 1,000-unit steps as the material's bucket
 * item. createSnapshot and describeContents turn the same stored amount, material id and reservoir
 * lookup into display data. The NBT methods persist the amount, the material id and the working
 * flag.
 */
package com.elbelia.nltech.nltst.oil;

import com.elbelia.nltech.nltst.Nltst;
import com.elbelia.nltech.nltst.material.MaterialReservoirWorldState;
import com.elbelia.nltech.nltst.material.NltstMaterialRegistry;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2338;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_3218;

import org.jetbrains.annotations.Nullable;

public class PrimitiveOilPumpBlockEntity extends class_2586 {
   private static final long INTERNAL_CAPACITY = 4_000L;
   private static final String EXTRACTION_FAMILY = "petroleum_well";
   /**
    * Amount in the tank; tick's capacity check keeps it at or below 4,000, and tryDrainBucket
    * removes it 1,000 at a time.
    */
   private long stored;
   /**
    * Material of the stored fluid, set by the first successful extraction into an empty tank and
    * cleared when draining brings stored to zero, so one tank never holds two materials.
    */
   private @Nullable class_2960 storedMaterialId;
   /**
    * The previous tick's result; updateState compares it with the new value to decide whether the
    * block state must be rewritten.
    */
   private boolean working;

   public static long getInternalCapacity() {
      return INTERNAL_CAPACITY;
   }

   public PrimitiveOilPumpBlockEntity(class_2338 pos, class_2680 state) {
      super(Nltst.PRIMITIVE_OIL_PUMP_ENTITY, pos, state);
   }

   /**
    * Does nothing without a world or on the client side; on the server each call ends with working
    * set and updateState called, whichever branch is taken.
    */
   public void tick() {
      if (this.field_11863 != null && !this.field_11863.field_9236) {
         class_3218 serverWorld = (class_3218)this.field_11863;
         MaterialReservoirWorldState state = MaterialReservoirWorldState.get(serverWorld);
         // Only unexhausted primitive-alpha reservoirs of the petroleum_well family qualify; a
         // null result means no field here and the pump idles.
         MaterialReservoirWorldState.MaterialReservoir field = state.findReservoirAt(
            serverWorld,
            this.field_11867,
            reservoir -> NltstMaterialRegistry.isPrimitiveAlphaMaterial(reservoir.materialId())
               && "petroleum_well".equals(reservoir.extractionFamily())
               && !reservoir.exhausted()
         );
         boolean previousWorking = this.working;
         if (field != null && !field.exhausted()) {
            // A full tank turns working off without drawing anything from the reservoir.
            long capacityLeft = 4_000L - this.stored;
            if (capacityLeft <= 0L) {
               this.working = false;
               this.updateState(previousWorking);
               return;
            }

            long baseRate = 2L;
            // The rate runs from 2 to 4 units per tick with the reservoir's remaining fraction:
            // 1.0 gives 4, 0.5 gives 3, 0.1 gives ceil(2.2) = 3, 0.0 gives 2.
            long scaledRate = (long)Math.ceil((double)baseRate + (double)baseRate * field.remainingFraction());
            // When the reservoir found here holds a different material than the tank, pumping
            // stops until draining has emptied the tank and cleared storedMaterialId.
            if (this.storedMaterialId != null && !this.storedMaterialId.equals(field.materialId())) {
               this.working = false;
               this.updateState(previousWorking);
               return;
            }

            // Requests at most the free space, so with 3,998 stored and a rate of 4 only 2 are
            // asked for; the predicate accepts only the reservoir whose id matches the one checked
            // above.
            long extracted = state.extract(
               serverWorld,
               this.field_11867,
               Math.min(capacityLeft, scaledRate),
               reservoir -> field.id().equals(reservoir.id())
            );
            if (extracted > 0L) {
               if (this.storedMaterialId == null) {
                  this.storedMaterialId = field.materialId();
               }

               this.stored += extracted;
               this.method_5431();
            }

            // working reflects only this tick's outcome, so an extraction that returns 0 switches
            // it off.
            this.working = extracted > 0L;
            this.updateState(previousWorking);
            return;
         }

         this.working = false;
         this.updateState(previousWorking);
         return;
      }
   }

   /**
    * Returns null and changes nothing when fewer than 1,000 units are stored, no material is set,
    * or the registry has no bucket item for the material; otherwise removes exactly 1,000 and
    * returns one bucket stack.
    */
   public @Nullable class_1799 tryDrainBucket() {
      if (this.stored < 1000L || this.storedMaterialId == null) {
         return null;
      }

      class_1792 bucketItem = NltstMaterialRegistry.getBucketItem(this.storedMaterialId);
      if (bucketItem == null) {
         return null;
      }

      this.stored -= 1000L;
      // Emptying the tank forgets its material, which lets tick accept a reservoir of another
      // material afterwards.
      if (this.stored <= 0L) {
         this.storedMaterialId = null;
      }

      this.method_5431();
      if (this.field_11863 != null && !this.field_11863.field_9236) {
         // After the amount changes on the server, pushes a block update with the current state as
         // both old and new so listeners see the change.
         this.field_11863.method_8413(this.field_11867, this.method_11010(), this.method_11010(), 3);
      }

      return new class_1799(bucketItem);
   }

   public boolean isWorking() {
      return this.working;
   }

   /**
    * Same reservoir query as tick, evaluated on demand; always false on the client side.
    */
   public boolean hasFieldBelow() {
      if (this.field_11863 != null && !this.field_11863.field_9236) {
         class_3218 serverWorld = (class_3218)this.field_11863;
         MaterialReservoirWorldState.MaterialReservoir field = MaterialReservoirWorldState.get(serverWorld)
            .findReservoirAt(
               serverWorld,
               this.field_11867,
               reservoir -> NltstMaterialRegistry.isPrimitiveAlphaMaterial(reservoir.materialId())
                  && "petroleum_well".equals(reservoir.extractionFamily())
                  && !reservoir.exhausted()
            );
         return field != null && !field.exhausted();
      } else {
         return false;
      }
   }

   public PrimitiveOilPumpSnapshot createSnapshot() {
      if (this.field_11863 != null && !this.field_11863.field_9236) {
         class_3218 serverWorld = (class_3218)this.field_11863;
         MaterialReservoirWorldState.MaterialReservoir field = MaterialReservoirWorldState.get(serverWorld)
            .findReservoirAt(
               serverWorld,
               this.field_11867,
               reservoir -> NltstMaterialRegistry.isPrimitiveAlphaMaterial(reservoir.materialId())
                  && "petroleum_well".equals(reservoir.extractionFamily())
            );
         boolean hasField = field != null && !field.exhausted();
         PrimitiveOilPumpSnapshot.ReservoirCondition condition = PrimitiveOilPumpSnapshot.ReservoirCondition.NONE;
         // Bands by remaining fraction: 0 or less gives DEPLETED, 0.2 gives LOW, 0.5 gives NORMAL,
         // 0.7 gives RICH; the upper bounds are exclusive, so exactly 0.33 is NORMAL and exactly
         // 0.66 is RICH.
         if (field != null) {
            double remainingFraction = field.remainingFraction();
            if (remainingFraction <= 0.0) {
               condition = PrimitiveOilPumpSnapshot.ReservoirCondition.DEPLETED;
            } else if (remainingFraction < 0.33) {
               condition = PrimitiveOilPumpSnapshot.ReservoirCondition.LOW;
            } else if (remainingFraction < 0.66) {
               condition = PrimitiveOilPumpSnapshot.ReservoirCondition.NORMAL;
            } else {
               condition = PrimitiveOilPumpSnapshot.ReservoirCondition.RICH;
            }
         }

         // With an empty tank the snapshot names the reservoir's material instead, so a display
         // can show what would be pumped.
         class_2960 snapshotMaterialId = this.storedMaterialId == null && field != null ? field.materialId() : this.storedMaterialId;
         return new PrimitiveOilPumpSnapshot(
            this.field_11867,
            this.working,
            hasField,
            condition,
            snapshotMaterialId,
            this.resolveMaterialTranslationKey(snapshotMaterialId),
            this.stored,
            INTERNAL_CAPACITY
         );
      } else {
         // Client-side snapshot: no reservoir lookup, so working, hasField and condition are
         // reported as off, false and NONE.
         return new PrimitiveOilPumpSnapshot(
            this.field_11867,
            false,
            false,
            PrimitiveOilPumpSnapshot.ReservoirCondition.NONE,
            this.storedMaterialId,
            this.resolveMaterialTranslationKey(this.storedMaterialId),
            this.stored,
            INTERNAL_CAPACITY
         );
      }
   }

   public class_2561 describeContents() {
      // The 1,000 boundary matches tryDrainBucket: "low" means something is stored but not enough
      // for a bucket, "ready" means a bucket can be drawn.
      if (this.stored == 0L) {
         return class_2561.method_43471("block.nltst.primitive_oil_pump.storage.empty");
      } else {
         return (class_2561)(this.stored < 1000L
            ? class_2561.method_43471("block.nltst.primitive_oil_pump.storage.low")
            : class_2561.method_43471("block.nltst.primitive_oil_pump.storage.ready"));
      }
   }

   @Override
   protected void method_11007(class_2487 nbt) {
      super.method_11007(nbt);
      nbt.method_10544("Stored", this.stored);
      // The material key is written only when set; reading a tag without it restores a null
      // material.
      if (this.storedMaterialId != null) {
         nbt.method_10582("StoredMaterialId", this.storedMaterialId.toString());
      }

      nbt.method_10556("Working", this.working);
   }

   @Override
   public void method_11014(class_2487 nbt) {
      super.method_11014(nbt);
      this.stored = nbt.method_10537("Stored");
      // Covers a missing key and a parse that yields null; a parsed id is passed through
      // canonicalReservoirMaterialId, and that result is what tick compares with reservoir
      // material ids.
      class_2960 rawStoredMaterialId = nbt.method_10545("StoredMaterialId") ? class_2960.method_12829(nbt.method_10558("StoredMaterialId")) : null;
      this.storedMaterialId = rawStoredMaterialId == null ? null : MaterialReservoirWorldState.canonicalReservoirMaterialId(rawStoredMaterialId);
      this.working = nbt.method_10577("Working");
   }

   /**
    * Writes the WORKING property only when the flag changed, so a pump that keeps working or keeps
    * idling does not set its block state every tick.
    */
   private void updateState(boolean previousWorking) {
      if (this.field_11863 != null && !this.field_11863.field_9236) {
         if (previousWorking != this.working) {
            class_2680 state = this.field_11863.method_8320(this.field_11867);
            this.field_11863.method_8501(this.field_11867, state.method_11657(PrimitiveOilPumpBlock.WORKING, this.working));
         }
      }
   }

   /**
    * Returns an empty string for a null or unregistered material id, otherwise the material's
    * translation key.
    */
   private String resolveMaterialTranslationKey(@Nullable class_2960 materialId) {
      if (materialId == null) {
         return "";
      } else {
         NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(materialId);
         return material == null ? "" : material.translationKey();
      }
   }
}
