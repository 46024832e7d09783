package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;

/**
 * Stand-in for the chart library's x axis renderer of horizontal bar charts (the library is not
 * served here). It draws the label axis at the left of the content: the axis line, a grid line
 * between rows, and each x label inside its row, vertically centred, through
 * {@link #drawLabel}, which subclasses may override to place the text themselves.
 */
public class XAxisRendererHorizontalBarChart {
    protected final ViewPortHandler mViewPortHandler;
    protected final XAxis mXAxis;
    protected final Transformer mTrans;
    protected final HorizontalBarChart mChart;
    protected final Paint mAxisLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint();

    public XAxisRendererHorizontalBarChart(ViewPortHandler viewPortHandler, XAxis xAxis,
            Transformer trans, HorizontalBarChart chart) {
        this.mViewPortHandler = viewPortHandler;
        this.mXAxis = xAxis;
        this.mTrans = trans;
        this.mChart = chart;
        mAxisLabelPaint.setColor(Color.DKGRAY);
        linePaint.setColor(Color.GRAY);
    }

    /** Draws the axis line and the grid lines, each if the axis wants it. */
    public void renderAxisLines(Canvas c) {
        BarData data = mChart.getData();
        if (!mXAxis.isEnabled() || data == null) {
            return;
        }
        RectF content = mViewPortHandler.getContentRect();
        if (mXAxis.isDrawGridLinesEnabled()) {
            for (int i = 1; i < data.getXValCount(); i++) {
                float y = mTrans.getRowTop(i);
                c.drawLine(content.left, y, content.right, y, linePaint);
            }
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            c.drawLine(content.left, content.top, content.left, content.bottom, linePaint);
        }
    }

    /** Draws every x label of the chart's data. */
    public void renderAxisLabels(Canvas c) {
        BarData data = mChart.getData();
        if (!mXAxis.isEnabled() || data == null) {
            return;
        }
        float density = mChart.getResources().getDisplayMetrics().density;
        mAxisLabelPaint.setTextSize(mXAxis.getTextSize() * density);
        Paint.FontMetrics metrics = mAxisLabelPaint.getFontMetrics();
        float x = mViewPortHandler.getContentRect().left + 4 * density;
        List<String> labels = data.getXVals();
        for (int i = 0; i < labels.size(); i++) {
            float centre = mTrans.getRowTop(i) + mTrans.getRowHeight() / 2;
            float y = centre - (metrics.ascent + metrics.descent) / 2;
            drawLabel(c, labels.get(i), i, x, y);
        }
    }

    /** Draws one label with its baseline at y, formatted by the axis's formatter. */
    protected void drawLabel(Canvas c, String formattedLabel, int xIndex, float x, float y) {
        c.drawText(mXAxis.getValueFormatter().getXValue(formattedLabel, xIndex, mViewPortHandler),
                x, y, mAxisLabelPaint);
    }
}
