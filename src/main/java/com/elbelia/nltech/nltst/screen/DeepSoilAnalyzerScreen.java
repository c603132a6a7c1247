/*
 * Shows a deep-soil scan on the client. openScanning puts the screen into an animated scanning
 * state and deliverResult fills it with a DeepSoilAnalyzerResult; each reuses an analyzer screen
 * that is already open or opens a new one. The status and result fields are the only state
 * rendering reads, and every frame redraws the title, status line, signal bar, three depth boxes,
 * material name, confidence bar and a hint at fixed offsets below the top edge. Without a result
 * the bars show placeholder values, so the screen is usable before the answer arrives.
 */
package com.elbelia.nltech.nltst.screen;

import com.elbelia.nltech.nltst.oil.DeepSoilAnalyzerResult;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public class DeepSoilAnalyzerScreen extends class_437 {
   /**
    * Starts as IDLE and changes only in beginScan and applyResult; drawStatus maps it by ordinal,
    * so reordering the constants changes which color and text each state gets.
    */
   private AnalyzerStatus status = AnalyzerStatus.IDLE;
   /**
    * Null before any result and again after beginScan; every draw helper checks it and falls back
    * to placeholders.
    */
   private DeepSoilAnalyzerResult result;
   /**
    * Wall-clock time of the latest beginScan, used only as the zero point of the pulse animation.
    */
   private long scanStartMs;

   public DeepSoilAnalyzerScreen() {
      super(class_2561.method_43471("screen.nltst.deep_soil_analyzer.title"));
   }

   /**
    * Calling this while an analyzer screen is open resets that screen in place instead of
    * replacing it, so repeated scans keep one screen.
    */
   public static void openScanning() {
      class_310 client = class_310.method_1551();
      if (client == null) {
         return;
      }

      if (client.field_1755 instanceof DeepSoilAnalyzerScreen) {
         ((DeepSoilAnalyzerScreen)client.field_1755).beginScan();
      } else {
         DeepSoilAnalyzerScreen screen = new DeepSoilAnalyzerScreen();
         screen.beginScan();
         client.method_1507(screen);
      }
   }

   /**
    * A result that arrives with no analyzer screen open, for example after the player closed it,
    * opens a fresh screen directly in the result state.
    */
   public static void deliverResult(DeepSoilAnalyzerResult result) {
      class_310 client = class_310.method_1551();
      if (client == null) {
         return;
      }

      if (client.field_1755 instanceof DeepSoilAnalyzerScreen) {
         ((DeepSoilAnalyzerScreen)client.field_1755).applyResult(result);
      } else {
         DeepSoilAnalyzerScreen screen = new DeepSoilAnalyzerScreen();
         screen.applyResult(result);
         client.method_1507(screen);
      }
   }

   private void beginScan() {
      // Clearing the result makes the signal bar show its 0.2 scanning fill and the confidence bar
      // its 0.1 placeholder until applyResult runs.
      this.result = null;
      this.status = DeepSoilAnalyzerScreen.AnalyzerStatus.SCANNING;
      this.scanStartMs = System.currentTimeMillis();
   }

   private void applyResult(DeepSoilAnalyzerResult result) {
      this.result = result;
      // Every result status other than NO_DATA is shown as COMPLETE.
      this.status = result.status() == DeepSoilAnalyzerResult.ResultStatus.NO_DATA ? DeepSoilAnalyzerScreen.AnalyzerStatus.NO_DATA : DeepSoilAnalyzerScreen.AnalyzerStatus.COMPLETE;
   }

   /**
    * Answers false to the screen's pause query.
    */
   public boolean method_25421() {
      return false;
   }

   @Override
   public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
      // The background goes first and super last, so inherited drawing lands on top of the custom
      // sections.
      this.method_25420(context);
      int centerX = this.field_22789 / 2;
      // Sections sit at fixed offsets from this top edge: status 46, pulse 72, signal 90, depth
      // 134, material 180, confidence 212, hint 252; moving one means checking the heights of its
      // neighbours.
      int startY = 30;
      this.drawTitle(context, centerX, startY);
      this.drawStatus(context, centerX, startY + 16);
      if (this.status == DeepSoilAnalyzerScreen.AnalyzerStatus.SCANNING) {
         this.drawScanningPulse(context, centerX, startY + 42);
      }

      this.drawSignalStrength(context, centerX, startY + 60);
      this.drawDepth(context, centerX, startY + 104);
      this.drawMaterial(context, centerX, startY + 150);
      this.drawConfidence(context, centerX, startY + 182);
      this.drawFlavor(context, centerX, startY + 222);
      super.method_25394(context, mouseX, mouseY, delta);
   }

   private void drawTitle(class_332 context, int centerX, int y) {
      context.method_27534(this.field_22793, this.method_25440(), centerX, y, 16777215);
   }

   private void drawStatus(class_332 context, int centerX, int y) {
      int statusColor;
      // Ordinal 1 is SCANNING, 2 is COMPLETE and 3 is NO_DATA; IDLE falls to the default branch in
      // both switches.
      switch (this.status.ordinal()) {
         case 1:
            statusColor = 16763989;
            break;
         case 2:
            statusColor = 5635925;
            break;
         case 3:
            statusColor = 16733525;
            break;
         default:
            statusColor = 11184810;
      }

      int color = statusColor;
      String key;
      switch (this.status.ordinal()) {
         case 1:
            key = "screen.nltst.deep_soil_analyzer.status.scanning";
            break;
         case 2:
            key = "screen.nltst.deep_soil_analyzer.status.complete";
            break;
         case 3:
            key = "screen.nltst.deep_soil_analyzer.status.no_data";
            break;
         default:
            key = "screen.nltst.deep_soil_analyzer.status.idle";
      }

      class_2561 statusText = class_2561.method_43471(key);
      context.method_27534(this.field_22793, statusText, centerX, y, color);
   }

   private void drawScanningPulse(class_332 context, int centerX, int y) {
      int barWidth = 120;
      int barHeight = 8;
      int x = centerX - barWidth / 2;
      context.method_25294(x, y, x + barWidth, y + barHeight, 1141969169);
      long elapsed = System.currentTimeMillis() - this.scanStartMs;
      // The bar grows one pixel every 120 ms and wraps at the bar width: 6,000 ms elapsed gives 50
      // pixels, 15,000 ms gives 125 % 120 = 5.
      int pulse = (int)(elapsed / 120L % (long)barWidth);
      context.method_25294(x + 2, y + 2, x + 2 + pulse, y + barHeight - 2, 1728031317);
   }

   private void drawSignalStrength(class_332 context, int centerX, int y) {
      class_2561 label = class_2561.method_43471("screen.nltst.deep_soil_analyzer.signal");
      context.method_27534(this.field_22793, label, centerX, y, 16777215);
      int barWidth = 140;
      int barHeight = 12;
      int x = centerX - barWidth / 2;
      int yPos = y + 12;
      context.method_25294(x, yPos, x + barWidth, yPos + barHeight, 1140850688);
      float fill = this.getStrengthFill();
      if (fill > 0.0F) {
         // The fill spans the bar minus its 1-pixel border, 138 pixels: STRONG gives 131, TRACES
         // 82, FAINT 41, and the scanning placeholder 27.
         int filled = (int)(fill * (barWidth - 2));
         context.method_25294(x + 1, yPos + 1, x + 1 + filled, yPos + barHeight - 1, -3372988);
      }

      String key;
      // A missing result reads as NONE; TRACES and FAINT use the moderate and weak text keys.
      switch (this.result != null ? this.result.signalStrength() : DeepSoilAnalyzerResult.SignalStrength.NONE) {
         case STRONG:
            key = "screen.nltst.deep_soil_analyzer.signal.strong";
            break;
         case TRACES:
            key = "screen.nltst.deep_soil_analyzer.signal.moderate";
            break;
         case FAINT:
            key = "screen.nltst.deep_soil_analyzer.signal.weak";
            break;
         default:
            key = "screen.nltst.deep_soil_analyzer.signal.none";
      }

      class_2561 valueText = class_2561.method_43471(key);
      context.method_27534(this.field_22793, valueText, centerX, yPos + 16, 13421772);
   }

   private float getStrengthFill() {
      if (this.result == null) {
         // Without a result the bar shows a token 0.2 while scanning and stays empty in any other
         // status.
         return this.status == DeepSoilAnalyzerScreen.AnalyzerStatus.SCANNING ? 0.2F : 0.0F;
      } else {
         float fill;
         // Each of the four strength constants maps to a fixed fraction; any other value throws.
         switch (this.result.signalStrength()) {
            case STRONG:
               fill = 0.95F;
               break;
            case TRACES:
               fill = 0.6F;
               break;
            case FAINT:
               fill = 0.3F;
               break;
            case NONE:
               fill = 0.0F;
               break;
            default:
               throw new IncompatibleClassChangeError();
         }

         return fill;
      }
   }

   private void drawDepth(class_332 context, int centerX, int y) {
      class_2561 label = class_2561.method_43471("screen.nltst.deep_soil_analyzer.depth");
      context.method_27534(this.field_22793, label, centerX, y, 16777215);
      int boxWidth = 60;
      int boxHeight = 20;
      int spacing = 6;
      // Three 60-pixel boxes with two 6-pixel gaps give 192 pixels, so startX is centerX - 96 and
      // the boxes begin at offsets 0, 66 and 132.
      int totalWidth = boxWidth * 3 + spacing * 2;
      int startX = centerX - totalWidth / 2;
      // Without a result the SHALLOW box is highlighted.
      DeepSoilAnalyzerResult.DepthCategory active = this.result != null ? this.result.depthCategory() : DeepSoilAnalyzerResult.DepthCategory.SHALLOW;
      this.drawDepthBox(
         context,
         startX,
         y + 12,
         boxWidth,
         boxHeight,
         active == DeepSoilAnalyzerResult.DepthCategory.SHALLOW,
         "screen.nltst.deep_soil_analyzer.depth.shallow"
      );
      this.drawDepthBox(
         context,
         startX + boxWidth + spacing,
         y + 12,
         boxWidth,
         boxHeight,
         active == DeepSoilAnalyzerResult.DepthCategory.MODERATE,
         "screen.nltst.deep_soil_analyzer.depth.moderate"
      );
      this.drawDepthBox(
         context,
         startX + (boxWidth + spacing) * 2,
         y + 12,
         boxWidth,
         boxHeight,
         active == DeepSoilAnalyzerResult.DepthCategory.DEEP,
         "screen.nltst.deep_soil_analyzer.depth.deep"
      );
   }

   private void drawDepthBox(class_332 context, int x, int y, int width, int height, boolean active, String key) {
      int outline = active ? -3372988 : 1720223880;
      int fill = active ? 1142755847 : 855638016;
      // Fills first, then draws four 1-pixel edges over it, so the outline stays visible on top of
      // the fill.
      context.method_25294(x, y, x + width, y + height, fill);
      context.method_25294(x, y, x + width, y + 1, outline);
      context.method_25294(x, y + height - 1, x + width, y + height, outline);
      context.method_25294(x, y, x + 1, y + height, outline);
      context.method_25294(x + width - 1, y, x + width, y + height, outline);
      context.method_27534(this.field_22793, class_2561.method_43471(key), x + width / 2, y + 6, 15658734);
   }

   private void drawConfidence(class_332 context, int centerX, int y) {
      class_2561 label = class_2561.method_43471("screen.nltst.deep_soil_analyzer.confidence");
      context.method_27534(this.field_22793, label, centerX, y, 16777215);
      int barWidth = 160;
      int barHeight = 10;
      int x = centerX - barWidth / 2;
      int yPos = y + 12;
      context.method_25294(x, yPos, x + barWidth, yPos + barHeight, 1140850688);
      // The value is clamped to 0..1, and a missing result uses 0.1; over 158 pixels, 0.1 gives
      // 15, 0.5 gives 79, and 1.3 clamps to 1.0 and gives 158.
      float fill = this.result != null ? Math.max(0.0F, Math.min(1.0F, this.result.confidence())) : 0.1F;
      int filled = (int)(fill * (barWidth - 2));
      context.method_25294(x + 1, yPos + 1, x + 1 + filled, yPos + barHeight - 1, -11171636);
      // Both thresholds are exclusive: exactly 0.66 reads medium, exactly 0.33 reads low, and the
      // 0.1 placeholder reads low.
      class_2561 value = class_2561.method_43471(
         fill > 0.66F
            ? "screen.nltst.deep_soil_analyzer.confidence.high"
            : (
               fill > 0.33F
                  ? "screen.nltst.deep_soil_analyzer.confidence.medium"
                  : "screen.nltst.deep_soil_analyzer.confidence.low"
            )
      );
      context.method_27534(this.field_22793, value, centerX, yPos + 14, 13421772);
   }

   private void drawMaterial(class_332 context, int centerX, int y) {
      class_2561 label = class_2561.method_43471("screen.nltst.deep_soil_analyzer.material");
      context.method_27534(this.field_22793, label, centerX, y, 16777215);
      // A blank translation key is treated like no result and shows the none text.
      class_2561 value = this.result != null && !this.result.materialTranslationKey().isBlank()
         ? class_2561.method_43471(this.result.materialTranslationKey())
         : class_2561.method_43471("screen.nltst.deep_soil_analyzer.material.none");
      context.method_27534(this.field_22793, value, centerX, y + 14, 13421772);
   }

   private void drawFlavor(class_332 context, int centerX, int y) {
      // The scanning hint takes precedence over any result; a NO_DATA result gets the empty hint,
      // and any other result shows its own flavor key only when that key is non-empty.
      if (this.status == DeepSoilAnalyzerScreen.AnalyzerStatus.SCANNING) {
         class_2561 hint = class_2561.method_43471("screen.nltst.deep_soil_analyzer.flavor.scanning");
         context.method_27534(this.field_22793, hint, centerX, y, 8947848);
      } else if (this.result != null) {
         if (this.result.status() == DeepSoilAnalyzerResult.ResultStatus.NO_DATA) {
            class_2561 hint = class_2561.method_43471("screen.nltst.deep_soil_analyzer.flavor.empty");
            context.method_27534(this.field_22793, hint, centerX, y, 8947848);
         } else if (!this.result.flavorKey().isEmpty()) {
            context.method_27534(this.field_22793, class_2561.method_43471(this.result.flavorKey()), centerX, y, 8947848);
         }
      }
   }

   @Environment(EnvType.CLIENT)
   private static enum AnalyzerStatus {
      IDLE,
      SCANNING,
      COMPLETE,
      NO_DATA;

      private AnalyzerStatus() {
      }
   }
}
