/*
 * Draws the round badge at the top of a message dialog: a white disc, a smaller disc in the
 * style's color, and the mode's icon glyph in the FontAwesome typeface, all centered in the view.
 */
package com.renrinex.jaltalio.dialog;

import app.jaltalio.ViewUtils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

public class DialogTopView extends View {

  /**
   * Both default to NOTICE. style is copied only once, at construction, so a caller that changes
   * mode must set style as well.
   */
  DialogMode mode = DialogMode.NOTICE;
  DialogStyle style = mode.style;

  public DialogTopView(final Context context,
                       final AttributeSet attrs) {

    super(context, attrs);

    initialize();
  }

  private void initialize() {
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    final Context context = this.getContext();

    final int width = this.getWidth();
    final int height = this.getHeight();

    final Paint paint = new Paint();
    paint.setStyle(Paint.Style.FILL);

    paint.setColor(Color.TRANSPARENT);
    canvas.drawPaint(paint);

    paint.setColor(Color.WHITE);
    // Radii of 26dp and 20dp leave a 6dp white ring around the colored disc.
    canvas.drawCircle(width / 2, height / 2, ViewUtils.dipToPx(26, context), paint);

    paint.setColor(context.getResources().getColor(style.colorRes));
    canvas.drawCircle(width / 2, height / 2, ViewUtils.dipToPx(20, context), paint);

    final Typeface typeface = ViewUtils.getFontAwesomeTypeface(context);

    final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    textPaint.setColor(Color.WHITE);
    textPaint.setTypeface(typeface);
    textPaint.setTextSize(ViewUtils.dipToPx(30, context));

    final String icon = context.getString(mode.iconRes);
    // The glyph's left edge sits textOffsetX dp left of center and its baseline sits textOffsetY
    // dp below center; for example, NOTICE draws 14dp left and 10dp below.
    canvas.drawText(icon,
                    (width / 2) - ViewUtils.dipToPx(mode.textOffsetX, context),
                    (height / 2) + ViewUtils.dipToPx(mode.textOffsetY, context),
                    textPaint);
  }
}
