/*
 * Holds the per-stack data of crushing shards and reads it back for the name, tooltip, tint and
 * durability bar. A stack has one of two storage paths. A plain shard item keeps its kind, uses
 * and material id as NBT strings and ints. A generated material shard is any other item the
 * material registry resolves to a CRUSHING_SHARD manifestation, and it keeps its uses in vanilla
 * item damage. The static getters and setters check which path applies first, so callers can treat
 * both kinds the same way.
 */
package com.elbelia.nltech.nltst.material;

import com.elbelia.nltech.nltst.Nltst;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_124;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

import org.jetbrains.annotations.Nullable;

public class CrushingShardItem extends class_1792 {
	private static final String KIND_KEY = "ShardKind";
	private static final String REMAINING_USES_KEY = "RemainingUses";
	private static final String MAX_USES_KEY = "MaxUses";
	private static final String MATERIAL_ID_KEY = "MaterialId";

	public CrushingShardItem(class_1792.class_1793 settings) {
		super(settings);
	}

	/**
	 * A new shard starts full: max and remaining are both set to the kind's bonusUses, so IRON
	 * gives 30 of 30.
	 */
	public static class_1799 createStack(Kind kind) {
		class_1799 stack = new class_1799(Nltst.CRUSHING_SHARD);
		setKind(stack, kind);
		setMaxUses(stack, kind.bonusUses());
		setRemainingUses(stack, kind.bonusUses());
		return stack;
	}

	/**
	 * Only the plain shard item carries a kind, so generated material shards and all other items
	 * give null. A stored id that matches no kind also gives null through fromId.
	 */
	public static @Nullable Kind getKind(class_1799 stack) {
		if (!stack.method_31574(Nltst.CRUSHING_SHARD)) {
			return null;
		}
		class_2487 nbt = stack.method_7969();
		if (nbt == null || !nbt.method_10545(KIND_KEY)) {
			return null;
		}
		return Kind.fromId(nbt.method_10558(KIND_KEY));
	}

	/**
	 * A null kind leaves the stack unchanged; otherwise the stack's NBT is created if it is
	 * missing.
	 */
	public static void setKind(class_1799 stack, Kind kind) {
		if (kind == null) {
			return;
		}
		stack.method_7948().method_10582(KIND_KEY, kind.id());
	}

	/**
	 * For generated shards this is max damage minus damage, floored at 0. For plain shards it uses
	 * the stored value, then falls back to the kind's bonusUses, and gives 0 when there is no
	 * kind.
	 */
	public static int getRemainingUses(class_1799 stack) {
		if (isGeneratedMaterialShard(stack)) {
			return Math.max(0, stack.method_7936() - stack.method_7919());
		}
		if (!stack.method_31574(Nltst.CRUSHING_SHARD)) {
			return 0;
		}
		class_2487 nbt = stack.method_7969();
		if (nbt != null && nbt.method_10545(REMAINING_USES_KEY)) {
			return Math.max(0, nbt.method_10550(REMAINING_USES_KEY));
		}
		Kind kind = getKind(stack);
		return kind == null ? 0 : kind.bonusUses();
	}

	public static void setRemainingUses(class_1799 stack, int remainingUses) {
		if (isGeneratedMaterialShard(stack)) {
			int maxUses = getMaxUses(stack);
			// Remaining uses become damage: with max 60, remaining 45 gives damage 15. Remaining
			// 70 gives -10, which is clamped to damage 0. Remaining -5 gives 65, which is capped
			// at damage 60.
			stack.method_7974(Math.max(0, Math.min(maxUses, maxUses - remainingUses)));
			return;
		}

		// Any stack that is not a generated shard gets the value in NBT, with negative values
		// stored as 0.
		stack.method_7948().method_10569(REMAINING_USES_KEY, Math.max(0, remainingUses));
	}

	/**
	 * Follows the same order as getRemainingUses: max damage for generated shards, then stored
	 * NBT, then the kind's bonusUses, then 0.
	 */
	public static int getMaxUses(class_1799 stack) {
		if (isGeneratedMaterialShard(stack)) {
			return Math.max(0, stack.method_7936());
		}
		if (!stack.method_31574(Nltst.CRUSHING_SHARD)) {
			return 0;
		}
		class_2487 nbt = stack.method_7969();
		if (nbt != null && nbt.method_10545(MAX_USES_KEY)) {
			return Math.max(0, nbt.method_10550(MAX_USES_KEY));
		}
		Kind kind = getKind(stack);
		return kind == null ? 0 : kind.bonusUses();
	}

	/**
	 * This always writes NBT, even on a generated shard, whose getMaxUses reads max damage
	 * instead.
	 */
	public static void setMaxUses(class_1799 stack, int maxUses) {
		stack.method_7948().method_10569(MAX_USES_KEY, Math.max(0, maxUses));
	}

	public static void setMaterialId(class_1799 stack, class_2960 materialId) {
		if (materialId == null) {
			return;
		}
		stack.method_7948().method_10582(MATERIAL_ID_KEY, materialId.toString());
	}

	/**
	 * Generated shards take their id from the registry manifestation. Plain shards parse the
	 * stored string, and a string that does not parse gives null.
	 */
	public static @Nullable class_2960 getMaterialId(class_1799 stack) {
		NltstMaterialRegistry.ManifestationReference manifestation = generatedShardManifestation(stack);
		if (manifestation != null) {
			return manifestation.materialId();
		}
		if (!stack.method_31574(Nltst.CRUSHING_SHARD)) {
			return null;
		}
		class_2487 nbt = stack.method_7969();
		if (nbt != null && nbt.method_10545(MATERIAL_ID_KEY)) {
			return class_2960.method_12829(nbt.method_10558(MATERIAL_ID_KEY));
		}
		return null;
	}

	/**
	 * Only layer 0 is tinted; -1 leaves a layer uncoloured. The colour is picked in this order:
	 * the middle entry of the material's gradient (5 entries give index 2, 4 entries also give
	 * index 2), then the material's single colour, then the kind's tint, then -1.
	 */
	public static int resolveTint(class_1799 stack, int tintIndex) {
		if (tintIndex != 0) {
			return -1;
		}

		class_2960 materialId = getMaterialId(stack);
		if (materialId != null) {
			NltstMaterialRegistry.CompiledMaterial material = NltstMaterialRegistry.get(materialId);
			if (material != null) {
				List<Integer> gradient = material.render().gradientArgb();
				if (!gradient.isEmpty()) {
					return gradient.get(gradient.size() / 2);
				}
				return material.render().colorArgb();
			}
		}

		Kind kind = getKind(stack);
		return kind == null ? -1 : kind.tintRgb();
	}

	@Override
	public class_2561 method_7864(class_1799 stack) {
		Kind kind = getKind(stack);
		if (kind == null) {
			return super.method_7864(stack);
		}
		return class_2561.method_43469("item.nltst.crushing_shard.named", class_2561.method_43471(kind.translationKey()));
	}

	@Override
	public boolean method_31567(class_1799 stack) {
		// The bar shows only once the shard has been used, and never when max uses is 0.
		return getMaxUses(stack) > 0 && getRemainingUses(stack) < getMaxUses(stack);
	}

	@Override
	public int method_31569(class_1799 stack) {
		// The step is round(13 × remaining / max), so 7 of 30 gives 3.03 and rounds to 3. The max
		// is raised to at least 1 so that a zero max does not divide by zero.
		int maxUses = Math.max(1, getMaxUses(stack));
		return Math.round((13.0F * getRemainingUses(stack)) / maxUses);
	}

	@Override
	public int method_31571(class_1799 stack) {
		// The bar takes the shard's own tint, and falls back to the default bar colour when there
		// is none.
		int tint = resolveTint(stack, 0);
		return tint == -1 ? super.method_31571(stack) : tint;
	}

	@Override
	public void method_7851(class_1799 stack, @Nullable class_1937 world, List<class_2561> tooltip, class_1836 context) {
		// The kind line appears only for plain shards with a known kind; the uses line is always
		// added.
		Kind kind = getKind(stack);
		if (kind != null) {
			tooltip.add(class_2561.method_43469("tooltip.nltst.crushing_shard.kind", class_2561.method_43471(kind.translationKey()))
					.method_27692(class_124.field_1080));
		}
		tooltip.add(class_2561.method_43469("tooltip.nltst.crushing_shard.uses", getRemainingUses(stack), getMaxUses(stack))
				.method_27692(class_124.field_1063));
	}

	/**
	 * bonusUses is both the starting and the maximum use count of a plain shard, and tintRgb is
	 * the last-resort tint.
	 */
	public enum Kind {
		COBBLESTONE("cobblestone", 5, "item.nltst.crushing_shard.kind.cobblestone", 0x7E7E7E),
		STONE("stone", 10, "item.nltst.crushing_shard.kind.stone", 0xA0A0A0),
		COPPER("copper", 20, "item.nltst.crushing_shard.kind.copper", 0xCB7F5B),
		IRON("iron", 30, "item.nltst.crushing_shard.kind.iron", 0xD8D8D8),
		GOLD("gold", 30, "item.nltst.crushing_shard.kind.gold", 0xFFD94A),
		DIAMOND("diamond", 60, "item.nltst.crushing_shard.kind.diamond", 0x6EE7F2);

		private final String id;
		private final int bonusUses;
		private final String translationKey;
		private final int tintRgb;

		Kind(String id, int bonusUses, String translationKey, int tintRgb) {
			this.id = id;
			this.bonusUses = bonusUses;
			this.translationKey = translationKey;
			this.tintRgb = tintRgb;
		}

		public String id() {
			return id;
		}

		public int bonusUses() {
			return bonusUses;
		}

		public String translationKey() {
			return translationKey;
		}

		public int tintRgb() {
			return tintRgb;
		}

		public static @Nullable Kind fromId(String rawValue) {
			// Input is trimmed and lower-cased, so " Iron " matches IRON; null is treated as empty
			// and matches nothing.
			String normalized = rawValue == null ? "" : rawValue.trim().toLowerCase(Locale.ROOT);
			for (Kind value : values()) {
				if (value.id.equals(normalized)) {
					return value;
				}
			}
			return null;
		}
	}

	private static boolean isGeneratedMaterialShard(class_1799 stack) {
		return generatedShardManifestation(stack) != null;
	}

	/**
	 * The plain shard item is excluded on purpose, so it always uses the NBT path even if the
	 * registry resolves it.
	 */
	private static @Nullable NltstMaterialRegistry.ManifestationReference generatedShardManifestation(class_1799 stack) {
		NltstMaterialRegistry.ManifestationReference manifestation = NltstMaterialRegistry.resolveStackManifestation(stack);
		if (manifestation == null || manifestation.type() != NltstMaterialRegistry.ManifestationType.CRUSHING_SHARD) {
			return null;
		}
		return stack.method_31574(Nltst.CRUSHING_SHARD) ? null : manifestation;
	}
}
