/*
 * Pairs each dialog mode with its color style, the string resource of its badge icon, and the dp
 * offsets that DialogTopView subtracts from the center x and adds to the center y to place that
 * glyph.
 */
package com.renrinex.jaltalio.dialog;

import com.renrinex.jaltalio.R;

public enum DialogMode {
  WAITING(DialogStyle.WAITING, R.string.fa_wrench, 13, 11),
  INFO(DialogStyle.INFO, R.string.fa_exclamation_input, 5, 11),
  NOTICE(DialogStyle.NOTICE, R.string.fa_exclamation, 14, 10),
  SUCCESS(DialogStyle.SUCCESS, R.string.fa_check, 15, 11),
  WARNING(DialogStyle.WARNING, R.string.fa_exclamation_warning, 5, 11),
  EDIT(DialogStyle.EDIT, R.string.fa_pencil, 13, 11);

  DialogStyle style;
  int iconRes;
  int textOffsetX;
  int textOffsetY;

  DialogMode(DialogStyle style, int iconRes, int textOffsetX, int textOffsetY) {
    this.style = style;
    this.iconRes = iconRes;
    this.textOffsetX = textOffsetX;
    this.textOffsetY = textOffsetY;
  }
}
