/*
 * Runs a sign-up form whose name, e-mail, phone, password, country and birth date can be
 * pre-filled from a barcode scan, and sends the form as a nested map to the user API. The country
 * and birth date are chosen in picker dialogs. These dialogs write into the shared fields
 * selectedCountry and birthCalendar, which validation and submission read later. Consent texts are
 * fetched in the background when the screen is created. The Register button validates the form,
 * then either shows a consent dialog whose acceptance submits, or submits at once when consent was
 * already given. A successful request hands the response body and any scan map back to the caller
 * with RESULT_OK.
 */
package com.renrinex.jaltalio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.renrinex.jaltalio.barcodescanner.BarcodeScannerActivity;
import com.renrinex.jaltalio.dialog.DialogMode;
import com.renrinex.jaltalio.dialog.MessageDialogFragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import app.api.ApiUrls;
import app.api.AuthTokenTransformer;
import app.api.DateUtils;
import app.api.RestClient;
import app.model.ApiResponse;
import app.model.ConfigHolder;
import app.model.PushUtils;
import app.model.Section;
import app.model.SectionItem;
import app.model.SelectOption;
import app.ui.AlertDialogs;
import app.ui.AnalyticsReporter;
import app.jaltalio.AppPreferences;
import app.jaltalio.JaltalioLog;
import app.jaltalio.DialogDismisser;
import app.jaltalio.FormFieldKeys;
import app.jaltalio.ViewUtils;

public class RegisterActivity extends AppCompatActivity {
    /**
     * Country choices from the shared config, read again in each onResume; null until then, and
     * the picker adapter is built directly from this array.
     */
    private SelectOption[] countries = null;
    /**
     * Chosen country; null until picked in the dialog or read from a scan. Both validateForm and
     * submitRegistration stop with a warning while it is null, and its key is sent as the contact
     * country.
     */
    private SelectOption selectedCountry = null;
    /**
     * Birth date held as a UTC calendar at midnight; created in onCreate, changed by the date
     * picker listener and by scan data, and read by isMinor, isBirthDateValid and the submitted
     * birthDate.
     */
    private Calendar birthCalendar;
    /**
     * Set once the consent dialog is accepted, so later Register taps submit directly without
     * showing the dialog again.
     */
    private boolean consentAccepted = false;
    /**
     * Keys accepted in the consent dialog, sent as consentTo; null until onConsented runs.
     */
    private String[] consentedTypes;
    public ConsentDialog.ConsentResultListener consentListener;
    /**
     * Consent texts from loadConsents; null until a load succeeds. While null, showConsentDialog
     * reloads instead of showing and getConsentText returns its fallback text.
     */
    private Section consentSection;
    /**
     * Raw map from the last barcode scan; added to the request as scan and returned to the caller
     * on success, and null while no scan was made.
     */
    HashMap driverInfo = null;
    private EditText firstNameField;
    private EditText lastNameField;
    TextView birthDateView;
    TextView countryView;
    ImageView scanIcon;


    /**
     * Created as a field initializer so the launcher is registered before the activity starts, as
     * the Activity Result API requires; only a RESULT_OK with a non-null intent reaches
     * onScanResult.
     */
    ActivityResultLauncher scannerLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
        new ActivityResultCallback<ActivityResult>() {
            @Override
            public void onActivityResult(ActivityResult result) {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent data = result.getData();
                    if (data != null) {
                        onScanResult(data);
                    }
                }
            }
        });



    /**
     * Fills the form from scan data. The birth date is read as MMDDYYYY: "07041990" gives month 7,
     * day 4 and year 1990, shows 7/4/1990, and sets the calendar month to 6 because Calendar
     * months start at 0. All parsing finishes before the calendar is touched, so a short or
     * non-numeric value leaves birthCalendar unchanged and only the raw string is shown.
     */
    private void populateFromDriverInfo (HashMap driverInfo) {
        //TODO: localize date fields

        try {
            String birthDate = (String) driverInfo.get(FormFieldKeys.birthDate);
            //assume mmddyyyy
            int month = Integer.parseInt(birthDate.substring(0, 2));
            int day = Integer.parseInt(birthDate.substring(2, 4));
            int year = Integer.parseInt(birthDate.substring(4, birthDate.length()));

            String birthDateString = month + "/" + day + "/" + year;

            birthCalendar.set(Calendar.YEAR, year);
            birthCalendar.set(Calendar.MONTH, month - 1); //0-based
            birthCalendar.set(Calendar.DAY_OF_MONTH, day);
            birthDateView.setText(birthDateString);

        } catch (Exception e) {
            birthDateView.setText((String)driverInfo.get(FormFieldKeys.birthDate));
        }

        // The country code is turned into a new SelectOption built from its upper- and lower-case
        // forms; a missing value throws inside the try and leaves selectedCountry as it was.
        try {
            String issuingCountry = (String) driverInfo.get(FormFieldKeys.issuingCountry);
            String upper = issuingCountry.toUpperCase();
            String lower = upper.toLowerCase();
            selectedCountry = new SelectOption(lower, upper, lower);
            countryView.setText(selectedCountry.getLabel());
        } catch (Exception e) {
            // there may not be a valid country
        }
        // The names are set outside both try blocks, so they are applied even when the date or the
        // country could not be read.
        firstNameField.setText((String)driverInfo.get(FormFieldKeys.firstName));
        lastNameField.setText((String)driverInfo.get(FormFieldKeys.lastName));
    }

    /**
     * Picks the consent items the dialog shows. For a minor this is every item but demoConsent;
     * otherwise it is only the items not already selected, again without demoConsent. For an adult
     * with a (selected), b (unselected) and demoConsent, only b remains. consentSection must be
     * loaded first.
     */
    private SectionItem[] filteredConsents() {
        SectionItem[] consentItems = consentSection.items;
        List<SectionItem> filteredList = new ArrayList<>();
        for (int i = 0; i < consentItems.length; i++) {
            SectionItem item = consentItems[i];
            String key = item.key;
            JaltalioLog.log("Filtered Consents Key" , key);
            if ((isMinor() || !item.selected) && !key.equalsIgnoreCase("demoConsent")) {
                filteredList.add(item);
            }
        }
        SectionItem[] filteredArray = filteredList.toArray(new SectionItem[filteredList.size()]);
        return filteredArray;
    }

    /**
     * Handles the driver info map returned by the barcode scanner.
     * @param intent
     */
    private void onScanResult (Intent intent) {
        Object serializable = intent.getSerializableExtra("DRIVER_INFO");
        // The map is kept in the field so submitRegistration can attach it and the success result
        // can return it.
        driverInfo = (HashMap) serializable;

        populateFromDriverInfo(driverInfo);
        AnalyticsReporter.logEvent(this, "successful_registration_license_scan");

    }
    /**
     * Updates birthCalendar whenever the date picker's value changes.
     */
    DatePicker.OnDateChangedListener birthDateListener =
        new DatePicker.OnDateChangedListener() {
            // monthOfYear is already 0-based like Calendar.MONTH, so it is stored as is, unlike
            // the scan path, which subtracts one.
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                birthCalendar.set(Calendar.YEAR, year);
                birthCalendar.set(Calendar.MONTH, monthOfYear);
                birthCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            }
        };


    /**
     * Defaults the birth date to today at UTC midnight; with that default isBirthDateValid is
     * false, so the user has to choose a date before the form validates.
     */
    private void initBirthCalendar() {
        // prepare birthCal with sensible defaults and default state, in UTC as DateUtils shows and sends it
        birthCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // zero out time part, so we do not accidentally go over the valid birth date threshold
        // by having the time set at the current time of day (e.g. 10:20pm)
        birthCalendar.set(Calendar.HOUR_OF_DAY, 0);
        birthCalendar.set(Calendar.MINUTE, 0);
        birthCalendar.set(Calendar.SECOND, 0);
        birthCalendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Throws through to onResume, which opens a failure screen when the config cannot supply
     * countries.
     */
    private void loadCountries() {
        countries = ConfigHolder.getConfig().getCountries();
    }
    /**
     * Makes a layout row open a URL in WebViewActivity, titled with the text of the row's first
     * child, which must be a TextView. When offline, a tap only shows a warning.
     */
    private void setupLink(int linkId, final String url) {
        LinearLayout link = (LinearLayout) findViewById(linkId);
        final String title = ((TextView)link.getChildAt(0)).getText().toString();
        link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RestClient.isOnline(RegisterActivity.this)) {
                    Intent intent = new Intent(RegisterActivity.this, WebViewActivity.class);
                    intent.putExtra("title", title);
                    intent.putExtra(Intent.EXTRA_TEXT, url);
                    startActivity(intent);
                }
                else {
                    if (!isFinishing()) {
                        AlertDialogs.showWarningMessage(RegisterActivity.this, "Currently offline; please try later", false);
                    }
                }
            }
        });
    }

    /**
     * Needs the inflated layout, so it runs from onCreate after setContentView.
     */
    private void setupLinks() {
        setupLink(R.id.privacyLinkLayout, ApiUrls.privacyUrl());
        setupLink(R.id.termsLinkLayout, ApiUrls.termsUrl());
    }


    /**
     * The result comes back through the callback of scannerLauncher, not through onActivityResult.
     */
    private void launchScanner() {
        Intent scanner = new Intent(this, BarcodeScannerActivity.class);
        scannerLauncher.launch(scanner);
    }

    /**
     * Declining finishes without setting a result, so the caller sees RESULT_CANCELED. Consenting
     * records the accepted types and submits at once. While the consents are not loaded (their
     * load failed) they are loaded again instead, and the next tap on Register shows the dialog.
     */
    public void showConsentDialog() {
        if (consentSection == null) {
            loadConsents();
            return;
        }
        consentListener = new ConsentDialog.ConsentResultListener() {
            @Override
            public void onDeclined() {
                finish();
            }

            @Override
            public void onConsented(String[] consented) {
                // save the consent, and complete the registration process
                consentAccepted = true;
                consentedTypes = consented;
                submitRegistration();
            }
        };
        // Items are filtered when the dialog opens, so the birth date chosen by then decides the
        // minor check.
        SectionItem[] items = filteredConsents();
        ConsentDialog consentDialog = new ConsentDialog(this, consentListener, consentSection, items);
        consentDialog.show();
        // this is needed to paint the dialog at full screen height, larger than for the typical dialog
        consentDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * Builds the request body and starts RegisterTask. It repeats the password and country checks
     * of validateForm, so a call that skips validation still stops with a warning. The body holds
     * mobile, contact, consent, birthDate and status maps, plus scan when a scan was made.
     */
    public void submitRegistration() {

        String password1 = ((EditText)findViewById(R.id.regPassword1)).getText().toString();
        String password2 = ((EditText)findViewById(R.id.regPassword2)).getText().toString();
        if (!password1.equals(password2)) {
            if (!isFinishing()) {
                AlertDialogs.showWarningMessage(RegisterActivity.this, "Passwords do not match", false);
            }
            return;
        }
        if (selectedCountry == null) {
            if (!isFinishing()) {
                AlertDialogs.showWarningMessage(RegisterActivity.this, "Country not selected", false);
            }
            return;
        }

        // The birth date is sent as a map {"$dt": ISO-8601 text} taken from the UTC calendar.
        Map birthCal = new HashMap<String, Object>();
        birthCal.put("$dt", DateUtils.formatIso8601(birthCalendar.getTime()));

        // this is more final registration form
        Map<String, Object> regForm = new HashMap<String, Object>();
        Map<String, Object> mobile = new HashMap<String, Object>();
        regForm.put("mobile", mobile);
        mobile.put("android", true);
        mobile.put("appVersion", PushUtils.getAppVersionCode(this));
        Map<String, String> contact = new HashMap<String, String>();
        regForm.put("contact", contact);
        contact.put("firstName", firstNameField.getText().toString());
        // Reads the same regLastName view that lastNameField refers to.
        contact.put("lastName", ((EditText)findViewById(R.id.regLastName)).getText().toString());
        contact.put("email", ((EditText)findViewById(R.id.regEmail)).getText().toString());
        contact.put("phone", ((EditText)findViewById(R.id.regPhoneNumber)).getText().toString());
        contact.put("country", selectedCountry.getKey());
        contact.put("password", password1);
        Map consent = new HashMap<String, Object>();
        regForm.put("consent", consent);
        consent.put("checkingForConsent", true);
        // The array set by onConsented, which on the normal path runs just before this method.
        consent.put("consentTo", this.consentedTypes);
        regForm.put("birthDate", birthCal);
        regForm.put("status", new HashMap<String, Object>());
        if (driverInfo != null) {
            regForm.put("scan", driverInfo);
        }
        // The request is sent only when online; offline, the method returns with no message and
        // the form unchanged.
        if (RestClient.isOnline(this)) {
            new RegisterTask(this).execute(regForm);
        }

    }

    /**
     * Shows a consent text in an info dialog, skipped while the activity is finishing so no dialog
     * opens on a closing screen.
     */
    public void showConsentMessage(String consentText) {
        if (!isFinishing()) {
            AlertDialogs.showInfoDialog(this, consentText, "1Q", new MessageDialogFragment.NoOpClickListener(), true, false);
        }
    }

    /**
     * Because of Math.abs a future date is measured the same way as a past one, though the
     * picker's max date keeps choices in the past.
     */
    public boolean isMinor() {
        // return true if the user's birth date is less than about 18 years away from the current date
        Date now = new Date();
        // Example: a birth date 17 years back gives about 17 × 3.15576E10 = 5.365E11 ms, under the
        // limit, so true; 20 years back gives about 6.312E11 ms, so false.
        long diff = now.getTime()-birthCalendar.getTimeInMillis();
        diff = Math.abs(diff);
        // 5.680368E11 ms is 18 years of 365.25 days
        double minormax = 5.680368E11;
        return (diff < minormax);
    }
    /**
     * Shows a fixed explanation in an info dialog when the PayPal label is tapped, unless the
     * activity is finishing.
     */
    public void launchPayPalMessage(View v) {
        String message =
            "You don't need PayPal to sign up, but you will need one to get paid.  Don't worry though! When you make your first $1, PayPal will send you an email telling you exactly how to claim your money!"  ;
            if (!isFinishing()) {
                AlertDialogs.showInfoDialog(this,
                    message,
                    "1Q",
                    new MessageDialogFragment.NoOpClickListener(), true, false);
            }
        }

    /**
     * Inflates the layout and wires the toolbar, info labels, Register button, picker fields and
     * scan icon. It then prepares the birth calendar and links and starts the background consent
     * load. The view fields are assigned here, before any scan result or picker callback can write
     * into them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        Toolbar toolbar = findViewById(R.id.toolbar_top);
        setSupportActionBar(toolbar);

        getSupportActionBar().setTitle("Register");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Applies a shared typeface to the info labels and chevrons before their listeners are
        // attached.
        List<Integer> fontIds = Arrays.asList(R.id.payPalMessage, R.id.privacy_link_chevron, R.id.terms_link_chevron, R.id.emailConsent, R.id.phoneConsent);
        ViewUtils.setTypefaceForIds(this, fontIds);
        TextView payPalMessage = (TextView) findViewById(R.id.payPalMessage);
        payPalMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchPayPalMessage(v);
            }
        });
        TextView emailConsentView = (TextView) findViewById(R.id.emailConsent) ;
        emailConsentView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showConsentMessage(getConsentText("emailConsent"));
            }
        });
        TextView phoneConsentView = (TextView) findViewById(R.id.phoneConsent) ;
        phoneConsentView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                showConsentMessage(getConsentText("phoneConsent"));
            }
        });
        final Button button = (Button) findViewById(R.id.btnRegister);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // validateForm shows its own warning when it fails. With a valid form, the button
                // submits directly once consent was accepted, and otherwise opens the consent
                // dialog, whose acceptance submits.
                if (validateForm()) {
                    if (validateForm() && consentAccepted) {
                        // we already got the consent
                        submitRegistration();
                    }
                    else if (validateForm()) {
                        // load the consents and display the dialog
                        showConsentDialog();
                    }
                }
            }
        });
        final EditText countryView = ((EditText)findViewById(R.id.regCountry));
        ViewUtils.setAccessibilityLabel(countryView, countryView.getHint().toString() + " required", "button");
        // TYPE_NULL keeps the keyboard closed, so the field acts as a button. The focus listener
        // covers the first tap, which on a field focusable in touch mode only moves focus, and the
        // click listener covers later taps.
        countryView.setInputType(InputType.TYPE_NULL);
        countryView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    showCountryPickerDialog(view);
                }
            }
        });
        countryView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showCountryPickerDialog(view);
            }
        });
        // The birth date field uses the same focus-or-click pattern to open the date picker.
        final TextView birthDateView = ((TextView)findViewById(R.id.regBirthDate));
        // adjust content description to communicate that tapping on the view will launch a picker dialog
        ViewUtils.setAccessibilityLabel(birthDateView, birthDateView.getHint().toString() + " required", "button");
        birthDateView.setInputType(InputType.TYPE_NULL);
        birthDateView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    showDatePickerDialog(view);
                }
            }
        });
        birthDateView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showDatePickerDialog(view);
            }
        });

        // These fields hold the same views as the local variables above; scan pre-filling and
        // submission use them.
        firstNameField = ((EditText)findViewById(R.id.regFirstName));
        lastNameField = ((EditText)findViewById(R.id.regLastName));
        this.birthDateView = ((TextView)findViewById(R.id.regBirthDate));
        this.countryView = ((TextView)findViewById(R.id.regCountry));
        scanIcon = ((ImageView)findViewById(R.id.scanButton));
        scanIcon.setOnClickListener(new View.OnClickListener() {
            public void onClick (View view) {
                launchScanner();
            }
        });


        // The calendar must exist before any picker or scan can run. The consent load starts now
        // so its texts are ready by the time Register is tapped.
        initBirthCalendar();
        setupLinks();
        loadConsents();
    }

    /**
     * Up navigation reports RESULT_CANCELED with an empty intent before closing.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED, new Intent());
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Countries are read again whenever the screen returns to the foreground. Any exception opens
     * MetaCallFailureActivity with failure code "ICS Fail", and this activity is not finished.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            loadCountries();
        } catch (Exception e) {
            Intent intent = new Intent(this, MetaCallFailureActivity.class);
            intent.putExtra("failureCode", "ICS Fail");
            startActivity(intent);
        }
    }

    public boolean isBirthDateValid() {
        // return true if the user's birth date is more than a year away from the current date
        Date now = new Date();
        // Example: with the default of today's midnight the gap is under a day, so it fails; a
        // date two years back gives about 6.31E10 ms, over the limit, so it passes.
        long diff = Math.abs(now.getTime()-birthCalendar.getTimeInMillis());
        // 3.15576E10 ms is one year of 365.25 days
        double oneYear = 3.15576E10;
        return (diff > oneYear);
    }

    /**
     * Fetches the consent section in a BackgroundServiceTask. onResult dismisses the task's
     * progressDialog and keeps the body only on success, so a failed load leaves consentSection
     * null and the next showConsentDialog retries.
     */
    void loadConsents() {
        BackgroundServiceTask loader = new BackgroundServiceTask(this) {
            @Override
            public void onResult(ApiResponse response) {
                DialogDismisser.dismissFragment(progressDialog);
                if (!response.isFailure()) {
                    consentSection = (Section)response.getBody();
                }
            }
        };
        loader.load();
    }

    /**
     * Shows a countries spinner in a dialog. Ok copies the spinner's selection into
     * selectedCountry and the country field, then moves focus to the confirm-password view; any
     * exception there is only logged. countries must already be loaded by onResume.
     */
    public void showCountryPickerDialog(View v) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View dialogComponent = (LinearLayout) inflater.inflate(R.layout.country_picker_dialog, null);
        final Spinner countrySpinner = (Spinner)dialogComponent.findViewById(R.id.regCountryMenu);

        ArrayAdapter<SelectOption> adapter =
            new ArrayAdapter<SelectOption>(this,  android.R.layout.simple_spinner_item, countries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        countrySpinner.setAdapter(adapter);

        if (selectedCountry != null) {
            // preset the current value
            int presetIndex = -1;
            for (int i=0; i<countries.length; i++) {
                if (selectedCountry == countries[i]) {
                    presetIndex = i;
                    break;
                }
            }
            countrySpinner.setSelection(presetIndex);
        }

        MessageDialogFragment.InputField inputField = new MessageDialogFragment.InputField();
        inputField.view = dialogComponent;
        new MessageDialogFragment.Builder().
            setMode(DialogMode.INFO).
            setTitle("Enter Country").
            setMessage("Please enter new value:").
            addInput(inputField).
            addButton("Ok", new View.OnClickListener() {
                public void onClick (View view) {
                    try {
                        selectedCountry = (SelectOption)countrySpinner.getSelectedItem();
                        ((TextView)findViewById(R.id.regCountry)).setText(selectedCountry.getLabel());
                        findViewById(R.id.regConfirmPassword).requestFocus();
                    } catch (Exception x) {
                        JaltalioLog.log("RegisterActivity", "Could not format date text properly");
                    }
                }
            }).
            show(this);
    }

    /**
     * The picker starts at the current birthCalendar value and cannot go past today. Through
     * birthDateListener each change is written into birthCalendar as it happens, even before Ok.
     * Ok only formats that value into the birth date field and moves focus to the password row.
     */
    public void showDatePickerDialog(View v) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        View dialogComponent = (LinearLayout) inflater.inflate(R.layout.date_picker_dialog, null);
        DatePicker datePickerDialogView = (DatePicker) dialogComponent.findViewById(R.id.regBirthDatePicker);
        datePickerDialogView.setMaxDate(new Date().getTime());
        datePickerDialogView.init(birthCalendar.get(Calendar.YEAR), birthCalendar.get(Calendar.MONTH), birthCalendar.get(Calendar.DAY_OF_MONTH), birthDateListener);
        MessageDialogFragment.InputField inputField = new MessageDialogFragment.InputField();
        inputField.view = dialogComponent;
        new MessageDialogFragment.Builder().
            setMode(DialogMode.INFO).
            setTitle("Enter Birth Date").
            setMessage("Please enter new value:").
            addInput(inputField).
            addButton("Ok", new View.OnClickListener() {
                public void onClick (View view) {
                    try {
                        ((TextView)findViewById(R.id.regBirthDate)).setText(DateUtils.formatDate(birthCalendar.getTime()));
                        findViewById(R.id.reg_password_row).requestFocus();
                    } catch (Exception x) {
                        JaltalioLog.log("RegisterActivity", "Could not format date text properly");
                    }
                }
            }).
            show(this);
    }

    /**
     * Falls back to a fixed apology text when no key matches or the consents are not loaded. If
     * several keys match, the last one wins.
     */
    public String getConsentText(String consentType) {
        SectionItem[] items = consentSection == null ? new SectionItem[0] : consentSection.getItems();
        String consentText = "Oh No!  We had a problem getting this message";
        for (SectionItem item : items) {
            // Keys are compared ignoring case, so "EmailConsent" matches "emailConsent".
            if (item.key.equalsIgnoreCase(consentType)) {
                consentText = item.value;
            }
        }
        return consentText;
    }

    /**
     * Return true if the form data passes validation.
     */
    public boolean validateForm() {
        String password1 = ((EditText)findViewById(R.id.regPassword1)).getText().toString();
        String password2 = ((EditText)findViewById(R.id.regPassword2)).getText().toString();
        if (!password1.equals(password2)) {
            if (!isFinishing()) {
                AlertDialogs.showWarningMessage(this, "Passwords do not match", false);
            }
            return false;
        }
        //TODO: check for a valid email address
        if (password1.length() < 1) {
            if (!isFinishing()) {
                AlertDialogs.showWarningMessage(this, "Please enter a password", false);
            }
            return false;
        }
        if (selectedCountry == null) {
            if (!isFinishing()) {
                AlertDialogs.showWarningMessage(this, "Country not selected", false);
            }
            return false;
        }
        // birth date has an initial value, so it will have a non-null value

        if (!isBirthDateValid()) {
            if (!isFinishing()) {
                AlertDialogs.showWarningMessage(this, "Please enter a valid Date of Birth", false);
            }
            return false;
        }
        return true;
    }


    /**
     * Handles asynchronous registration request.
     */
    class RegisterTask {
        FragmentActivity activity;
        ApiResponse result;
        DialogFragment progressDialog;

        RegisterTask(FragmentActivity activity) {
            this.activity = activity;
            showProgress();
        }

        /**
         * Sends the first map as the body of a PUT to the user API URL, with an
         * AuthTokenTransformer passed along; any further maps are ignored.
         */
        protected ApiResponse doInBackground(Map... params) {
            String url = ApiUrls.userApiUrl();
            ApiResponse result = RestClient.put(activity, url, params[0], null, new AuthTokenTransformer());
            return result;
        }

        private void registerInBackground(final Map registrationData) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    result = doInBackground(registrationData);
                    // The handler touches dialogs and the activity result, so it is posted to the
                    // main thread rather than run on the worker thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onRegistrationResult(result);
                        }
                    });
                }
            });
            thread.start();
        }

        public void execute(Map registrationData) {
            registerInBackground(registrationData);
        }

        /**
         * On failure the server message is shown, with "Registration failed." as the fallback. On
         * success the new registration is flagged in preferences, the result is set for the caller
         * and the activity finishes.
         */
        protected void onRegistrationResult(ApiResponse response) {
            DialogDismisser.dismissFragment(progressDialog);
            if (response.isFailure()) {
                if (!RegisterActivity.this.isFinishing()) {
                    AlertDialogs.showWarningOrFallback(RegisterActivity.this, response.getErrorMessage(), "Registration failed.", true);
                }
            }
            else {
                AppPreferences.of(RegisterActivity.this).setNewRegistration();

                Intent intent = new Intent();
                // The body is cast to Serializable so it fits in the intent; the caller finds it
                // under "result" and the scan map under "DRIVER_INFO".
                Serializable result = (Serializable) response.getBody();
                intent.putExtra("result", result);
                intent.putExtra("DRIVER_INFO", driverInfo);
                RegisterActivity.this.setResult(RESULT_OK, intent);
                RegisterActivity.this.finish();
            }
        }
        protected void showProgress() {
            progressDialog = MessageDialogFragment.showWaiting("registering user...", activity, false);
        }
    }
}
