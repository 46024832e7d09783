/*
 * Shows a question's poll results as a horizontal bar chart. onCreate takes the question id from
 * the serialized intent extra and configures the chart once. onResume and the Refresh menu item
 * both call loadResults, which fetches the results from the back-end and, on success, sets the
 * title, starts an image download and rebuilds the chart data. The question id is the state these
 * steps share; if none arrived, onResume closes the activity instead of requesting anything. The
 * nested ImageDownloader fetches images on a plain background thread and hands the bitmap back to
 * the UI thread.
 */
package com.renrinex.jaltalio;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.renderer.XAxisRendererHorizontalBarChart;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.api.ApiUrls;
import app.api.JaltalioResponseTransformer;
import app.jaltalio.ViewUtils;
import app.model.Jaltalio;
import app.model.Choice;
import app.model.QuestionEntry;
import app.model.ServerConfig;
import app.model.WeightedChoice;

public class QuestionResultActivity extends AppCompatActivity
{
    /**
     * Bar palette built once in the static block: every JOYFUL_COLORS entry followed by every
     * COLORFUL_COLORS entry, stored as boxed Integer colors in a raw List.
     */
    private static final List chartColors;
    private HorizontalBarChart chart;
    private String questionId;
    private TextView titleView;

	static {
		final List list = new ArrayList();
		final int[] joyfulColors = ColorTemplate.JOYFUL_COLORS;
		for (int length = joyfulColors.length, i = 0; i < length; ++i) {
			list.add(joyfulColors[i]);
		}
		final int[] colorfulColors = ColorTemplate.COLORFUL_COLORS;
		for (int length2 = colorfulColors.length, j = 0; j < length2; ++j) {
			list.add(colorfulColors[j]);
		}
		chartColors = list;
	}

    /**
     * Each call starts a fresh request. The anonymous subclass supplies the request path and the
     * success handler, and execute starts it. Every successful response replaces the chart data
     * rather than adding to it.
     */
    private void loadResults() {

        // Get the question results from the back-end.
        new UserRequestCall(QuestionResultActivity.this, new JaltalioResponseTransformer()) {
            @Override
            protected void onSuccess(Object o) {
                showResults((QuestionEntry)o);
            }

            @Override
            protected String requestPath(ServerConfig config) {
                // Reads questionId at request time, so the id must already be set by onCreate,
                // which onResume ensures before calling here.
                return ApiUrls.jaltalioResultsUrl(config, QuestionResultActivity.this.questionId);
            }
            // A null entry is ignored, so the title, image and chart keep whatever they showed
            // before.
            protected void showResults(QuestionEntry entry) {
                if (entry != null ) {
                    titleView.setText(entry.question.getTitle());
                    if (entry.question.hasImageUrl()) {
                        // Every load with an image URL starts a new downloader and background
                        // thread for the image view.
                        new ImageDownloader(QuestionResultActivity.this.findViewById(R.id.image), QuestionResultActivity.this).load(entry.question.getImageUrl());
                    }

                    Choice[] choices = entry.question.getChoices();

                    List<String> xVals = new ArrayList<>();
                    List<BarEntry> yVals = new ArrayList<>();
                    for (int i = 0; i < choices.length; i++) {
                        // The cast assumes the results endpoint returns every choice as a
                        // WeightedChoice; any other Choice type would throw ClassCastException
                        // here.
                        WeightedChoice choice = (WeightedChoice) choices[i];

                        // Get the label for the choice.
                        String label = choice.getLabel();
                        // Long labels are cut so they fit beside the bars: a 60-character label
                        // keeps its first 50 characters plus "...", giving 53.
                        if(label.length() > 50)
                            label = label.substring(0, 50) + "...";
                        xVals.add(label);

                        // Get the weight for the choice.
                        Float choiceWeight = choice.getWeight();
                        // The weight is the bar's value and i is its x index, pairing it with
                        // xVals at the same position.
                        yVals.add(new BarEntry(choiceWeight, i));
                    }

                    DataSet<BarEntry> set = new BarDataSet(yVals, "DataSet");
                    set.setColors(QuestionResultActivity.chartColors);
                    List<BarDataSet> dataSets = new ArrayList();
                    dataSets.add((BarDataSet) set);
                    // One data set labelled "DataSet" holds all bars; the legend that would show
                    // that label is disabled in setupChart.
                    final BarData data = new BarData(xVals, dataSets);
                    data.setValueTextSize(12f);
                    data.setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                            // Rounds to the nearest whole number and adds a percent sign, so 33.5
                            // shows as "34%" and 33.4 as "33%".
                            return Math.round(value) + "%";
                        }
                    });
                    chart.setData(data);
                    chart.animateY(2500, Easing.EasingOption.EaseInQuad);

                    // Gives each bar 80 dp, converted to pixels, so four choices need a chart at
                    // least 320 dp tall.
                    int bars = xVals.size();
                    int height = ViewUtils.dipToPx(80, QuestionResultActivity.this);
                    chart.setMinimumHeight(height * bars);
                }
            }
        }.execute();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_result);

        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setTitle("Results");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        this.titleView = findViewById(R.id.title);

        chart = findViewById(R.id.chart);
        this.setupChart(chart);

        // Get extras.
        Jaltalio question = (Jaltalio) this.getIntent().getSerializableExtra("question");
        if (question != null) {
            questionId = question.getId();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item gets no id, so onOptionsItemSelected recognises it by its title; the two
        // "Refresh" strings must stay identical.
        MenuItem refresh = menu.add("Refresh");
        refresh.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {  // Handle the Up button.
            this.finish();
            return true;
        } else if ("Refresh".equals(item.getTitle().toString())) {
            this.loadResults();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume runs after onCreate and again on every return to the foreground, so the results
        // reload each time.
        if (this.questionId == null) {
            this.finish();
        } else {
            this.loadResults();
        }
    }

    private void setupChart(HorizontalBarChart chart) {
        chart.setDescription("");
        chart.setNoDataTextDescription("Oh No! We had a problem getting the chart");

        chart.setDrawBarShadow(true);
        chart.setDrawHighlightArrow (false);
        chart.setDrawValueAboveBar (true);

        chart.setPinchZoom(false);
        chart.setDrawGridBackground(false);
        // With touch off, taps and drags neither highlight bars nor zoom or scroll the chart.
        chart.setTouchEnabled(false);

        // Disable the double-tap zoom for the chart.
        chart.setDoubleTapToZoomEnabled(false);

        XAxis xl = chart.getXAxis();
        xl.setDrawAxisLine(false);
        xl.setDrawGridLines(false);
        xl.setPosition(XAxis.XAxisPosition.BOTTOM_INSIDE);
        xl.setTextSize(12f);

        // Use a custom renderer, so that we can offset the x-axis values.
        chart.setXAxisRenderer(new XAxisRendererHorizontalBarChart(chart.getViewPortHandler(), chart.getXAxis(),
                chart.getTransformer(YAxis.AxisDependency.LEFT), chart) {
            @Override
            protected void drawLabel(Canvas c, String formattedLabel, int xIndex, float x, float y ) {
                // Moves each label 20 dp, in pixels, below the position the base renderer
                // computed, and draws the formatted label text there.
                float labelY = y + ViewUtils.dipToPx(20, QuestionResultActivity.this);
                c.drawText(mXAxis.getValueFormatter().getXValue(formattedLabel, xIndex, mViewPortHandler), x, labelY, mAxisLabelPaint);
            }
        });

        // Don't show any left axis labels.
        YAxis leftAxis = chart.getAxisLeft();
        leftAxis.setEnabled(false);

        // Don't show any right axis labels.
        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        // Don't show the chart legend.
        Legend legend = chart.getLegend();
        legend.setEnabled(false);
    }

    /**
     * This class makes it easy to load a bitmap image on its own thread, then
     * bind it to an ImageView on the UI thread.
     */
    static class ImageDownloader {
        ImageView imageView;
        /**
         * Written on the background thread, then read by the runnable posted to the UI thread.
         */
        Bitmap bitmap;
        Activity activity;

        public ImageDownloader(ImageView imageView, Activity activity) {
            this.imageView = imageView;
            this.activity = activity;
        }

        private void startDownload(String imageUrl) {
            final String url = imageUrl;
            // The worker thread holds the downloader, and through it the activity and image view,
            // until the fetch and the posted update finish.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    bitmap = fetchBitmap(url);
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showBitmap(bitmap);
                        }
                    });
                }
            });
            thread.start();
        }

        /**
         * Only the first argument is used. Any failure, such as a malformed URL, a network error
         * or an undecodable stream, is printed and gives null.
         */
        protected Bitmap fetchBitmap(String... urls) {
            String urlDisplay = urls[0];
            Bitmap bm = null;

            try {
                URL url = new URL(urlDisplay);
                // try-with-resources closes the stream once decoding finishes or throws.
                try (InputStream in = FirebasePerfUrlConnection.openStream(url)) {
                    bm = BitmapFactory.decodeStream(in);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bm;
        }

        public void load(String imageUrl) {
            startDownload(imageUrl);
        }

        protected void showBitmap(Bitmap result) {
            // A null result clears the image view, so a failed download leaves it empty.
            imageView.setImageBitmap(result);
        }
    }
}
