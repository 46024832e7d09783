/*
 * Routes a tap on a list row by the type of the adapter item. Questions first go through the
 * first-time hint and the capability and camera checks, and their state then picks the activity to
 * open. Inbox messages open a dialog with linkified HTML text. Permission rules either report that
 * they are already enabled or run an action. For unread messages and rules, a ServiceCallTask
 * reports the read first, and the dialog or action runs from its onSuccess.
 */
package com.renrinex.jaltalio;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.util.Linkify;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.api.ApiUrls;
import app.api.RestClient;
import app.jaltalio.JaltalioLog;
import app.jaltalio.ViewUtils;
import app.model.Jaltalio;
import app.model.InboxMessage;
import app.model.PermissionRule;
import app.model.QuestionCapabilities;
import app.model.ServerConfig;
import app.ui.Callback;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * Opens whatever was tapped: an Jaltalio, an InboxMessage or a PermissionRule. Other items,
 * such as header strings, are ignored.
 */
class ListItemClickListener implements AdapterView.OnItemClickListener {
    /**
     * Both fields are also read by DialogPositiveListener and DialogCancelListener.
     */
    final ListView listView;
    final AppCompatActivity activity;

    ListItemClickListener(ListView listView, AppCompatActivity activity) {
        this.listView = listView;
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes from the adapter, so header strings and null match no branch and the tap
        // does nothing.
        Object item = this.listView.getAdapter().getItem(position);
        if (item instanceof Jaltalio) {
            Jaltalio jaltalio = (Jaltalio)item;
            PackageManager packageManager = this.activity.getPackageManager();
            // Runs before any check, so an expired question shows its hint even when it then
            // cannot open.
            ItemClickHelper.showFirstTimeHint(this.activity, jaltalio);
            // A non-empty result means some required capability is missing; the warning lists
            // those and nothing opens.
            ArrayList missing = QuestionCapabilities.removeCapabilities(jaltalio.getRequiredCapabilities());
            if (missing.size() > 0) {
                ItemClickHelper.showCapabilityWarning(this.activity, missing);
            } else if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) && jaltalio.hasFlaggedQuestion() && jaltalio.isPending()) {
                ItemClickHelper.showShortToast(this.activity, "Unfortunately this question requires your device to have a camera to reply.");
            } else {
                // An active question goes to the results view. Otherwise a non-pending one with
                // several questions goes to the past view. Everything else, including every
                // pending question, goes to interaction.
                Intent intent = new Intent(this.activity,
                        jaltalio.isActive() ? QuestionResultActivity.class
                        : !jaltalio.isPending() && jaltalio.hasMultipleQuestions() ? PastJaltaLioActivity.class : JaltaLioInteractionActivity.class);
                intent.putExtra("question", jaltalio);
                this.activity.startActivity(intent);
            }
        } else if (item instanceof InboxMessage) {
            final InboxMessage flag = (InboxMessage) item;
            // Unread means not yet satisfied. It decides whether the server is told about the read
            // and whether the list reloads when the dialog closes.
            final boolean unread = !flag.isSatisfied(this.activity);
            LinearLayout layout = new LinearLayout(this.activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            layout.setLayoutParams(params);
            TextView messageView = new TextView(this.activity);
            messageView.setLayoutParams(params);
            int padding = ViewUtils.dipToPx(10, this.activity);
            messageView.setPadding(padding, padding, 0, padding);
            String html = ItemClickHelper.getMessageHtml(flag);
            // Html.fromHtml renders the markup; links are then searched for in the rendered
            // builder text.
            Spanned spanned = Html.fromHtml(html);
            SpannableStringBuilder builder = new SpannableStringBuilder(spanned);
            // Links lose their "http://" so that they open with the "https://" scheme
            Linkify.TransformFilter filter = new Linkify.TransformFilter() {
                @Override
                public final String transformUrl(Matcher matcher, String url) {
                    return url.contains("http://")? url.replace("http://", ""): url;
                }
            };
            // The pattern passed is Patterns.WEB_URL itself; the matching runs on the builder, not
            // on the html string.
            Linkify.addLinks(builder, Patterns.WEB_URL.matcher(html).pattern(), "https://", null, filter);
            messageView.setText(builder);
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
            layout.addView(messageView);
            // OK and cancel lead to the same follow-up through onMessageDismissed.
            final AlertDialog.Builder dialogBuilder = (new AlertDialog.Builder(this.activity)).setTitle("Message").setView(layout).setPositiveButton(R.string.Ok, new DialogPositiveListener(this, unread)).setOnCancelListener(new DialogCancelListener(this, unread));
            final Callback showDialog = new Callback() {
                @Override
                public void call() {
                    final AlertDialog dialog = dialogBuilder.create();
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialogInterface) {
                            // The positive button exists only once the dialog is shown, hence the
                            // styling in onShow.
                            Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
                            button.setTypeface(ViewUtils.getFontAwesomeTypeface(activity));
                            button.setTextColor(activity.getResources().getColor(R.color.color_primary));
                            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30.0F);
                        }
                    });
                    dialog.show();
                }
            };
            // For an unread message the read call goes first, and the dialog appears only from its
            // onSuccess.
            if (unread) {
                (new ServiceCallTask(this.activity) {
                    @Override
                    protected String requestPath(ServerConfig config) {
                        return ApiUrls.messageReadUrl(config, flag.getMessageId());
                    }

                    @Override
                    protected void onSuccess(Object result) {
                        showDialog.call();
                    }
                }).execute();
            } else {
                showDialog.call();
            }
        } else if (item instanceof PermissionRule) {
            final PermissionRule rule = (PermissionRule) item;
            final boolean unread = !rule.isSatisfied(this.activity);
            // Already-granted rules stop here, and no read call is sent.
            if (rule.checkGranted(this.activity)) {
                ItemClickHelper.showShortToast(this.activity, "This setting is already enabled.");
            } else {
                final Callback action = new Callback() {
                    @Override
                    public void call() {
                        if (rule.isNative()) {
                            // Location rules need the activity to be an ExtraCreditActivity
                            // because of this cast; unread is passed on as commitNow.
                            if ("location".equals(rule.getKey())) {
                                ExtraCreditActivity extraCreditActivity = (ExtraCreditActivity)ListItemClickListener.this.activity;
                                Callback locationRequest = ItemClickHelper.createLocationRequest(extraCreditActivity, unread);
                                locationRequest.call();
                            } else {
                                ItemClickHelper.showShortToast(ListItemClickListener.this.activity, rule.getName() + " is not supported yet!");
                            }
                        } else {
                            JaltalioLog.log("ExtraCreditActivity", "launching web view if online");
                            // When offline, the tap does nothing more.
                            if (!RestClient.isOnline(ListItemClickListener.this.activity)) {
                                return;
                            }

                            Intent intent = new Intent(ListItemClickListener.this.activity, WebViewActivity.class);
                            intent.putExtra("title", rule.getName());
                            intent.putExtra(Intent.EXTRA_TEXT, rule.getUrl());
                            // The web view gets the rule's name as its title and its URL as
                            // EXTRA_TEXT, with includeAuth set.
                            intent.putExtra("includeAuth", true);
                            ListItemClickListener.this.activity.startActivity(intent);
                        }

                    }
                };
                // As with messages, an unread rule is reported as read first, and the action runs
                // from onSuccess.
                if (unread) {
                    (new ServiceCallTask(this.activity) {
                        @Override
                        protected String requestPath(ServerConfig config) {
                            return ApiUrls.extraCreditReadUrl(config, rule.getFeatureId());
                        }

                        @Override
                        protected void onSuccess(Object result) {
                            action.call();
                        }
                    }).execute();
                } else {
                    action.call();
                }
            }
        }
    }
}
