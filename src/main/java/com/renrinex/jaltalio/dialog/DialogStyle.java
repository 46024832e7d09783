/*
 * Maps each style to a color resource, used for the badge disc that DialogTopView draws, and a
 * drawable resource, used as every button's background in MessageDialogFragment.
 */
package com.renrinex.jaltalio.dialog;

import com.renrinex.jaltalio.R;

public enum DialogStyle {
  WAITING(R.color.dialog_waiting, R.drawable.dialog_waiting),
  INFO(R.color.dialog_info, R.drawable.dialog_info),
  NOTICE(R.color.dialog_notice, R.drawable.dialog_notice),
  SUCCESS(R.color.dialog_success, R.drawable.dialog_success),
  WARNING(R.color.dialog_warning, R.drawable.dialog_warning),
  EDIT(R.color.dialog_edit, R.drawable.dialog_edit);

  final int colorRes;
  final int drawableRes;

  DialogStyle(int colorRes,
              int drawableRes) {

    this.colorRes = colorRes;
    this.drawableRes = drawableRes;
  }
}
