/*
 * Shows a consent dialog and records whether the user accepted it, which callers read back through
 * __getState. __show resets the state to pending and posts dialog building to the UI thread. The
 * message gets two tappable lines that open their URLs in a viewer. Agreeing sets the state to
 * agreed, while the exit button finishes the activity and ends the process. load must run before
 * __show, since with no activity stored nothing is shown.
 */
package com.dranemex.engine.protocol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.dranemex.engine.INativeComponent;
import com.dranemex.engine.Native;

public class ProtocolPlugin implements INativeComponent
{
	public static final int STATE_PENDING = 0;
	public static final int STATE_AGREED = 1;

	private Activity mActivity;
	/**
	 * Volatile because the UI thread writes it from button callbacks while __getState may be read
	 * from another thread.
	 */
	private volatile int mState = STATE_PENDING;

	@Override
	public void load()
	{
		mActivity = (Activity)Native.getContext();
	}

	@Override
	public void unload()
	{
		mActivity = null;
	}

	public int __getState()
	{
		return mState;
	}

	public void __show(String title, String message, String termsLabel, String privacyLabel, String termsUrl, String privacyUrl, String agreeLabel, String exitLabel)
	{
		// The reset comes before the null check, so a call made with no activity still leaves the
		// state pending.
		mState = STATE_PENDING;

		Activity activity = mActivity;
		if (activity == null) {
			return;
		}

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				build(title, message, termsLabel, privacyLabel, termsUrl, privacyUrl, agreeLabel, exitLabel);
			}
		});
	}

	private void build(String title, String message, String termsLabel, String privacyLabel, String termsUrl, String privacyUrl, String agreeLabel, String exitLabel)
	{
		final SpannableStringBuilder content = new SpannableStringBuilder(message);
		content.append("\n\n");
		appendLink(content, termsLabel, termsUrl);
		content.append("\n");
		appendLink(content, privacyLabel, privacyUrl);

		AlertDialog dialog = new AlertDialog.Builder(mActivity)
			.setTitle(title)
			.setMessage(content)
			.setCancelable(false)
			.setPositiveButton(agreeLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mState = STATE_AGREED;
				}
			})
			.setNegativeButton(exitLabel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mActivity.finish();
					System.exit(0);
				}
			})
			.create();

		dialog.show();

		// The message view is looked up after show() because the dialog's views are created then,
		// and its links respond to taps only once a movement method is set.
		TextView msgView = dialog.findViewById(android.R.id.message);
		if (msgView != null) {
			msgView.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	private void appendLink(SpannableStringBuilder builder, String text, final String url)
	{
		int start = builder.length();
		builder.append(text);

		// EXCLUSIVE_EXCLUSIVE keeps later appended text, such as the newline and the next link,
		// out of this span. For example, message "Hi" plus "\n\n" gives start 4, so a 5-character
		// label spans 4 to 9.
		builder.setSpan(new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				openUrl(url);
			}
		}, start, builder.length(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	private void openUrl(String url)
	{
		if (url == null || url.length() == 0) {
			return;
		}
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// NEW_TASK lets the viewer start in its own task; any launch failure, such as no app
			// handling the URL, is silently ignored.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mActivity.startActivity(intent);
		} catch (Exception ignored) {
		}
	}
}
