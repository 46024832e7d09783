/*
 * Onboarding screen that pages through three layout fragments with a dot indicator and lets the
 * user start login or registration. Each flow is started through an activity-result launcher. An
 * OK result that carries data is repackaged into this activity's own result and the activity
 * finishes, while a cancel is only logged so the user stays here. Login marks the result
 * postRegistration when the returned ServerConfig is not valid. Registration always sets that mark
 * and passes the DRIVER_INFO map along. onCreate sets up the pager, its page callback and the
 * dots, and Back steps to the previous page before leaving.
 */
package com.renrinex.jaltalio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import app.jaltalio.JaltalioLog;
import app.jaltalio.ViewUtils;
import app.model.ServerConfig;
import app.ui.AnalyticsReporter;
import app.ui.LayoutFragment;

import java.util.HashMap;

public class LoginProcessSelectorActivity extends AppCompatActivity {

    ViewPager2 pager;
    OnboardingPagerAdapter pagerAdapter;
    LinearLayout dotsContainer;
    Button joinButton;
    Button loginButton;

    /**
     * Registered in a field initializer, so registration happens before the activity starts, as
     * the activity result API requires. launchLogin launches it.
     */
    ActivityResultLauncher loginLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {

                @Override
                public void onActivityResult(ActivityResult singularResult) {
                    // An OK result with no data intent leaves this screen open, as a cancel does,
                    // but without the log line.
                    if(singularResult.getResultCode() == Activity.RESULT_OK) {

                        Intent returnIntent = singularResult.getData();
                        if (returnIntent != null) {
                            finishWithLogin(returnIntent);
                        }

                    } else if(singularResult.getResultCode() == Activity.RESULT_CANCELED) {
                        JaltalioLog.log("LoginProcessSelectorActivity", "Login cancelled - let user exit manually");

                    }
                }
            });

    /**
     * Handled the same way as loginLauncher, except that an OK result goes to
     * finishWithRegistration, which also forwards DRIVER_INFO.
     */
    ActivityResultLauncher registerLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult singularResult) {
                    if(singularResult.getResultCode() == Activity.RESULT_OK) {

                        Intent returnIntent = singularResult.getData();
                        if (returnIntent != null) {
                            finishWithRegistration(returnIntent);
                        }

                    } else if(singularResult.getResultCode() == Activity.RESULT_CANCELED) {
                        JaltalioLog.log("LoginProcessSelectorActivity", "Registration cancelled - let user exit manually");

                    }
                }
            });


    /**
     * Adds one icon-font dot per page, and the count of three matches getItemCount and
     * highlightDot.
     */
    private void setupDots() {

        dotsContainer = (LinearLayout) findViewById(R.id.dots);
        dotsContainer.setImportantForAccessibility(LinearLayout.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        // Converts 5dp to pixels with rounding. At density 2.0, 5 * 2.0 + 0.5 = 10.5, which
        // truncates to 10 px.
        final float scale = getResources().getDisplayMetrics().density;
        int CIRCLE_PADDING = (int) (5  * scale + 0.5f);
        Typeface dotTypeface = ViewUtils.getFontAwesomeTypeface(this);
        for (int i = 0; i < 3; i++) {

            TextView dot = new TextView(this);
            dot.setImportantForAccessibility(TextView.IMPORTANT_FOR_ACCESSIBILITY_NO);
            dot.setTypeface(dotTypeface);
            dot.setTextColor(getResources().getColor(R.color.cadet_blue2));
            dot.setText(getResources().getString(R.string.font_awesome_circle));
            dot.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 5);
            dot.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // The padding sits left, right and below the glyph, but not above it.
            dot.setPadding(CIRCLE_PADDING, 0, CIRCLE_PADDING, CIRCLE_PADDING);

            dotsContainer.addView(dot);

        }

        // Set the first dot to be filled in initially
        highlightDot(0);

    }

    /**
     * Copies the returned ServerConfig under the key result into a fresh intent. An invalid config
     * adds postRegistration=true, while a valid one leaves that extra out entirely.
     */
    private void finishWithLogin(Intent returnIntent) {
        ServerConfig config = (ServerConfig) returnIntent.getSerializableExtra("result");
        Intent data = new Intent();
        data.putExtra("result", config);

        if (!config.isValid()) {
            data.putExtra("postRegistration", true);
        }
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Unlike the login path, postRegistration is always true here, and the DRIVER_INFO map is
     * copied over exactly as returned, null included.
     */
    private void finishWithRegistration(Intent returnIntent) {
        ServerConfig config = (ServerConfig) returnIntent.getSerializableExtra("result");
        HashMap driverInfo = (HashMap) returnIntent.getSerializableExtra("DRIVER_INFO");
        Intent data = new Intent();
        data.putExtra("result", config);
        data.putExtra("postRegistration", true);
        data.putExtra("DRIVER_INFO", driverInfo);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Colours the dot at pos white and the other two cadet blue, and a pos of 3 or more changes
     * nothing. It reads the dots by child index, so setupDots must have run first.
     */
    private void highlightDot(final int pos) {
        if (pos < 3) {
            for (int i = 0; i < 3; i++) {
                TextView dot = (TextView) dotsContainer.getChildAt(i);
                if (i == pos) {
                    dot.setTextColor(getResources().getColor(R.color.white));
                }
                else {
                    dot.setTextColor(getResources().getColor(R.color.cadet_blue2));
                }
            }
        }
    }


    /**
     * Tracks whether the pager background is still set, so the scroll callback clears it only once
     * each time the scroll enters the range it watches.
     */
    boolean showBackground = true;

    /**
     * Starts LoginActivity through loginLauncher, and its result arrives in that launcher's
     * callback rather than in onActivityResult.
     */
    public void launchLogin(View view) {
        Intent intent = new Intent(LoginProcessSelectorActivity.this, LoginActivity.class);
        loginLauncher.launch(intent);
    }

    public void launchRegistration(View view) {
        Intent intent = new Intent(LoginProcessSelectorActivity.this, RegisterActivity.class);
        registerLauncher.launch(intent);
    }

    /**
     * Request codes compared in onActivityResult, where 20 stands for login and 10 for
     * registration.
     */
    private static final int LOGIN_REQUEST = 20;
    private static final int REGISTRATION_REQUEST = 10;

    /**
     * Repeats the launcher callbacks' handling for results that arrive with LOGIN_REQUEST or
     * REGISTRATION_REQUEST. A login OK repackages result and adds postRegistration for an invalid
     * config. A registration OK always adds postRegistration plus DRIVER_INFO. A cancel only logs.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if( requestCode == LOGIN_REQUEST ) {
            if(resultCode == Activity.RESULT_OK) {

                ServerConfig config = (ServerConfig) data.getSerializableExtra("result");
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("result", config);

                if (!config.isValid()) {
                    resultIntent.putExtra("postRegistration", true);
                }


                setResult(RESULT_OK, resultIntent);
                finish();

            }
            if (resultCode == Activity.RESULT_CANCELED) {
                JaltalioLog.log("LoginProcessSelectorActivity", "Login cancelled - let user exit manually");
            }

        }  else if( requestCode == REGISTRATION_REQUEST ) {
            if (resultCode == Activity.RESULT_OK) {
                ServerConfig config = (ServerConfig) data.getSerializableExtra("result");
                HashMap driverInfo = (HashMap) data.getSerializableExtra("DRIVER_INFO");

                Intent resultIntent = new Intent();
                resultIntent.putExtra("result", config);
                resultIntent.putExtra("postRegistration", true);
                resultIntent.putExtra("DRIVER_INFO", driverInfo);
                setResult(RESULT_OK, resultIntent);
                finish();
            }
            if (resultCode == Activity.RESULT_CANCELED) {
                JaltalioLog.log("LoginProcessSelectorActivity", "Registration cancelled - let user exit manually");

            }
        }
    }

    @Override
    public void onBackPressed() {
        if(pager.getCurrentItem() == 0) {
            // If the user is currently looking at the first step, allow the system to handle the
            // Back button. This calls finish() on this activity and pops the back stack.
            super.onBackPressed();
        } else {
            // Otherwise, select the previous step.
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_process_selector);
        Window w = getWindow();
        // A translucent status bar lets the onboarding pages draw beneath it.
        w.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        joinButton = (Button) findViewById(R.id.btn_join_now);
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsReporter.logEvent(LoginProcessSelectorActivity.this, "tap_join_now");
                launchRegistration(v);
            }
        });


        loginButton = (Button) findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchLogin(v);
            }
        });


        pager = (ViewPager2) findViewById(R.id.pager);
        pagerAdapter = new OnboardingPagerAdapter(this);
        pager.setAdapter(pagerAdapter);
        // The transformer holds each page still and moves only its parallax views.
        pager.setPageTransformer(new ParallaxPageTransformer());

        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                super.onPageScrolled(position, positionOffset, positionOffsetPixels);

                // Scrolling forward from page index 1 toward index 2 clears the pager background
                // to transparent once. Any other scroll state re-arms the flag but does not
                // restore a colour.
                if (position == 1 && positionOffset > 0) {
                    if(showBackground == true) {
                        pager.setBackgroundColor(Color.TRANSPARENT);
                        showBackground = false;
                    }
                } else {
                    if(showBackground == false) {
                        showBackground = true;
                    }
                }
            }

            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Keeps the dot indicator in step with the page that has settled.
                highlightDot(position);
            }
        });

        // setupDots assigns dotsContainer, which highlightDot reads when the page callback fires.
        setupDots();

    }

    /**
     * Cancels the pager's normal sliding so that each page stays put while its parallax views fade
     * and move in its place.
     */
    static class ParallaxPageTransformer implements ViewPager2.PageTransformer {
        @Override
        public void transformPage(@NonNull View view, float position) {
            int pageWidth = view.getWidth();

            View parallaxView1 = view.findViewById(R.id.parallax_1);
            View parallaxView2 = view.findViewById(R.id.parallax_2);
            View parallaxView3 = view.findViewById(R.id.parallax_3);

            // position is the page's offset in page widths and is 0 when the page is centred. For
            // position 0.5 on a 1080 px page, translationX becomes -540, which cancels the 540 px
            // the pager moved it.
            if (position <= 1) {
                // Counteract the default slide so the page stays in place.
                view.setTranslationX(-position * pageWidth);
            }

            if (position <= -1 || position >= 1) {
                // Off-screen: nothing to animate.
            } else if (position == 0) {
                // Fully in focus: nothing to animate.
            } else { // (-1,0) or (0,1)
                // This page is Moving In/Out of focus.

                if (parallaxView1 != null) {
                    // Alpha falls linearly with distance from the centre, so a position of 0.25 or
                    // -0.25 gives 0.75.
                    parallaxView1.setAlpha(1 - Math.abs(position));
                }

                if (parallaxView2 != null) {
                    // Moves parallax_2 by the same offset the page undid, so it slides as a normal
                    // page would. At position 0.5 on a 1080 px page it shifts by 540 px while
                    // fading to 0.5.
                    parallaxView2.setTranslationX(pageWidth * position); // set parallax effect
                    parallaxView2.setAlpha(1 - Math.abs(position));
                }
                if (parallaxView3 != null) {
                    parallaxView3.setTranslationX(pageWidth * position); // set parallax effect
                    parallaxView3.setAlpha(1 - Math.abs(position));
                }
            }
        }
    }

    /**
     * Creates pages 0 to 2 from onboarding_fragment_1 to onboarding_fragment_3 through
     * LayoutFragment, and the count of 3 also fixes the number of dots.
     */
    static class OnboardingPagerAdapter extends FragmentStateAdapter {

        public OnboardingPagerAdapter(@NonNull FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            switch (position) {
                case 0:
                    return LayoutFragment.newInstance(R.layout.onboarding_fragment_1);
                case 1:
                    return LayoutFragment.newInstance(R.layout.onboarding_fragment_2);
                case 2:
                    return LayoutFragment.newInstance(R.layout.onboarding_fragment_3);
                default:
                    return null;
            }
        }

        @Override
        public int getItemCount() {
            return 3;
        }
    }



}
