package com.github.mikephil.charting.charts;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.renderer.XAxisRendererHorizontalBarChart;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * Stand-in for the chart library's horizontal bar chart (the library is not served here): a plain
 * View that draws one bar per entry of its data, in rows of equal height, one row per x label.
 * A bar runs from value 0 to the entry's value, scaled so that the largest value fills the
 * width left over by its value text; it takes its data set's colour for its position, and its
 * value is written after it (or inside its end) through the data's value formatter. The x axis
 * renderer writes the labels. No touch handling, no legend and no value axis are drawn.
 */
public class HorizontalBarChart extends View {
    private static final String NO_DATA_TEXT = "No chart data available.";

    private BarData data;
    private String description = "";
    private String noDataTextDescription;
    private boolean drawBarShadow;
    private boolean drawHighlightArrow;
    private boolean drawValueAboveBar = true;
    private boolean pinchZoom;
    private boolean drawGridBackground = true;
    private boolean touchEnabled = true;
    private boolean doubleTapToZoomEnabled = true;

    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Transformer leftTransformer = new Transformer(viewPortHandler);
    private final Transformer rightTransformer = new Transformer(viewPortHandler);
    private XAxisRendererHorizontalBarChart xAxisRenderer;

    private long animationStart;
    private int animationDuration;
    private TimeInterpolator animationEasing;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadowPaint = new Paint();
    private final Paint gridBackgroundPaint = new Paint();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HorizontalBarChart(Context context) {
        this(context, null);
    }

    public HorizontalBarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        xAxisRenderer = new XAxisRendererHorizontalBarChart(
                viewPortHandler, xAxis, leftTransformer, this);
        shadowPaint.setColor(Color.rgb(215, 215, 215));
        gridBackgroundPaint.setColor(Color.rgb(240, 240, 240));
        textPaint.setColor(Color.DKGRAY);
    }

    /** Sets the data to draw and redraws. */
    public void setData(BarData data) {
        this.data = data;
        invalidate();
    }

    public BarData getData() {
        return data;
    }

    /**
     * Grows the bars from 0 to their values over the given time, along the easing curve. The
     * growth follows the uptime clock and is drawn on the following frames.
     */
    public void animateY(int durationMillis, Easing.EasingOption easing) {
        animationStart = SystemClock.uptimeMillis();
        animationDuration = durationMillis;
        animationEasing = easing;
        invalidate();
    }

    /** Sets the text written at the bottom right of the chart; empty for none. */
    public void setDescription(String description) {
        this.description = description;
    }

    /** Sets the text written under the "no data" text while the chart has no data. */
    public void setNoDataTextDescription(String text) {
        this.noDataTextDescription = text;
    }

    /** Sets whether a grey shadow is drawn behind each bar, the full width of the content. */
    public void setDrawBarShadow(boolean enabled) {
        this.drawBarShadow = enabled;
    }

    /** Kept only: the stand-in draws no highlights. */
    public void setDrawHighlightArrow(boolean enabled) {
        this.drawHighlightArrow = enabled;
    }

    /** Sets whether values are written after their bars (true) or inside their ends. */
    public void setDrawValueAboveBar(boolean enabled) {
        this.drawValueAboveBar = enabled;
    }

    /** Kept only: the stand-in handles no touch. */
    public void setPinchZoom(boolean enabled) {
        this.pinchZoom = enabled;
    }

    /** Sets whether the content area is filled light grey behind the bars. */
    public void setDrawGridBackground(boolean enabled) {
        this.drawGridBackground = enabled;
    }

    /** Kept only: the stand-in handles no touch. */
    public void setTouchEnabled(boolean enabled) {
        this.touchEnabled = enabled;
    }

    /** Kept only: the stand-in handles no touch. */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
        this.doubleTapToZoomEnabled = enabled;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public Legend getLegend() {
        return legend;
    }

    public ViewPortHandler getViewPortHandler() {
        return viewPortHandler;
    }

    /** The value-to-pixel mapping of the given value axis. */
    public Transformer getTransformer(YAxis.AxisDependency which) {
        return which == YAxis.AxisDependency.RIGHT ? rightTransformer : leftTransformer;
    }

    /** Sets the renderer that draws the x axis and its labels. */
    public void setXAxisRenderer(XAxisRendererHorizontalBarChart renderer) {
        this.xAxisRenderer = renderer;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float margin = 8 * density;
        textPaint.setTextSize(10 * density);
        float descriptionHeight = description == null || description.isEmpty()
                ? 0 : textPaint.getFontSpacing();
        viewPortHandler.setContentRect(getPaddingLeft() + margin, getPaddingTop() + margin,
                getWidth() - getPaddingRight() - margin,
                getHeight() - getPaddingBottom() - margin - descriptionHeight);
        RectF content = viewPortHandler.getContentRect();

        if (data == null || data.getXValCount() == 0) {
            drawNoData(canvas, density);
            return;
        }

        float phase = animationPhase();
        textPaint.setTextSize(data.getValueTextSize() * density);
        float min = 0f;
        float max = 0f;
        float valueTextWidth = 0f;
        List<BarDataSet> sets = data.getDataSets();
        for (int d = 0; d < sets.size(); d++) {
            for (BarEntry entry : sets.get(d).getYVals()) {
                min = Math.min(min, entry.getVal());
                max = Math.max(max, entry.getVal());
                valueTextWidth = Math.max(valueTextWidth, textPaint.measureText(
                        formatValue(entry, d)));
            }
        }
        float valueRight = drawValueAboveBar
                ? content.right - valueTextWidth - 4 * density : content.right;
        leftTransformer.prepare(min, max, valueRight, data.getXValCount());
        rightTransformer.prepare(min, max, valueRight, data.getXValCount());

        if (drawGridBackground) {
            canvas.drawRect(content, gridBackgroundPaint);
        }

        float rowHeight = leftTransformer.getRowHeight();
        float barHeight = rowHeight * 0.5f / Math.max(1, sets.size());
        float zero = leftTransformer.getPixelForValue(0f);
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        for (int d = 0; d < sets.size(); d++) {
            BarDataSet set = sets.get(d);
            List<BarEntry> entries = set.getYVals();
            for (int j = 0; j < entries.size(); j++) {
                BarEntry entry = entries.get(j);
                float top = leftTransformer.getRowTop(entry.getXIndex())
                        + rowHeight * 0.25f + d * barHeight;
                float bottom = top + barHeight;
                if (drawBarShadow) {
                    canvas.drawRect(content.left, top, content.right, bottom, shadowPaint);
                }
                float end = leftTransformer.getPixelForValue(entry.getVal() * phase);
                barPaint.setColor(set.getColor(j));
                canvas.drawRect(Math.min(zero, end), top, Math.max(zero, end), bottom, barPaint);

                String text = formatValue(entry, d);
                float width = textPaint.measureText(text);
                float gap = 4 * density;
                boolean positive = entry.getVal() >= 0;
                float x;
                if (drawValueAboveBar) {
                    x = positive ? end + gap : end - gap - width;
                } else {
                    x = positive ? end - gap - width : end + gap;
                }
                float y = (top + bottom) / 2 - (metrics.ascent + metrics.descent) / 2;
                canvas.drawText(text, x, y, textPaint);
            }
        }

        xAxisRenderer.renderAxisLines(canvas);
        xAxisRenderer.renderAxisLabels(canvas);

        if (descriptionHeight > 0) {
            textPaint.setTextSize(10 * density);
            canvas.drawText(description, content.right - textPaint.measureText(description),
                    getHeight() - getPaddingBottom() - margin, textPaint);
        }
        if (phase < 1f) {
            postInvalidateOnAnimation();
        }
    }

    private String formatValue(BarEntry entry, int dataSetIndex) {
        return data.getValueFormatter().getFormattedValue(
                entry.getVal(), entry, dataSetIndex, viewPortHandler);
    }

    /** The share of their values the bars are drawn at: 1 unless an animation is running. */
    private float animationPhase() {
        if (animationEasing == null || animationDuration <= 0) {
            return 1f;
        }
        float elapsed = (SystemClock.uptimeMillis() - animationStart) / (float) animationDuration;
        if (elapsed >= 1f) {
            animationEasing = null;
            return 1f;
        }
        return animationEasing.getInterpolation(Math.max(0f, elapsed));
    }

    private void drawNoData(Canvas canvas, float density) {
        textPaint.setTextSize(12 * density);
        float x = getWidth() / 2f;
        float y = getHeight() / 2f;
        textPaint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(NO_DATA_TEXT, x, y, textPaint);
        if (noDataTextDescription != null && !noDataTextDescription.isEmpty()) {
            canvas.drawText(noDataTextDescription, x, y + textPaint.getFontSpacing(), textPaint);
        }
        textPaint.setTextAlign(Paint.Align.LEFT);
    }
}
