/*
 * Shows a list of questions passed in as the "funVerts" extra, under a header row with a toggle
 * for a notification setting. onCreate fetches the setting's state and wires the toggle to post
 * changes to the same URL. onResume replaces the list with a loading row, then with the pool's
 * free items from a fresh fetch. The toggle stays disabled while any request runs. The session's
 * capabilities flag picks the channel name, the label and whether the toggle is visible.
 */
package com.renrinex.jaltalio;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import app.api.ApiUrls;
import app.api.FeatureFlagTransformer;
import app.api.PlainMessageParser;
import app.api.RestClient;
import app.jaltalio.AppPreferences;
import app.jaltalio.DialogDismisser;
import app.jaltalio.UserSessionHolder;
import app.model.ApiResponse;
import app.model.JaltalioPool;
import app.model.FeatureFlags;
import app.model.ServerConfig;
import app.model.SessionState;
import app.ui.AlertDialogs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FunActivity extends AppCompatActivity
{

	/**
	 * Created in onCreate; refreshList and onResume rely on it existing.
	 */
	private ArrayAdapter adapter;

	private void addAllToAdapter(ArrayAdapter adapter, Collection items)
	{
		Iterator i = items.iterator();
		while(i.hasNext())
		{
			adapter.add(i.next());
		}
	}

	/**
	 * Copies funVerts, so the placeholder goes into the copy rather than the caller's list. An
	 * empty result shows one placeholder row.
	 */
	private void refreshList(final List funVerts)
	{
		adapter.clear();
		List list = new ArrayList(funVerts);
		if(list.isEmpty())
		{
			list.add("No questions at this time");
		}
		addAllToAdapter(adapter, list);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Requires a session whose notifications.capabilities is set, since it is unboxed below.
		SessionState session = UserSessionHolder.getSession();
		String channelName = getString(session.notifications.capabilities.booleanValue() ?
		                                               R.string.free_channel_name :
		                                               R.string.promo_channel_name);
		String optLabel = getString(session.notifications.capabilities.booleanValue() ?
		                                            R.string.free_channel_desc :
		                                            R.string.promo_channel_desc);
		setContentView(R.layout.homepage);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(channelName);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The row layout must have the label as child 0 and the toggle as child 1.
		LinearLayout notifContainer = (LinearLayout) getLayoutInflater().inflate(R.layout.setting_boolean_rowview, null, false);
		TextView name = (TextView) notifContainer.getChildAt(0);
		name.setText(optLabel);
		final ToggleButton toggle = (ToggleButton) notifContainer.getChildAt(1);
		// Stays disabled until the fetch below ends. The fetched value is then set while disabled,
		// so the listener does not post it back.
		toggle.setEnabled(false);
		if(session.notifications.capabilities)
		{
			toggle.setVisibility(View.INVISIBLE);
		}
		// Reads the current flag from the free-notifications URL. On failure the toggle is shown
		// checked and becomes enabled.
		new UserRequestCall(this, new FeatureFlagTransformer())
		{
			@Override
			protected void onFailure(ApiResponse response)
			{
				super.onFailure(response);
				toggle.setChecked(true);
				toggle.setEnabled(true);
			}

			@Override
			protected void onSuccess(Object value)
			{
				handleFlags((FeatureFlags) value);
			}

			@Override
			protected String requestPath(ServerConfig config)
			{
				return ApiUrls.freeNotificationsUrl(config);
			}

			protected void handleFlags(FeatureFlags flags)
			{
				toggle.setChecked(flags.enabled);
				toggle.setEnabled(true);
			}
		}.execute();
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{

			@Override
			public void onCheckedChanged(CompoundButton button, final boolean isChecked)
			{
				// Disabled while the request runs, so changes cannot overlap. A change made while disabled
				// (the fetched flag, a revert) comes from the code and is not sent.
				if(!button.isEnabled())
				{
					return;
				}
				// Set before the request, so later taps are ignored until handleResult or
				// onFailure enables the toggle again.
				toggle.setEnabled(false);
				new UserRequestCall(FunActivity.this, new PlainMessageParser())
				{
					@Override
					protected ApiResponse requestWith(ServerConfig config)
					{
						Map map = new HashMap();
						// The body is a single "enabled" entry holding the new state.
						map.put("enabled", Boolean.valueOf(isChecked));
						return RestClient.post(context, requestPath(config), map, config.getAuthToken(),
						                       responseHandler);
					}

					@Override
					protected String requestPath(ServerConfig config)
					{
						return ApiUrls.freeNotificationsUrl(config);
					}

					@Override
					protected void onSuccess(Object value)
					{
						handleResult((String) value);
					}

					@Override
					protected void onFailure(ApiResponse response)
					{
						super.onFailure(response);
						// Reverts while the toggle is still disabled, so the revert is not posted.
						// It then re-enables the toggle and shows a warning unless the activity is
						// finishing.
						toggle.setChecked(!isChecked);
						toggle.setEnabled(true);
						if(FunActivity.this.isFinishing())
						{
							return;
						}
						AlertDialogs.showWarningMessage(FunActivity.this,
						                                "Failed to set notification setting please retry.",
						                                true);
					}

					protected void handleResult(String message)
					{
						toggle.setEnabled(true);
					}
				}.execute();
			}

		});

		// The extra may be missing; the placeholder is added to the same list that the adapter
		// then shows.
		List funVerts = (List) getIntent().getSerializableExtra("funVerts");
		if(funVerts == null)
		{
			funVerts = new ArrayList();
		}
		if(funVerts.isEmpty())
		{
			funVerts.add("No questions at this time");
		}
		final ListView list = (ListView) findViewById(R.id.quef_list);
		// Added before setAdapter, which older Android versions require for header views.
		list.addHeaderView(notifContainer);
		adapter = ItemClickHelper.createAdapter(this, funVerts, true);
		list.setAdapter(adapter);
		ItemClickHelper.bindItemClicks(this, list);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
			case android.R.id.home:
				androidx.core.app.NavUtils.navigateUpFromSameTask(this);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Read before the fetch; it is cleared only after a successful fetch.
		final boolean jaltalioSubmission = AppPreferences.of(this).hasJaltalioSubmission();
		if(AppPreferences.of(this).hasReceivedUnauth())
		{
			finish();
		}
		else
		{
			// Shows a single loading row until the fetch ends. Success replaces it with the pool's
			// free items, and failure with the empty placeholder.
			adapter.clear();
			addAllToAdapter(adapter, new ArrayList(Arrays.asList(new String[]{"Loading Askverts..."})));
			adapter.notifyDataSetChanged();

			new ActivityPoolRequest(this, null)
			{
				DialogFragment dialog;

				@Override
				protected void onSuccess(Object poolObj)
				{
					handleAskverts((JaltalioPool) poolObj);
				}

				@Override
				protected void onFailure(ApiResponse parsed)
				{
					super.onFailure(parsed);
					DialogDismisser.dismissFragment(dialog);
					if(parsed.isUnauthorized())
					{
						AppPreferences.of(FunActivity.this).markUnauthReceived();
					}
					refreshList(new ArrayList());
				}

				protected void handleAskverts(JaltalioPool pool)
				{
					if(jaltalioSubmission)
					{
						AppPreferences.of(FunActivity.this).clearJaltalioSubmission();
					}
					refreshList(
							pool == null ? new ArrayList() : pool.getFreeverts());
					DialogDismisser.dismissFragment(dialog);
				}
			}.execute();
		}
	}

}
