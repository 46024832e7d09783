/*
 * Builds a settings screen as one list with four sections in a CompositeAdapter: the account
 * e-mail, info links, agreement links and the app version. String rows are disabled, so only
 * SettingsItem rows react to taps, and each opens its URL in WebViewActivity titled with the item
 * title. SettingsAdapter draws the link rows and plain ArrayAdapters draw the text rows.
 */
package com.renrinex.jaltalio;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import app.api.ApiUrls;
import app.model.PushUtils;
import app.model.SessionState;
import app.ui.CompositeAdapter;
import app.jaltalio.JaltalioLog;
import app.jaltalio.UserSessionHolder;

public class SettingsActivity extends AppCompatActivity {

	/**
	 * Adds the items one at a time through the adapter's add, in the collection's iteration order.
	 */
	private void addAll(ArrayAdapter adapter, Collection items) {
		Iterator iter = items.iterator();
		while (iter.hasNext()) {
			Object item = iter.next();
			adapter.add(item);
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

		Toolbar toolbar = findViewById(R.id.toolbar_top);
		setSupportActionBar(toolbar);

		getSupportActionBar().setTitle(R.string.activity_settings_title);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ListView listView = (ListView)findViewById(R.id.activity_settings_list_view);
		final CompositeAdapter compositeAdapter = new CompositeAdapter(this) {
			@Override
			public boolean isEnabled(int position) {
				// string items are not selectable
				return super.isEnabled(position) && !(getItem(position) instanceof String);
			}
		};

		List<String> userInfo = new ArrayList<>();
		SessionState session = UserSessionHolder.getSession();
		String userEmail = "UNAVAILABLE";
		if (session != null) {
			// The account line shows the session's e-mail, or "UNAVAILABLE" when there is no
			// session.
			userEmail = session.user.email;
		}
		userInfo.add(userEmail);

        // The account section is a single text row in the settings_text_row layout.
        ArrayAdapter accountAdapter = new ArrayAdapter(this, R.layout.settings_text_row);
        addAll(accountAdapter, userInfo);
        
        compositeAdapter.addSection(getResources().getString(R.string.account_preference_title), accountAdapter);

		SettingsAdapter infoAdapter = new SettingsAdapter(this, R.layout.settings_item);
		List<SettingsItem> infos = new ArrayList<>();
		infos.add(new SettingsItem(getResources().getString(R.string.contact_us_title), ApiUrls.contactUsUrl()));
		infos.add(new SettingsItem(getResources().getString(R.string.faq_title), ApiUrls.faqUrl()));
		addAll(infoAdapter, infos);
		compositeAdapter.addSection(getResources().getString(R.string.info_preference_title), infoAdapter);
		
		SettingsAdapter agreementAdapter = new SettingsAdapter(this, R.layout.settings_item);
        List<SettingsItem> legals = new ArrayList<>();
        legals.add(new SettingsItem(getResources().getString(R.string.terms_of_service_title), ApiUrls.termsUrl()));
        legals.add(new SettingsItem(getResources().getString(R.string.privacy_policy_title), ApiUrls.privacyUrl()));
        addAll(agreementAdapter, legals);
        compositeAdapter.addSection(getResources().getString(R.string.agreement_preference_title), agreementAdapter);

		// If the package lookup fails, versionName stays empty and the version row reads as "."
		// plus the version code, for example ".42".
		String versionName = "";
		try {
			PackageManager manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo( getPackageName(), 0);
			versionName =  info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			JaltalioLog.log("SettingsActivity", "Failed to retrieve the package name: " + e.getMessage());
		}

		List<String> versionInfo = new ArrayList<>();
		// Joins version name and code, so name 2.3 with code 41 shows "2.3.41".
		versionInfo.add(versionName + "." + PushUtils.getAppVersionCode(this));
		ArrayAdapter versionAdapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1);
		addAll(versionAdapter, versionInfo);
		compositeAdapter.addSection(getResources().getString(R.string.version_preference_title), versionAdapter);


		listView.setAdapter(compositeAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Items that are not SettingsItem, such as the String rows, are ignored on tap.
				Object item = compositeAdapter.getItem(position);
				if (item instanceof SettingsItem) {
					SettingsItem settingsItem = (SettingsItem)item;
					Intent intent = new Intent(SettingsActivity.this, WebViewActivity.class);
					intent.putExtra("title", settingsItem.getTitle());
					intent.putExtra(Intent.EXTRA_TEXT, settingsItem.getUrl());
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up returns to the parent activity declared in the manifest, within the same
				// task.
				NavUtils.navigateUpFromSameTask(this);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Title and URL pair for a link row; SettingsAdapter reads it for display and the click
	 * listener reads it to open the page.
	 */
	private static class SettingsItem {
		private String title;
		private String url;

		SettingsItem(String title, String url) {
			this.title = title;
			this.url = url;
		}

		private String getTitle() {
			return this.title;
		}

		private String getUrl() {
			return this.url;
		}
	}

	/**
	 * Draws link rows by inflating a fresh settings_item view for each position and setting the
	 * title and a ">" chevron. Every item added must be a SettingsItem, or the cast in getView
	 * fails.
	 */
	private static class SettingsAdapter extends ArrayAdapter {
		public SettingsAdapter(Context context, int resourceId) {
			super(context, resourceId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = ((LayoutInflater)getContext().getSystemService(LAYOUT_INFLATER_SERVICE));
			View view = inflater.inflate(R.layout.settings_item, parent, false);

			SettingsItem item = (SettingsItem) getItem(position);

			TextView titleView = view.findViewById(R.id.settings_item_title);
			TextView chevronView = view.findViewById(R.id.settings_item_chevron);

			titleView.setText(item.getTitle());
			chevronView.setText(">");
			return view;
		}
	}
}
