/*
 * Shows a travel screen driven by one progress value that climbs by a fixed step on each tick
 * call. Each render call draws a gradient backdrop, scrolling streaks, the title, a progress bar
 * and a percentage from that value, and a back button reopens the celestial selection screen.
 */
package com.elbelia.nltech.nltst.screen.planetselector.replica;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4185;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class SpaceTravelScreenReplica extends class_437 {
   /**
    * Runs from 0 to 1; the tick step of 0.008 fills it after about 125 calls.
    */
   private float travelProgress;

   public SpaceTravelScreenReplica(class_2561 destination) {
      // The destination text becomes the argument of the translated title, which the render pass
      // draws near the top.
      super(class_2561.method_43469("screen.nltst.planet_selector.travel", new Object[]{destination}));
   }

   protected void method_25426() {
      int centerX = this.field_22789 / 2;
      this.method_37063(
         class_4185.method_46430(class_2561.method_43471("screen.nltst.planet_selector.back"), button -> class_310.method_1551().method_1507(new CelestialSelectionScreenReplica(false, true)))
            .method_46434(centerX - 60, this.field_22790 - 34, 120, 20)
            .method_46431()
      );
   }

   public void method_25393() {
      super.method_25393();
      this.travelProgress = Math.min(1.0F, this.travelProgress + 0.008F);
   }

   public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
      context.method_25296(0, 0, this.field_22789, this.field_22790, -16645106, -16051151);
      int centerX = this.field_22789 / 2;

      for (int i = 0; i < 140; i++) {
         // Each streak's row shifts down by progress times 500 and wraps at the screen height, so
         // the streaks stop once progress is capped; e.g. i = 3 at progress 0.5 gives 87 + 250 =
         // 337, modulo the height.
         int y = (i * 29 + (int)(this.travelProgress * 500.0F)) % this.field_22790;
         int x = i * 73 % this.field_22789;
         // Adds (i % 4) * 30 to the top byte of the base color, giving four tiers that repeat
         // across the streaks.
         int color = 1155393791 + ((i % 4) * 30 << 24);
         context.method_25294(x, y, x + 1, y + 5, color);
      }

      int barWidth = 240;
      // E.g. progress 0.5 fills round(240 * 0.5) = 120 pixels.
      int filled = Math.round((float)barWidth * this.travelProgress);
      int barX = centerX - barWidth / 2;
      context.method_27534(this.field_22793, this.method_25440(), centerX, 28, 16777215);
      context.method_27534(this.field_22793, class_2561.method_43471("screen.nltst.planet_selector.traveling"), centerX, 46, 12179455);
      context.method_25294(barX, 86, barX + barWidth, 101, -2011092156);
      // The fill is inset one pixel inside the 240 by 15 frame drawn next.
      context.method_25294(barX + 1, 87, barX + filled - 1, 100, -10966785);
      context.method_49601(barX, 86, barWidth, 15, -7555585);
      // Floored, so 0.996 shows as 99 rather than 100.
      int percent = class_3532.method_15375(this.travelProgress * 100.0F);
      context.method_27534(this.field_22793, class_2561.method_43470(percent + "%"), centerX, 108, -1970433);
      // Called last so the back button draws over the bar and text.
      super.method_25394(context, mouseX, mouseY, delta);
   }
}
