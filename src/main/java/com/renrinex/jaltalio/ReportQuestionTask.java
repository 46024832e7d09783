/*
 * Reports one jaltalio for a single reason by posting the user id, the jaltalio id and a
 * one-element JSON array of reasons to a URL built from the jaltalio id.
 */
package com.renrinex.jaltalio;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import app.api.ApiUrls;
import app.api.DelegatingResponseParser;
import app.api.RestClient;
import app.jaltalio.AppPreferences;
import app.model.ApiResponse;
import app.model.Jaltalio;
import app.model.BlockReason;
import app.model.ServerConfig;
import app.ui.AlertDialogs;

import com.renrinex.jaltalio.dialog.MessageDialogFragment;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Submits a report for one jaltalio with a single reason. A waiting dialog is shown on construction
 * and dismissed on both success and failure.
 */
class ReportQuestionTask extends UserRequestCall
{
	private Jaltalio jaltalio;
	private BlockReason blockReason;
	/**
	 * Shown by the constructor, so the waiting dialog is up as soon as the task is created, before
	 * execute.
	 */
	private DialogFragment dialog;
	private FragmentActivity activity;

	public ReportQuestionTask(FragmentActivity activity, Jaltalio jaltalio, BlockReason reason)
	{
		super(activity, new DelegatingResponseParser());
		this.activity = activity;
		this.jaltalio = jaltalio;
		blockReason = reason;
		dialog = MessageDialogFragment.showWaiting("Reporting question", activity, false);
	}

	@Override
	protected void onFailure(ApiResponse parsed)
	{
		super.onFailure(parsed);
		dialog.dismiss();
	}

	@Override
	protected void onSuccess(Object message)
	{
		dialog.dismiss();
		// Sets the submission flag that ExtraCreditActivity and FunActivity clear after their next
		// successful pool fetch.
		AppPreferences.of(activity).setJaltalioSubmission();
		// message is the parsed response shown as the dialog text; the button's listener adds no
		// action.
		AlertDialogs.showSuccessDialog(activity, message.toString(), "Report Complete",
		                               new View.OnClickListener()
				                               {
					                               @Override
					                               public void onClick(View v)
							                               {
							                               }
				                               }, true, true);
	}

	@Override
	protected ApiResponse requestWith(ServerConfig config)
	{
		Map<String, Object> params = new HashMap<>();
		params.put("userId", config.getId());
		params.put("jaltalioId", jaltalio.getId());
		JSONArray reasons = new JSONArray();
		// The reason is sent as its toString form, inside an array even though there is only one.
		reasons.put(blockReason.toString());
		params.put("reasons", reasons);
		return RestClient.post(context, requestPath(config), params, config.getAuthToken(), responseHandler);
	}

	@Override
	protected String requestPath(ServerConfig config)
	{
		// The path depends only on the jaltalio id; config is not used.
		return ApiUrls.reportUrl(jaltalio.getId());
	}
}
