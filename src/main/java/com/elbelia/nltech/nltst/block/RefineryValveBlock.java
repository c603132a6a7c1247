/*
 * Places a block whose facing property, north by default, turns its front toward the player who
 * places it.
 */
package com.elbelia.nltech.nltst.block;

import net.minecraft.class_1750;
import net.minecraft.class_2248;
import net.minecraft.class_2350;
import net.minecraft.class_2383;
import net.minecraft.class_2680;
import net.minecraft.class_2689;
import net.minecraft.class_2741;
import net.minecraft.class_4970;

import org.jetbrains.annotations.Nullable;

public class RefineryValveBlock extends class_2383 {
	public RefineryValveBlock(class_4970.class_2251 settings) {
		super(settings);
		this.method_9590(this.method_9595().method_11664().method_11657(class_2741.field_12481, class_2350.field_11043));
	}

	@Nullable
	@Override
	public class_2680 method_9605(class_1750 ctx) {
		// Facing is the opposite of the placement context direction, so the front faces back
		// toward the placer.
		return this.method_9564().method_11657(class_2741.field_12481, ctx.method_8042().method_10153());
	}

	@Override
	protected void method_9515(class_2689.class_2690<class_2248, class_2680> builder) {
		builder.method_11667(class_2741.field_12481);
	}
}
