/*
 * Shows a pager with a settings tab and, when the session allows referrals, a referral tab. The
 * settings tab lists conditions taken from a JaltalioPool. The pool arrives as the "activity"
 * intent extra and is replaced by a fresh fetch on each resume. After the fetch, redrawFragments
 * pushes new arguments, built by createFragmentArgs, into the pages already created. Pages are
 * cached in the adapter's map by position, so the page-change, redraw and selection code can reach
 * them. The settings page lets the user long-press InboxMessages to select them, through a support
 * ActionMode stored on the activity. Archiving posts one request per selected message on a
 * background thread, then refreshes.
 */
package com.renrinex.jaltalio;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.renrinex.jaltalio.dialog.MessageDialogFragment;

import app.api.ApiUrls;
import app.api.DelegatingResponseParser;
import app.api.RestClient;
import app.jaltalio.AppPreferences;
import app.jaltalio.JaltalioLog;
import app.jaltalio.DialogDismisser;
import app.jaltalio.UserSessionHolder;
import app.model.ApiResponse;
import app.model.JaltalioPool;
import app.model.ConditionComparator;
import app.model.InboxMessage;
import app.model.PushUtils;
import app.model.ServerConfig;
import app.model.SessionState;
import app.model.ShareSettings;
import app.ui.AlertDialogs;
import app.ui.Callback;
import app.ui.TwoLineAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ExtraCreditActivity extends AppCompatActivity
{
	private ViewPager2 viewPager;
	private SettingsPagerAdapter pagerAdapter;
	/**
	 * Shared with SelectableListFragment and its action-mode callback. It is set when the first
	 * row is selected and cleared in onDestroyActionMode or deactivate, so non-null means a
	 * contextual bar is showing.
	 */
	ActionMode actionMode;
	/**
	 * Holds the pool from the intent or from the last successful fetch. It may be null, which
	 * getActivityData covers.
	 */
	private JaltalioPool activityData;

	/**
	 * Builds page 0 as the settings list and any later position as the referral page. Each page is
	 * recorded in fragments, so the activity can activate, deactivate and refresh pages it did not
	 * create itself.
	 */
	public class SettingsPagerAdapter extends FragmentStateAdapter
	{

		/**
		 * Keyed by page position. Filled by the constructor from restored fragments and by
		 * createFragment.
		 */
		Map<Integer, BaseListFragment> fragments = new ConcurrentHashMap<>();

		public SettingsPagerAdapter(FragmentActivity activity)
		{
			super(activity);
			// Pages restored with a recreated activity are not built again, so they are cached here
			// by the position in their tag ("f" + position).
			for(Fragment fragment : activity.getSupportFragmentManager().getFragments())
			{
				if(fragment instanceof BaseListFragment)
				{
					fragments.put(Integer.valueOf(fragment.getTag().substring(1)), (BaseListFragment) fragment);
				}
			}
		}

		/**
		 * Returns null for a position that has not been built or restored yet. redrawFragments
		 * checks for this, while onPageSelected only asks for keys that already exist.
		 */
		public BaseListFragment getFragment(int key)
		{
			return fragments.get(key);
		}

		/**
		 * Raw set of Integer positions; callers cast it before iterating.
		 */
		public Set getFragmentKeys()
		{
			return fragments.keySet();
		}

		/**
		 * A cached page is returned as it is, so it keeps its old arguments until refreshArgs is
		 * called. Otherwise position 0 gets a SelectableListFragment and every higher position
		 * gets a ReferralFragment. Each new page gets arguments from createFragmentArgs and is
		 * cached under its position.
		 */
		@Override
		public Fragment createFragment(int position)
		{
			Fragment fragment = null;
			if(fragments.containsKey(position))
			{
				return fragments.get(position);
			}
			else if(position < 1)
			{
				fragment = new SelectableListFragment();
			}
			else
			{
				fragment = new ReferralFragment();
			}
			fragment.setArguments(createFragmentArgs(position));
			fragments.put(position, (BaseListFragment) fragment);
			return fragment;
		}


		@Override
		public int getItemCount()
		{
			// One page (settings only) when there is no session or referrals are disabled,
			// otherwise two. The tab mediator and redrawFragments both follow this count.
			return UserSessionHolder.getSession() == null || UserSessionHolder.getSession().isReferralDisabled() ? 1 : 2;
		}
	};

	/**
	 * Labels tabs by position; a position other than 0 or 1 keeps its default text.
	 */
	private static void configureTab(TabLayout.Tab tab, int position)
	{
		switch(position)
		{
			case 0:
				tab.setText(" SETTINGS");
				break;
			case 1:
				tab.setText(" REFERRAL");
				break;
		}
	}

	/**
	 * Position 0 gets a sorted copy of the pool's extra-credit collection, so sorting leaves the
	 * pool's own collection in its order. Any other position gets an empty list. Its placeholder
	 * row never shows, because ReferralFragment ignores the list it is handed.
	 */
	Bundle createFragmentArgs(int position)
	{
		Bundle args = new Bundle();
		List list = null;
		switch(position)
		{
			case 0:
				list = new ArrayList<>(getActivityData().getExtraCredit());
				Collections.sort(list, new ConditionComparator(this));
				args.putSerializable("list", (Serializable) list);
				// headerText is a string resource id; onCreateView resolves it to text.
				args.putInt("headerText", R.string.list_edit_help_text);
				args.putString("emptyListMsg", "No settings at this time");
				break;
			default:
				args.putInt("headerText", R.string.referral_frag_title);
				args.putSerializable("list", new ArrayList<>());
				args.putString("emptyListMsg", "Won't be used");
				break;
		}
		return args;
	}

	/**
	 * While activityData is null, for example when the intent had no "activity" extra, each call
	 * returns a new empty pool. Callers therefore always get a pool object rather than null.
	 */
	JaltalioPool getActivityData()
	{
		return activityData == null ? new JaltalioPool() : activityData;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_viewpager_layout);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("Extra Credit");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// Must be set before any page is built, since createFragmentArgs reads it through
		// getActivityData.
		activityData = (JaltalioPool) getIntent().getSerializableExtra("activity");

		viewPager = (ViewPager2) findViewById(R.id.pager);
		TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
		// The constructor picks up pages that the fragment manager restored, so they are reused
		// instead of being created a second time.
		pagerAdapter = new SettingsPagerAdapter(this);
		viewPager.setAdapter(pagerAdapter);
		// Tabs follow the adapter's item count and take their labels from configureTab.
		TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager,
		                (tab, position) ->
				                ExtraCreditActivity.configureTab(tab, position)
		);
		tabLayoutMediator.attach();
		viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback()
		{
			@Override
			public void onPageScrollStateChanged(int state)
			{
				super.onPageScrollStateChanged(state);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				super.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageSelected(int position)
			{
				super.onPageSelected(position);
				// Activate the fragment on the current page and deactivate the others
				int currentItem = ExtraCreditActivity.this.viewPager.getCurrentItem();
				for(Integer key : (Set<Integer>) pagerAdapter.getFragmentKeys())
				{
					if(key.intValue() == currentItem)
					{
						// Activating the settings page clears its selection map. Deactivating it
						// finishes any open action mode, so a selection never carries over to
						// another tab.
						pagerAdapter.getFragment(key).activate();
					}
					else
					{
						pagerAdapter.getFragment(key).deactivate();
					}
				}
			}
		});
	}

	/**
	 * Home (the Up arrow) goes to the parent activity declared for this activity; every other item
	 * goes to the default handling.
	 */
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

	/**
	 * Request code 20 only triggers a redraw; the grant results are not read here.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch(requestCode)
		{
			case 20:
				redrawFragments();
				break;
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Moves to page 1 and, 100 ms later, back to page 0, so onPageSelected fires and activates
		// page 0. With a single page, ViewPager2 clamps item 1 to the last page, 0.
		viewPager.setCurrentItem(1);
		viewPager.postDelayed(new Runnable()
		{
			public void run()
			{
				ExtraCreditActivity.this.viewPager.setCurrentItem(0);

			}
		}, 100);

		final AppPreferences prefs = AppPreferences.of(this);
		// Read before the fetch starts. The submission flag is therefore cleared only if it was
		// already set when this fetch began.
		boolean jaltalioSubmission = prefs.hasJaltalioSubmission();
		// An unauthorized response recorded earlier, or a missing session, closes the screen
		// instead of fetching.
		if(prefs.hasReceivedUnauth() || UserSessionHolder.getSession() == null)
		{
			finish();
		}
		else
		{
			fetchAndRefresh(jaltalioSubmission, null);
		}
	}

	/**
	 * On success it stores a non-null pool and clears the submission flag when asked. If the
	 * session is missing it loads it, then redraws and dismisses diag. On failure it dismisses
	 * diag, records an unauthorized response and redraws; after an unauthorized response the
	 * redraw finishes the activity. diag is null from onResume and is the archive dialog from
	 * ArchiveTask.
	 */
	private void fetchAndRefresh(final boolean jaltalioSubmission,
	                             final DialogFragment diag)
	{
		new ActivityPoolRequest(this, null)
		{
			DialogFragment dialog;
			{
				// The instance initializer copies diag into a field, so both callbacks can dismiss
				// it.
				dialog = diag;
			}

			@Override
			protected void onSuccess(Object pool)
			{
				handleAskverts((JaltalioPool) pool);
			}

			@Override
			protected void onFailure(ApiResponse parsed)
			{
				super.onFailure(parsed);
				DialogDismisser.dismissFragment(dialog);
				if(parsed.isUnauthorized())
				{
					AppPreferences.of(ExtraCreditActivity.this).markUnauthReceived();
				}
				redrawFragments();
			}

			protected void handleAskverts(final JaltalioPool pool)
			{
				if(pool != null)
				{
					ExtraCreditActivity.this.activityData = pool;
				}
				if(jaltalioSubmission)
				{
					AppPreferences.of(ExtraCreditActivity.this).clearJaltalioSubmission();
				}
				final Callback redraw = new Callback()
				{
					@Override
					public void call()
					{
						redrawFragments();
						DialogDismisser.dismissFragment(dialog);
					}
				};
				// Without a session, the redraw waits for the user data request. handleUser runs
				// the same callback, so the dialog is dismissed on that path as well.
				if(UserSessionHolder.getSession() == null)
				{
					new UserDataRequest(ExtraCreditActivity.this)
					{
						@Override
						protected void handleUser(SessionState user)
						{
							redraw.call();
						}
					}.execute();
				}
				else
				{
					redraw.call();
				}
			}
		}.execute();
	}

	/**
	 * Finishes the activity once an unauthorized response has been recorded. Otherwise every page
	 * that has been built gets new arguments from the current activityData.
	 */
	void redrawFragments()
	{
		if(AppPreferences.of(this).hasReceivedUnauth())
		{
			finish();
		}
		else if(pagerAdapter != null)
		{
			// Lets the pager pick up a changed page count, for example from 1 to 2 once a session
			// with referrals is present.
			pagerAdapter.notifyDataSetChanged();
			// The page count depends on the current session. Positions not yet
			// built are skipped and get fresh args when they are created.
			for(int i = 0; i < pagerAdapter.getItemCount(); i++)
			{
				BaseListFragment fragment = pagerAdapter.getFragment(i);
				if(fragment != null)
				{
					JaltalioLog.log("ExtraCreditActivity", "redrawing fragment : " + i);
					fragment.refreshArgs(createFragmentArgs(i));
				}
			}
		}
	}

	/**
	 * Adds items in iteration order. ArrayAdapter.add notifies on each add unless notify-on-change
	 * has been turned off.
	 */
	private static void addAllToAdapter(ArrayAdapter adapter, Collection items)
	{
		Iterator i = items.iterator();
		while(i.hasNext())
		{
			adapter.add(i.next());
		}
	}

	/**
	 * Base for the pager pages. onCreateView inflates a ListView, adds a header from the arguments
	 * and hands the entries to populateList. The refreshArgs, activate and deactivate hooks do
	 * nothing unless a subclass overrides them.
	 */
	public static abstract class BaseListFragment extends Fragment
	{
		protected boolean selectable = true;
		/**
		 * Set by populateList. SelectableListFragment.refreshArgs changes nothing while it is
		 * null.
		 */
		protected ArrayAdapter listAdapter;

		public void refreshArgs(Bundle args)
		{ }

		abstract void populateList(ListView list, List args);

		public void activate()
		{ }

		public void deactivate()
		{ }

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			ListView list = (ListView) inflater.inflate(R.layout.selectable_settings_list_fragment, container, false);
			// The arguments must hold "emptyListMsg", "list" and "headerText", as set by
			// createFragmentArgs.
			Bundle args = getArguments();
			String emptyListMsg = args.getString("emptyListMsg");
			List entries = (List) args.getSerializable("list");
			// An empty list gets the message as its only row. That row is a String, not an
			// InboxMessage, so a long press cannot select it.
			if(entries.isEmpty())
			{
				entries.add(emptyListMsg);
			}
			View headerView = inflater.inflate(R.layout.list_header, null, false);
			TextView hdrText = (TextView) headerView.findViewById(R.id.label);
			hdrText.setText(requireContext().getString(args.getInt("headerText")));
			// The header takes list position 0, so adapter item i sits at list position i + 1.
			list.addHeaderView(headerView);
			populateList(list, entries);
			return list;
		}
	}

	/**
	 * The settings page. Long-pressing an archivable InboxMessage toggles its selection, and a
	 * shared ActionMode offers archive and cancel.
	 */
	public static class SelectableListFragment extends BaseListFragment
	{
		/**
		 * Maps a list position (counting the header) to the row view highlighted for it.
		 */
		private Map<Integer, View> selectedViews = new ConcurrentHashMap<>();

		private boolean hasSelection()
		{
			return selectedViews.size() > 0;
		}

		/**
		 * Toggles one row, then keeps the action mode in step with the selection. The first
		 * selection starts it, removing the last selection finishes it, and the title shows the
		 * count, e.g. "2 selected".
		 */
		private void toggleSelection(View view, int index)
		{
			updateItemSelection(view, index);
			ExtraCreditActivity activity = (ExtraCreditActivity) requireActivity();
			boolean hasSelection = hasSelection();
			ActionMode actionMode = activity.actionMode;
			if(hasSelection && actionMode == null)
			{
				// Assigned to both the local and the activity field, so the title below goes to
				// the new mode.
				actionMode = activity.actionMode = activity.startSupportActionMode(new SelectionActionModeCallback());
			}
			else if(!hasSelection && actionMode != null)
			{
				actionMode.finish();
			}
			if(actionMode != null)
			{
				actionMode.setTitle(String.valueOf(selectedViews.size()) + " selected");
			}
		}

		/**
		 * An already-selected position is unhighlighted and removed; any other position is
		 * highlighted and added. invalidate redraws the row.
		 */
		private void updateItemSelection(View view, int index)
		{
			if(selectedViews.containsKey(index))
			{
				view.setBackgroundResource(android.R.color.background_light);
				view.invalidate();
				selectedViews.remove(index);
			}
			else
			{
				view.setBackgroundResource(android.R.color.holo_blue_light);
				view.invalidate();
				selectedViews.put(index, view);
			}
		}

		@Override
		protected void populateList(final ListView list, List entries)
		{
			// ItemClickHelper handles normal taps; the long-click listener below adds selection on
			// top of them.
			listAdapter = ItemClickHelper.createAdapter(requireActivity(), entries, true);
			list.setAdapter(listAdapter);
			ItemClickHelper.bindItemClicks((AppCompatActivity) requireActivity(), list);
			list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
			{
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
				{
					// list.getAdapter() wraps the header, so position counts the header and maps
					// straight to the item. The same position becomes the selection key.
					Object data = list.getAdapter().getItem(position);
					// Only archivable InboxMessage rows can be selected. Returning false leaves
					// other long clicks, including on the placeholder row, to default handling.
					if(data instanceof InboxMessage &&
					                   ((InboxMessage) data).isSatisfied(requireActivity()))
					{
						toggleSelection(view, position);
						return true;
					}
					return false;
				}
			});
		}

		/**
		 * Clears only the selection map; row backgrounds and the action mode are left as they are.
		 */
		@Override
		public void activate()
		{
			selectedViews.clear();
		}

		/**
		 * When rows are selected, this finishes the action mode and empties the map. With nothing
		 * selected it does nothing.
		 */
		@Override
		public void deactivate()
		{
			if(selectedViews.size() > 0)
			{
				ExtraCreditActivity activity = (ExtraCreditActivity) requireActivity();
				ActionMode actionMode = activity.actionMode;
				if(actionMode != null)
				{
					actionMode.finish();
					activity.actionMode = null;
				}
				selectedViews.clear();
			}
		}

		/**
		 * Replaces the adapter's rows with the new list and adds the placeholder when the list is
		 * empty. Before populateList has run there is no adapter, so nothing is changed.
		 */
		@Override
		public void refreshArgs(Bundle args)
		{
			if(listAdapter != null)
			{
				List newData = null;
				listAdapter.clear();
				newData = (ArrayList) args.getSerializable("list");
				if(newData.isEmpty())
				{
					newData.add(args.getString("emptyListMsg"));
				}
				addAllToAdapter(listAdapter, newData);
				listAdapter.notifyDataSetChanged();
			}
		}

		/**
		 * Archives a set of InboxMessages. The constructor shows a waiting dialog, and start sends
		 * the requests on a new thread. onArchived then runs on the UI thread with one result per
		 * message.
		 */
		private class ArchiveTask
		{

			private FragmentActivity activity;
			DialogFragment dialog;
			List results;

			public ArchiveTask(FragmentActivity activity)
			{
				this.activity = activity;
				showProgress();
			}

			/**
			 * True if any response is unauthorized; an empty list gives false.
			 */
			private boolean hasUnauthorized(List<ApiResponse> results)
			{
				for(ApiResponse r : results)
				{
					if(r.isUnauthorized())
					{
						return true;
					}
				}
				return false;
			}

			/**
			 * Builds length responses with code 0 and msg, used when offline, so onArchived still
			 * gets one result per message.
			 */
			private List createPlaceholders(String msg, int length)
			{
				List result = new ArrayList<>();
				for(int i = 0; i < length; i++)
				{
					result.add(new ApiResponse(0, msg));
				}
				return result;
			}

			/**
			 * Posts one archive call per message, in array order, each with an empty parameter map
			 * and the config's auth token. Runs on the worker thread, since each post returns its
			 * response.
			 */
			private List buildRequests(InboxMessage[] args)
			{
				List requests = new ArrayList<>();
				ServerConfig config = PushUtils.getServerConfig(requireActivity());
				for(InboxMessage condition : args)
				{
					requests.add(RestClient.post(activity, ApiUrls.archiveMessageUrl(config, condition.getMessageId()),
					                             new HashMap(), config.getAuthToken(),
					                             new DelegatingResponseParser()));
				}
				return requests;
			}

			/**
			 * Results are stored in the field on the worker thread, then handed to onArchived
			 * through runOnUiThread.
			 */
			private void runInBackground(InboxMessage[] args)
			{
				new Thread(new Runnable()
				{

					@Override
					public void run()
					{
						results = sendRequests(args);
						activity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								onArchived(results);
							}
						});
					}
				}).start();
			}

			/**
			 * Connectivity is checked once for the whole batch. When offline, every message gets
			 * the same "Not connected" response.
			 */
			protected List sendRequests(InboxMessage... args)
			{
				return RestClient.isOnline(activity) ? buildRequests(args):
				                       createPlaceholders("Not connected to make service call", args.length);
			}

			public void start(InboxMessage[] args)
			{
				runInBackground(args);
			}

			/**
			 * If any response is unauthorized, it dismisses the dialog and shows a warning. That
			 * warning's button records the unauthorized state and redraws, which finishes the
			 * activity. Otherwise the pool is fetched again and that fetch dismisses the dialog.
			 * In both cases an open action mode is finished, which clears the selection.
			 */
			protected void onArchived(List<ApiResponse> results)
			{
				final ExtraCreditActivity host = (ExtraCreditActivity) requireActivity();
				if(hasUnauthorized(results))
				{
					DialogDismisser.dismissFragment(dialog);
					AlertDialogs.showWarningDialogWithButton(activity,
					                                         "Error archiving messages", "Unauthorized",
					                                         "Must login again to archive messages",
					                                         new View.OnClickListener()
							                                         {
								                                         @Override
								                                         public void onClick(View button)
										                                         {
											                                         AppPreferences.of(requireActivity()).markUnauthReceived();
											                                         host.redrawFragments();
										                                         }
							                                         }, false,
					                                         true);
				}
				else
				{
					host.fetchAndRefresh(false, dialog);
				}
				if(host.actionMode != null)
				{
					host.actionMode.finish();
				}
			}

			/**
			 * Called from the constructor, so the dialog exists before any result can arrive.
			 */
			protected void showProgress()
			{
				dialog =
						MessageDialogFragment.showWaiting("archiving messages...", activity, false);
			}
		}

		/**
		 * The contextual bar for the selection; its menu is inflated from list_actions and handles
		 * the archive and cancel items.
		 */
		private class SelectionActionModeCallback implements ActionMode.Callback
		{

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu)
			{
				// Returning false tells the framework that the menu was not changed.
				return false;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode)
			{
				// Runs however the mode ends (cancel, archive, deactivate or an emptied
				// selection). It resets highlights, the map and the activity's field, so the next
				// selection starts a new mode.
				for(View view : selectedViews.values())
				{
					view.setBackgroundResource(android.R.color.background_light);
					view.invalidate();
				}
				selectedViews.clear();
				((ExtraCreditActivity) requireActivity()).actionMode = null;
			}

			@Override
			public boolean onActionItemClicked(ActionMode action, MenuItem item)
			{
				switch(item.getItemId())
				{
					case R.id.archive:
					{
						List toArchive = new ArrayList<>();
						// Only InboxMessage rows are collected. Any other selected row is skipped.
						for(int index : selectedViews.keySet())
						{
							// list positions are offset by the header view
							Object selection = listAdapter.getItem(index - 1);
							if(selection instanceof InboxMessage)
							{
								InboxMessage condition = (InboxMessage) selection;
								JaltalioLog.log("ExtraCreditActivity", "archiving " +
								                                                     condition.getMessageId());
								toArchive.add(condition);
							}
						}

						// Starts even if no selected row was an InboxMessage. The bar stays open
						// until onArchived finishes it.
						new ArchiveTask(requireActivity())
								.start((InboxMessage[]) toArchive.toArray(new InboxMessage[0]));
						return true;
					}

					case R.id.cancel:
						action.finish();
						return true;

					default:
						return false;
				}
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu)
			{
				mode.getMenuInflater().inflate(R.menu.list_actions, menu);
				return true;
			}

		}
	}

	/**
	 * Shows four read-only rows from the session's ShareSettings, with a share button as the list
	 * footer; the list passed in by onCreateView is ignored.
	 */
	public static class ReferralFragment extends BaseListFragment
	{
		public ReferralFragment()
		{
			this.selectable = false;
		}

		@Override
		void populateList(ListView list, List args)
		{
			List<QuestionField> referralProgramItems = new ArrayList<>();
			SessionState session = UserSessionHolder.getSession();
			ShareSettings referralSettings;
			// Without a session or share settings, fixed fallback values fill the rows.
			if(session != null && session.getShareSettings() != null)
			{
				referralSettings = session.getShareSettings();
			}
			else
			{
				referralSettings = new ShareSettings();
				referralSettings.title = "Computing";
				referralSettings.link = "http://referrals.example";
				referralSettings.tags = "Computing";
				referralSettings.imageUrl = "Computing";
			}
			// Rows take title, link, tags and imageUrl in that order, each as the value under its
			// label.
			QuestionField item = new QuestionField("status", "Program Status",
			                                           QuestionField.FieldType.SIMPLE, false);
			item.setValue(referralSettings.title);
			referralProgramItems.add(item);
			item = new QuestionField("link", "Your personal referral link",
			                           QuestionField.FieldType.SIMPLE, false);
			item.setValue(referralSettings.link);
			referralProgramItems.add(item);
			item = new QuestionField("earnings", "Your referral earnings",
			                           QuestionField.FieldType.SIMPLE, false);
			item.setValue(referralSettings.tags);
			referralProgramItems.add(item);
			item = new QuestionField("payout", "Current payout for each referral is",
			                           QuestionField.FieldType.SIMPLE, false);
			item.setValue(referralSettings.imageUrl);
			referralProgramItems.add(item);
			listAdapter = new TwoLineAdapter(requireActivity(), referralProgramItems,
			                                 14);
			list.setAdapter(listAdapter);
			Button b = new Button(requireActivity());
			b.setText(R.string.invite_page_text);
			b.setBackgroundResource(R.color.jaltalio_blue);
			b.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// The session is read again at click time. The subject comes from the EMAIL
					// content and the body from the TWITTER content. Without share settings, the
					// button closes the activity.
					SessionState session = UserSessionHolder.getSession();
					if(session != null && session.getShareSettings() != null)
					{
						ShareSettings referralSettings = session.getShareSettings();
						Intent shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_SUBJECT,
						                     referralSettings.getContent(ShareSettings.ShareChannel.EMAIL).subject);
						shareIntent.putExtra(Intent.EXTRA_TEXT,
						                     referralSettings.getContent(ShareSettings.ShareChannel.TWITTER).body);
						startActivity(Intent.createChooser(shareIntent, "Share my link using :"));
					}
					else
					{
						requireActivity().finish();
					}
				}
			});
			list.addFooterView(b);
		}
	}
}
