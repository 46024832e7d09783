/*
 * Shows the messages of a pool in a ListView, lets the user select satisfied messages by
 * long-press, and archives the selection on a background thread. onCreate reads the pool from the
 * intent; loadMessages copies and sorts its messages into the messages field; showMessages binds a
 * new adapter. A long-press goes through toggleSelection and highlightItem, which keep the
 * selections map and start or finish the action mode. The archive item gathers the InboxMessages
 * at the selected positions and hands them to ArchiveTask. ArchiveTask posts one call per message,
 * removes each from messages, then refreshes the list and ends the action mode, whose destroy
 * callback clears every highlight.
 */
package com.renrinex.jaltalio;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.fragment.app.DialogFragment;

import app.api.ApiUrls;
import app.api.DelegatingResponseParser;
import app.api.RestClient;
import app.jaltalio.AppPreferences;
import app.jaltalio.JaltalioLog;
import app.jaltalio.DialogDismisser;
import app.model.ApiResponse;
import app.model.JaltalioPool;
import app.model.ConditionComparator;
import app.model.InboxMessage;
import app.model.PushUtils;
import app.model.ServerConfig;
import app.ui.AlertDialogs;

import com.renrinex.jaltalio.dialog.MessageDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lists the messages of the JaltalioPool passed in the "activity" extra. Long-pressing a satisfied
 * InboxMessage row selects it, and the action mode's archive item posts an archive call for each
 * selected flag.
 */
public class MessageActivity extends AppCompatActivity {
    /**
     * Found in onCreate. showMessages gives it a fresh adapter on each refresh.
     */
    private ListView messageList;
    /**
     * Sorted copy of the pool's messages. archiveMessages removes archived entries, and
     * refreshMessages redraws from this list without re-reading the pool.
     */
    private ArrayList messages;
    /**
     * Adapter from the latest showMessages call. Selected positions are turned back into rows
     * through it.
     */
    private ArrayAdapter adapter;
    /**
     * Non-null only while selection mode is active. toggleSelection sets it and
     * onDestroyActionMode clears it.
     */
    private ActionMode actionMode;
    /**
     * May be null when the intent carried no pool; getMessageBox covers that case.
     */
    private JaltalioPool messageBox;
    /**
     * Maps a list position (an autoboxed Integer) to the row view highlighted for it, so the
     * destroy callback can reset each background.
     */
    private Map selections = new ConcurrentHashMap();

    private boolean hasSelection() {
        return selections.size() > 0;
    }

    /**
     * Updates the selection first, then uses the new count to decide the mode: the first selected
     * row starts the action mode and deselecting the last one finishes it. Example: selecting two
     * rows and deselecting one leaves the title "1 selected".
     */
    private void toggleSelection(View view, int position) {

        highlightItem(view, position);
        boolean hasSelection = hasSelection();
        if (hasSelection && actionMode == null) {
            actionMode = startSupportActionMode(new SelectionCallback());
        } else if (!hasSelection && actionMode != null) {
            actionMode.finish();
        }

        if (actionMode != null) {
            actionMode.setTitle(String.valueOf(selections.size()) + " selected");
        }

    }

    /**
     * A position already in the map is deselected and restored to the light background. Any other
     * position is highlighted blue and stored with its view.
     */
    private void highlightItem(View view, int position) {
        if (selections.containsKey(position)) {
            view.setBackgroundResource(android.R.color.background_light);
            view.invalidate();
            selections.remove(position);
        } else {
            view.setBackgroundResource(android.R.color.holo_blue_light);
            view.invalidate();
            selections.put(position, view);
        }
    }

    /**
     * Callbacks for the contextual action bar shown while rows are selected.
     */
    private class SelectionCallback implements ActionMode.Callback {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.selection_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false reports that the menu was not changed.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) {
                case R.id.archive:
                    // This local list hides the activity's messages field and holds only the
                    // messages to archive.
                    List messages = new ArrayList();
                    // Positions are read from the current adapter before the archive work changes
                    // the messages list. Rows that are not InboxMessages are left out.
                    for (Object selection : selections.keySet()) {
                        Object row = adapter.getItem((int) selection);
                        if (row instanceof InboxMessage) {
                            InboxMessage flag = (InboxMessage) row;
                            JaltalioLog.log("Message Activity", "archiving " + flag.getMessage());
                            messages.add(flag);
                        }
                    }
                    // The ArchiveTask constructor already shows the waiting dialog, and execute
                    // starts the worker thread. The action mode stays open until onArchiveResult
                    // finishes it.
                    new ArchiveTask(messageBox).execute((InboxMessage[]) messages.toArray(new InboxMessage[0]));
                    return true;
                case R.id.cancel:
                    // Finishing the mode runs onDestroyActionMode, which clears the highlights and
                    // the selections.
                    mode.finish();
                    return true;
                default:
                    return false;
            }
        }


        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Resets every highlighted view and empties the map. Clearing actionMode lets the next
            // long-press start a new mode.
            Iterator iterator = selections.values().iterator();

            while (iterator.hasNext()) {
                View view = (View) iterator.next();
                view.setBackgroundResource(android.R.color.background_light);
                view.invalidate();
            }
            selections.clear();
            actionMode = null;
        }


    }

    /**
     * Builds a new adapter on every call, replacing the previous one, and rebinds the click
     * handlers. Long-press is consumed only for satisfied InboxMessage rows. Returning false for any
     * other row leaves the event unconsumed.
     */
    protected void showMessages(final ListView list, List items) {
        adapter = ItemClickHelper.createAdapter(this, items, true);
        list.setAdapter(adapter);
        ItemClickHelper.bindItemClicks(this, list);
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
                // Reads the row from the list's current adapter, which showMessages has just
                // replaced.
                Object item = list.getAdapter().getItem(position);
                if (item instanceof InboxMessage && ((InboxMessage) item).isSatisfied(getApplicationContext())) {
                    toggleSelection(view, position);
                    return true;
                }
                return false;
            }
        });


    }

    /**
     * When no pool was set, a new JaltalioPool is returned and not stored.
     */
    JaltalioPool getMessageBox() {
        return messageBox != null ? messageBox : new JaltalioPool();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message);

        Toolbar myToolbar = findViewById(R.id.my_toolbar);
        setSupportActionBar(myToolbar);

        getSupportActionBar().setTitle("Messages");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Null when the extra is absent; getMessageBox then supplies a new pool.
        messageBox = (JaltalioPool) getIntent().getSerializableExtra("activity");
        messageList = (ListView) findViewById(R.id.message_list);
        TextView textView = findViewById(R.id.subheading);
        textView.setText(R.string.home_message_subheading);
        // Runs after messageList is found, because showMessages binds the adapter to it.
        loadMessages();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called after archiving. If an unauthorized response has been recorded, the activity closes
     * instead of redrawing. Otherwise the list is rebuilt from messages, which no longer holds
     * archived items. Nothing happens before an adapter exists.
     */
    public void refreshMessages() {
        if (AppPreferences.of(getApplicationContext()).hasReceivedUnauth()) {
            finish();
        } else if (adapter != null) {
            if (messages.isEmpty()) {
                List list = new ArrayList();
                list.add("No messages at this time");
                showMessages(messageList, list);
            } else {
                showMessages(messageList, messages);
            }
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Copies the pool's messages into a new list sorted by ConditionComparator. An empty list
     * shows one text row instead, and that row can never be selected because it is not a
     * InboxMessage.
     */
    public void loadMessages() {
        // getMessageBox keeps a null pool from failing here. The ConditionComparator is built with
        // this activity as its context.
        messages = new ArrayList<Object>(getMessageBox().getMessages());
        Collections.sort(messages, new ConditionComparator(this));

        if (messages.isEmpty()) {
            List list = new ArrayList();
            list.add("No messages at this time");
            showMessages(messageList, list);
        } else {
            showMessages(messageList, messages);
        }
    }

    /**
     * A null argument is ignored and the current pool is kept.
     */
    public void setMessageBox(JaltalioPool messageBox) {

        if (messageBox != null) {
            this.messageBox = messageBox;
        }
    }

    /**
     * One-shot archive helper. The constructor shows a progress dialog, the calls run on a plain
     * thread, and the result is handled back on the UI thread.
     */
    private class ArchiveTask {
        DialogFragment progressDialog;
        /**
         * Written by the worker thread before it posts the UI runnable that reads it.
         */
        List results;

        public ArchiveTask(JaltalioPool messageBox) {
            createDialog();
        }

        /**
         * Returns true as soon as one response is unauthorized.
         */
        private boolean hasUnauthorized(List responses) {
            Iterator iterator = responses.iterator();

            while (iterator.hasNext()) {
                ApiResponse response = (ApiResponse) iterator.next();
                if (response.isUnauthorized()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Used when offline: returns count responses, each built with code 0 and msg, so
         * onArchiveResult gets one result per message.
         */
        private List makePlaceholders(String msg, int count) {
            List placeholders = new ArrayList();
            for (int i = 0; i < count; i++) {
                placeholders.add(new ApiResponse(0, msg));
            }
            return placeholders;
        }

        /**
         * Posts one archive request per message, in order, each with an empty parameter map and
         * the server config's auth token. Each message is removed from the messages field whatever
         * its response. Example: 3 messages give 3 posts and 3 responses.
         */
        private List archiveMessages(InboxMessage[] flags) {
            List responses = new ArrayList();
            ServerConfig serverConfig = PushUtils.getServerConfig(getApplicationContext());
            int count = flags.length;

            for (int index = 0; index < count; ++index) {
                InboxMessage message = flags[index];
                ApiResponse response = RestClient.post(getApplicationContext(), ApiUrls.archiveMessageUrl(serverConfig, message.getMessageId()), new HashMap(), serverConfig.getAuthToken(), new DelegatingResponseParser());
                responses.add(response);
                messages.remove(message);
            }
            return responses;
        }

        /**
         * RestClient.post returns its response directly, so the calls run on a new thread.
         * runOnUiThread then hands the results to onArchiveResult, which works with views and
         * dialogs.
         */
        private void startArchive(final InboxMessage[] flags) {
            (new Thread(new Runnable() {
                public void run() {
                    results = ArchiveTask.this.archive(flags);
                    runOnUiThread(new Runnable() {
                        public void run() {
                            onArchiveResult(results);
                        }
                    });
                }
            })).start();
        }

        /**
         * The online check decides between real calls and placeholder responses.
         */
        protected List archive(InboxMessage... flags) {
            if (RestClient.isOnline(getApplicationContext())) {
                return archiveMessages(flags);
            } else {
                return makePlaceholders("Not connected to make service call", flags.length);
            }
        }

        public void execute(InboxMessage[] configFlags) {
            this.startArchive(configFlags);
        }

        /**
         * If any response is unauthorized, the progress dialog is dismissed and a warning shown.
         * Its button records the unauthorized state, so the refreshMessages it calls closes the
         * activity. Otherwise the list is redrawn before the dialog goes. In both cases the action
         * mode is finished, which clears the selection.
         */
        protected void onArchiveResult(List responses) {
            boolean hasUnauthorized = this.hasUnauthorized(responses);
            if (hasUnauthorized) {
                DialogDismisser.dismissFragment(this.progressDialog);
                AlertDialogs.showWarningDialogWithButton(MessageActivity.this, "Error archiving messages", "Unauthorized", "Must login again to archive messages", new View.OnClickListener() {
                    public void onClick(View view) {
                        AppPreferences.of(getApplicationContext()).markUnauthReceived();
                        refreshMessages();
                    }
                }, false, true);
            } else {
                refreshMessages();
                this.progressDialog.dismiss();
            }

            if (actionMode != null) {
                actionMode.finish();
            }
        }

        protected void createDialog() {
            this.progressDialog = MessageDialogFragment.showWaiting("archiving messages...", MessageActivity.this, false);
        }
    }
}
