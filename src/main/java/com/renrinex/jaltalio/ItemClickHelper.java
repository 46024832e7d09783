/*
 * Static helpers behind the list screens. They provide an ArrayAdapter that draws header strings
 * and items through JaltaLioItemViewHolder, the item click listener, toasts and
 * MessageDialogFragment warnings. ListItemClickListener calls back into them for the first-time
 * hint, capability warnings, the location prompt and the message text. When an unread inbox
 * message is closed, onMessageDismissed fetches the pool again and reloads MessageActivity's
 * messages.
 */
package com.renrinex.jaltalio;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.jaltalio.AppPreferences;
import app.jaltalio.DialogDismisser;
import app.model.Jaltalio;
import app.model.ApiResponse;
import app.model.JaltalioPool;
import app.model.InboxMessage;
import app.model.ConfigHolder;
import app.ui.Callback;
import com.renrinex.jaltalio.dialog.DialogMode;
import com.renrinex.jaltalio.dialog.MessageDialogFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class ItemClickHelper {
    public static void bindItemClicks(AppCompatActivity activity, ListView listView) {
        listView.setOnItemClickListener(createItemClickListener(activity, listView));
    }

    /**
     * Builds, without showing it, a callback that opens an info dialog about enabling location;
     * commitNow is passed straight to the dialog builder.
     */
    static Callback createLocationRequest(final ExtraCreditActivity activity, final boolean commitNow) {
        return new Callback() {
            @Override
            public void call() {
                String defaultMessage = activity.getResources().getString(R.string.extra_credit_location_alert_title);
                // Below Android Q the dialog text is the alert message resource; from Q on, the
                // title resource is used as the message as well.
                String message = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? activity.getResources().getString(R.string.extra_credit_location_alert_msg) : defaultMessage;
                (new MessageDialogFragment.Builder()).setCommitNow(commitNow).setMode(DialogMode.INFO).setTitle("Enable Location").setMessage(message).addButton("OK", new MessageDialogFragment.NoOpClickListener()).show(activity);
            }
        };
    }

    /**
     * current picks the row layout: list_item_view for current items, list_item_past otherwise.
     */
    public static ArrayAdapter createAdapter(final Context context, final List items, final boolean current) {
        final int layoutId = current ? R.layout.list_item_view : R.layout.list_item_past;
        return new ArrayAdapter(context, layoutId, items) {
            @Override
            public void addAll(Collection collection) {
                Iterator iterator = collection.iterator();

                while(iterator.hasNext()) {
                    Object element = iterator.next();
                    this.add(element);
                }

            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                Object item = this.getItem(position);
                boolean isHeader = false;
                // String elements are section headers; every other element is drawn as a regular
                // row.
                if (item != null && item instanceof String) {
                    isHeader = true;
                }

                if (convertView != null) {
                    View questionText = convertView.findViewById(R.id.id_jaltalio_question_text);
                    // Re-inflate when the recycled view does not match the row kind
                    if (!isHeader && !current ? questionText == null : questionText != null) {
                        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        convertView = inflater.inflate(layoutId, parent, false);
                    }
                } else {
                    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(layoutId, parent, false);
                }

                // Reads the list passed in rather than calling getItem. ArrayAdapter uses that
                // list as its backing store, so both give the same element.
                Object element = items.get(position);
                // A new holder binds the row on every call; nothing is kept on the view between
                // calls.
                JaltaLioItemViewHolder holder = new JaltaLioItemViewHolder(convertView, context);
                holder.bind(context, isHeader, current, element);
                return convertView;
            }
        };
    }

    public static AdapterView.OnItemClickListener createItemClickListener(final AppCompatActivity activity, final ListView listView) {
        return new ListItemClickListener(listView, activity);
    }

    /**
     * Acts only for expired items, and only once, as recorded by setViewExpired; later taps on
     * expired items show nothing.
     */
    static void showFirstTimeHint(AppCompatActivity activity, Jaltalio jaltalio) {
        if (jaltalio.isExpired()) {
            if (!AppPreferences.of(activity).isViewExpired()) {
                AppPreferences.of(activity).setViewExpired();
                // The flag is set before the toast is shown, so a repeat tap finds it already set.
                showCustomToast(activity, null);
            }
        }
    }

    private static void showCustomToast(AppCompatActivity activity, String message) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(R.layout.custom_toast_layout, (ViewGroup)activity.findViewById(R.id.id_main_root_layout));
        // A null, empty or all-whitespace message leaves the text that the toast layout already
        // has.
        if (message != null && !message.trim().equals("")) {
            ((TextView)view.findViewById(R.id.id_textview_message_toast)).setText(message);
        }

        Toast toast = new Toast(activity.getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(view);
        toast.show();
    }

    static String getMessageHtml(InboxMessage flag) {
        String html = flag.getMessage();
        if (html == null) {
            html = "";
        }

        // Each backslash followed by a newline becomes the platform line separator; a null message
        // was turned into an empty string just before.
        html = html.replace("\\\n", System.getProperty("line.separator"));
        return html;
    }

    /**
     * Runs when an inbox message dialog closes; markRead receives the caller's unread flag. The
     * context must be a MessageActivity, because it is cast to one.
     */
    static void onMessageDismissed(boolean markRead, final DialogInterface dialog, ListView listView, Context context) {
        if (markRead) {
            final MessageActivity messageActivity = (MessageActivity)context;
            (new ActivityPoolRequest(messageActivity, null) {
                @Override
                protected void onFailure(ApiResponse response) {
                    // The dialog is dismissed on failure too, before the base failure handling
                    // runs.
                    DialogDismisser.dismissDialog(dialog);
                    super.onFailure(response);
                }

                @Override
                protected void onSuccess(Object result) {
                    this.handlePool((JaltalioPool)result);
                }

                // Dismisses first, then stores the new pool and reloads the message list.
                protected void handlePool(JaltalioPool pool) {
                    DialogDismisser.dismissDialog(dialog);
                    messageActivity.setMessageBox(pool);
                    messageActivity.loadMessages();
                }
            }).execute();
        }

    }

    static void showCapabilityWarning(AppCompatActivity activity, ArrayList<String> missing) {
        Map messages = ConfigHolder.getConfig().getCapabilityMessages();
        Iterator iterator = missing.iterator();
        String text = "";
        // Each missing key adds its configured message and a blank-line separator, so the text
        // also ends with a separator.
        while (iterator.hasNext()) {
            text = text + (String)messages.get(iterator.next());
            text = text + "\n \n";
        }

        MessageDialogFragment.Builder builder = new MessageDialogFragment.Builder();
        builder.setMode(DialogMode.WARNING);
        builder.setCancelable(true);
        builder.setTitle("Capability Warning");
        builder.setMessage(text);
        builder.setButtonTextColor(Color.BLACK);
        // Cancel is the only button, and its listener does nothing beyond the button press.
        builder.addButton("Cancel", new MessageDialogFragment.NoOpClickListener());
        builder.show(activity);
    }

    static void showShortToast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
