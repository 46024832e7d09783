/*
 * Shows a serialized Jaltalio as a ViewPager2 of sub-question pages with "Question N" tabs, and
 * lets the user report the question as offensive. Both the toolbar flag and a button on each page
 * open the same two-step dialog, which sends a ReportQuestionTask. The pager adapter caches one
 * fragment per position, so the page-change callback reaches the same fragments that are shown. It
 * calls onPageShown on the new page and onPageHidden on the previous one. onResume steps to page 1
 * and back so these callbacks run.
 */
package com.renrinex.jaltalio;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.renrinex.jaltalio.dialog.DialogMode;
import com.renrinex.jaltalio.dialog.MessageDialogFragment;

import app.jaltalio.JaltalioLog;
import app.model.Jaltalio;
import app.model.BlockReason;
import app.model.Question;
import app.ui.Callback;

public class PastJaltaLioActivity extends AppCompatActivity {
    /**
     * Read from the "question" extra and shared with the adapter, which passes it to every page.
     */
    private Jaltalio question;
    private QuestionPagerAdapter pagerAdapter;
    /**
     * Stays null when there is no question or its first text is empty; onResume checks for this.
     */
    private ViewPager2 pager;
    PastJaltaLioActivity attachedActivity;

    /**
     * Tab text comes from the adapter, so position 0 reads "Question 1".
     */
    private void bindTab(TabLayout.Tab tab, int position) {
        tab.setText(pagerAdapter.getPageTitle(position));
    }

    /**
     * Second step of the report flow. Only "Yes!" sends a ReportQuestionTask with OFFENSIVE for
     * the whole question; Cancel does nothing.
     */
    protected void confirmOffensive() {
        MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();

        builder.setMode(DialogMode.WARNING);

        builder.setCancelable(true);
        builder.setTitle("Are you sure this question contains truly inappropriate content?");
        builder.setMessage("\n");
        builder.setButtonTextColor(Color.BLACK);
        builder.addButton("Yes!", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ReportQuestionTask(PastJaltaLioActivity.this, question, BlockReason.OFFENSIVE).execute();
            }
        });

        builder.addButton("Cancel", new MessageDialogFragment.NoOpClickListener());
        builder.show(this);
    }

    /**
     * First step of the report flow: its single option leads on to confirmOffensive.
     */
    protected void promptReport() {
        MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();

        builder.setMode(DialogMode.WARNING);
        builder.setCancelable(true);
        builder.setTitle("Report Inappropriate Content");
        builder.setMessage("\n");
        builder.setButtonTextColor(Color.BLACK);
        builder.addButton("This question contains inappropriate content", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmOffensive();
            }
        });

        builder.addButton("Cancel", new MessageDialogFragment.NoOpClickListener());
        builder.show(this);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_past_ask_vert);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        myToolbar.setTitle("");
        TextView title = myToolbar.findViewById(R.id.tool_bar_title);
        title.setText("Question");
        // setAccessibilityHeading exists only from API 28, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            title.setAccessibilityHeading(true);
        }
        setSupportActionBar(myToolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        question = (Jaltalio) getIntent().getSerializableExtra("question");

        // Pages are built only when a question is present and its first text is not empty.
        // Otherwise the pager gets no adapter.
        if (question != null && !question.getFirstQuestionText().equals("")) {
            pager = findViewById(R.id.pager);
            // The fragment cache is sized by the same count that getItemCount returns.
            pagerAdapter = new QuestionPagerAdapter(this, question.getQuestionCount());

            TabLayout tabLayout = findViewById(R.id.question_tabs);

            pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                // The page selected before, which a new selection hides.
                private int shownPage = 0;

                @Override
                public void onPageSelected(int position) {
                    JaltalioLog.log("FragmentLifecyclePageChangeListener", "onPageSected(" + position + ")");
                    ((PageListener) pagerAdapter.createFragment(position)).onPageShown();
                    // Example: moving from page 0 to page 2 shows page 2, hides page 0 and
                    // remembers 2. Selecting the current page again only shows it.
                    if (position != shownPage) {
                        ((PageListener) pagerAdapter.createFragment(shownPage)).onPageHidden();
                        shownPage = position;
                    }
                }

            });

            pager.setAdapter(pagerAdapter);
            // Builds one tab per page and names each tab through bindTab.
            new TabLayoutMediator(tabLayout, pager,
                    (tab, position) -> bindTab(tab, position)
            ).attach();
            attachedActivity = this;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item = menu.add("Flag as Inappropriate");
        // A menu item with an action view handles its own clicks, so the listener goes on the
        // TextView inside it rather than in onOptionsItemSelected.
        item.setActionView(R.layout.flag_layout);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        View v = item.getActionView();

        TextView tv = v.findViewById(R.id.flag);
        Drawable d = getResources().getDrawable(R.drawable.ic_flag_black_24dp);
        // setCompoundDrawables draws nothing without bounds, so an 80 by 80 pixel box is set
        // first.
        d.setBounds(0, 0, 80, 80);
        tv.setCompoundDrawables(d, null, null, null);

        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promptReport();
            }
        });
        tv.setContentDescription(getResources().getString(R.string.report_inappropriate));
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            JaltalioLog.log("Past Jaltalio", "onOptionsItemSelected");
            // Up simply finishes this activity instead of navigating to a parent.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /*
     * Briefly shows the second page, then returns to the first.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (pager == null) {
            return;
        }
        // Each change of the current item runs onPageSelected. The step to page 1 and back 100 ms
        // later therefore shows and hides pages 0 and 1 in turn.
        pager.setCurrentItem(1);
        pager.postDelayed(new Runnable() {
            @Override
            public void run() {
                pager.setCurrentItem(0);
            }
        }, 100);
    }

    /**
     * Implemented by QuestionFragment and called from the activity's page-change callback.
     */
    public static interface PageListener {
        public void onPageHidden();

        public void onPageShown();
    }


    /**
     * One sub-question page. Its position and question come from the arguments set in
     * createFragment. Its shown and hidden callbacks come from the widget.
     */
    public static class QuestionFragment extends Fragment implements PageListener {
        /**
         * Built in onCreateView and destroyed in onDestroyView.
         */
        private InteractionView section;
        private Callback onShownCallback;
        private Callback onHiddenCallback;
        Jaltalio question;
        private Object lock = new Object();

        /**
         * Adds a full-width button with a 400 pixel top margin. The icon's bounds start 100 pixels
         * in, which indents it. The button is kept out of focus and hidden from accessibility
         * services.
         */
        public void addReportButton(LinearLayout wrapper) {
            LinearLayout.LayoutParams matchParent = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            matchParent.setMargins(0, 400, 0, 0);
            Button report = new Button(getContext());
            report.setLayoutParams(matchParent);
            report.setBackgroundColor(Color.TRANSPARENT);
            report.setAllCaps(false);
            report.setText("Report Inappropriate Content");
            Drawable d = getResources().getDrawable(R.drawable.ic_report_black_24dp1);
            d.setBounds(100, 0, 180, 80);
            report.setCompoundDrawables(d, null, null, null);
            report.setClickable(false);
            report.setFocusableInTouchMode(false);
            report.setFocusable(false);
            report.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            wrapper.addView(report);
            // Setting a listener makes a View clickable again, so after the earlier
            // setClickable(false) a tap still opens promptReport.
            report.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    promptReport();
                }
            });
        }

        /**
         * Same confirmation as the activity's, but shown on and reported from the host activity
         * via getActivity().
         */
        protected void confirmOffensive() {
            MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();

            builder.setMode(DialogMode.WARNING);

            builder.setCancelable(true);
            builder.setTitle("Are you sure this question contains truly inappropriate content?");
            builder.setMessage("\n");
            builder.setButtonTextColor(Color.BLACK);
            builder.addButton("Yes!", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new ReportQuestionTask(getActivity(), question, BlockReason.OFFENSIVE).execute();
                }
            });

            builder.addButton("Cancel", new MessageDialogFragment.NoOpClickListener());
            builder.show(getActivity());
        }

        public void promptReport() {
            MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();

            builder.setMode(DialogMode.WARNING);
            builder.setCancelable(true);
            builder.setTitle("Report Inappropriate Content");
            builder.setMessage("\n");
            builder.setButtonTextColor(Color.BLACK);
            builder.addButton("This question contains inappropriate content", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmOffensive();
                }
            });

            builder.addButton("Cancel", new MessageDialogFragment.NoOpClickListener());
            builder.show(getActivity());
        }

        @Override
        public void onPageHidden() {
            // A page without an on-hidden callback does nothing when hidden.
            if (onHiddenCallback != null) {
                onHiddenCallback.call();
            }
        }

        @Override
        public void onPageShown() {
            // A page without an on-shown callback does nothing when shown.
            if (onShownCallback != null) {
                onShownCallback.call();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            ScrollView scroller = (ScrollView) inflater.inflate(R.layout.fragment_past_ask_vert, container, false);
            Bundle bundle = getArguments();
            // createFragment always sets these arguments, so the bundle holds both the position
            // and the question.
            int position = bundle.getInt("position");
            question = (Jaltalio) bundle.getSerializable("jaltalio");
            Question subQuestion = question.getQuestion(position);
            QuestionWidget widget = new QuestionWidget(getActivity(), question, subQuestion);
            // Builds the page section from the widget and the two containers of the inflated
            // layout.
            section = SectionFactory.create(widget,
                    scroller.findViewById(R.id.fixed_questions_group),
                    scroller.findViewById(R.id.scroller_question_onions));

            // Each callback is set only when the widget has one, otherwise it stays null and the
            // page listener calls do nothing.
            if (widget.hasOnShown()) {
                onShownCallback = widget.getOnShown();
            }

            if (widget.hasOnHidden()) {
                onHiddenCallback = widget.getOnHidden();
            }

            LinearLayout wrapper = scroller.findViewById(R.id.scroller_question_onions);
            addReportButton(wrapper);
            // Each new page view starts scrolled to the top.
            scroller.smoothScrollTo(0, 0);
            return scroller;
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();

            // Exceptions from tearing down the section are logged and not rethrown.
            try {
                section.onDestroy();
            } catch (Exception e) {
                JaltalioLog.log("ERROR", "PastJaltaLioActivity: " + e.getMessage());
            }
        }
    }

    /**
     * Caches fragments by position, so the page-change callback's createFragment calls reach the
     * instances already shown. A position not yet created gets a new fragment with no view, whose
     * callbacks are null.
     */
    public class QuestionPagerAdapter extends FragmentStateAdapter {
        private Fragment[] fragments;

        public QuestionPagerAdapter(FragmentActivity activity, int size) {
            super(activity);
            // The cache length comes from the size passed in, the question count that
            // getItemCount() also uses.
            fragments = new Fragment[size];
        }


        public CharSequence getPageTitle(int position) {
            return "Question " + (position + 1);
        }

        @Override
        public int getItemCount() {
            // Read from the question on every call.
            return question.getQuestionCount();
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // The first call for a position creates the fragment, gives it its arguments and
            // stores it. Later calls return that same instance.
            Fragment frag = fragments[position];
            if (frag == null) {
                frag = new QuestionFragment();
                fragments[position] = frag;
                Bundle bundle = new Bundle();
                bundle.putInt("position", position);
                bundle.putSerializable("jaltalio", question);
                frag.setArguments(bundle);
            }
            return frag;
        }
    }


}
