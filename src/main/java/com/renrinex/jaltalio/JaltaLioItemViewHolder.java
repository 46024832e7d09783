package com.renrinex.jaltalio;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import app.jaltalio.JaltalioLog;
import app.jaltalio.UserSessionHolder;
import app.jaltalio.ViewUtils;
import app.model.Jaltalio;
import app.model.Condition;
import app.model.InboxMessage;
import app.model.PermissionRule;
import app.model.QuestionCapabilities;
import app.model.SessionState;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds the views of one list row and binds an Jaltalio, PermissionRule or InboxMessage into them.
 * The status line shows an icon glyph whose typeface and colour follow the item's state.
 */
public class JaltaLioItemViewHolder {

    private View itemView;
    private Context context;
    private Resources resources;

    Typeface unreadTypeface;
    Typeface readTypeface;
    private TextView titleView;
    private TextView messageView;
    private TextView statusView;

    /**
     * Static, so the colours of the first holder's title are kept for every holder. A header row
     * restores them after an entry's bind has set a fixed gray.
     */
    private static ColorStateList defaultTextColors;


    JaltaLioItemViewHolder(View itemView, Context context) {
        this.itemView = itemView;
        this.context = context;
        resources = context.getResources();
        unreadTypeface = ViewUtils.getFontAwesomeTypeface(context);
        readTypeface = ViewUtils.getOpenIconicTypeface(context);

        titleView = (TextView) itemView.findViewById(R.id.textView);
        messageView = (TextView) itemView.findViewById(R.id.message_line);
        statusView = (TextView) itemView.findViewById(R.id.status_line);

        // Captured here, before any bind sets a colour, so it holds the colours from the layout.
        if (defaultTextColors == null) {
            defaultTextColors = titleView.getTextColors();
        }

    }

    /**
     * Always US currency format, whatever the device locale. For example, a reward of 2.5 gives
     * "Answered for $2.50!".
     */
    private static String formatAnsweredText(Jaltalio question) {
        NumberFormat formatter = NumberFormat.getCurrencyInstance(Locale.US);
        return "Answered for " + formatter.format(question.getReward()) + "!";
    }

    /**
     * The states are checked in the order pending, success, expired, opted out, and the first that
     * holds wins. A question in none of them gets an empty message and an empty status. The
     * message line is written only when the row is not in the current list.
     */
    private void bindQuestion(boolean current, Jaltalio question) {
        if (!current) {
            messageView.setTextColor(context.getResources().getColor(R.color.btn_gray_txt));

            String message = question.isPending()
                    ? pendingQuestionMessage(question, UserSessionHolder.getSession())
                    : question.isSuccess() ?
                    formatAnsweredText(question)
                    : question.isExpired() ? "Sorry, this question expired." :
                    question.isOptedOut() ? "You have chosen not to answer this question." : "";

            messageView.setText(message);
        }

        // This is the default typeface; the opted-out branch below replaces it.
        statusView.setTypeface(question.isPending() ? unreadTypeface : readTypeface);

        String statusIcon = "";
        // Linked items take priority over every state and show "!".
        if (hasLinkedItems(question)) {
            statusIcon = "!";
        } else if (question.isPending()) {
            statusIcon = resources.getString(R.string.font_awesome_solid_circle);
        } else if (question.isSuccess()) {
            statusIcon = resources.getString(R.string.fa_checkmark_circled);
        } else if (question.isExpired()) {
            statusIcon = resources.getString(R.string.fa_thumbs_down_1);
        } else if (question.isOptedOut()) {
            statusView.setTypeface(unreadTypeface);
            statusIcon = resources.getString(R.string.opt_out_icon);
        }
        statusView.setText(statusIcon);

        // Uses the same priority as the icon: linked items, then pending, then success. Expired
        // and opted out both fall through to gray.
        statusView.setTextColor(hasLinkedItems(question) ? resources.getColor(R.color.secondary_color) :
                        question.isPending() ? resources.getColor(R.color.ask_asn_teal) :
                                question.isSuccess() ? resources.getColor(R.color.ask_asn_green) : resources.getColor(R.color.ask_asn_gray));
    }

    /**
     * A satisfied condition shows a green check in the read typeface; otherwise it shows a teal
     * circle. The content description gives accessibility services the state as words.
     */
    private void bindMessage(Context context, Condition condition) {
        if (condition.isSatisfied(context)) {
            statusView.setTextColor(resources.getColor(R.color.ask_asn_green));
            statusView.setText(resources.getString(R.string.fa_checkmark_circled));
            statusView.setTypeface(readTypeface);
            statusView.setContentDescription("message read");
        } else {
            statusView.setTextColor(resources.getColor(R.color.ask_asn_teal));
            statusView.setText(resources.getString(R.string.font_awesome_solid_circle));
            statusView.setTypeface(unreadTypeface);
            statusView.setContentDescription("message not read");
        }
    }

    /**
     * Mirrors bindMessage: a granted permission shows a green check, otherwise a teal circle.
     */
    private void bindCheckbox(Context context, PermissionRule permission) {
        if( permission.checkGranted(context)) {
            statusView.setTextColor(resources.getColor(R.color.ask_asn_green));
            statusView.setText(resources.getString(R.string.fa_checkmark_circled));
            statusView.setTypeface(readTypeface);
            statusView.setContentDescription("checked");
        }  else {
            statusView.setTextColor(resources.getColor(R.color.ask_asn_teal));
            statusView.setText(resources.getString(R.string.font_awesome_solid_circle));
            statusView.setTypeface(unreadTypeface);
            statusView.setContentDescription("unchecked");
        }
    }


    /**
     * Logs its inputs but returns the same text for every question and session.
     */
    private static String pendingQuestionMessage(Jaltalio jaltalio, SessionState user) {
        JaltalioLog.log("JaltaLioHelper", "pendingQuestionMessage, jaltalio = " + jaltalio);
        JaltalioLog.log("JaltaLioHelper", "pendingQuestionMessage, user = " + user);
        return "You have a new question!";
    }

    /**
     * True when any extras remain after removeCapabilities filters the list.
     */
    boolean hasLinkedItems(Jaltalio question) {
        ArrayList<QuestionCapabilities> extras = question.getRequiredCapabilities();
        List<QuestionCapabilities> nonCapabilities = QuestionCapabilities.removeCapabilities(extras);
        return nonCapabilities.size() > 0;
    }

    /**
     * For an entry the title is gray and single-line, and the status is shown. For a header the
     * status is INVISIBLE, so it keeps its space and the columns stay aligned, and the title may
     * wrap. The title is always item.toString(), so item must not be null.
     */
    void bind(Context context, boolean header, boolean current, Object item) {
        if (!header) {
            titleView.setTextColor(context.getResources().getColor(R.color.btn_gray_txt));
            statusView.setVisibility(View.VISIBLE);
            if( item instanceof Jaltalio ) {
                bindQuestion(current, (Jaltalio)item );
            } else if( item instanceof PermissionRule ) {
                bindCheckbox(context, (PermissionRule)item);
            } else if( item instanceof InboxMessage ) {
                bindMessage(context, (Condition) item);
            }
            itemView.setBackgroundResource(android.R.color.background_light);
        } else {
            if( defaultTextColors != null ) {
                titleView.setTextColor(defaultTextColors);
            }
            statusView.setVisibility(View.INVISIBLE);
            itemView.setBackgroundResource(android.R.color.transparent);
            titleView.setMaxLines(100);
        }

        titleView.setSingleLine( !header );
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setText(item.toString());
    }



}
