/*
 * Builds the one-key login screen in code and hands the caller only what it must drive. The number
 * text, the log-in control, its loading row and the other-number button are public fields. The tip
 * bar, the top loading row and the content block stay private behind showLoading, hideContent and
 * showTip. The static helpers dp, text, titleBar, button and loadingRow are shared with SmsLayout,
 * so both pages get the same bar height, blue and loading row.
 */
package cn.sharesdk.cmcc.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.cmcc.utils.CmccCallback;

import com.mob.tools.utils.ResHelper;

/**
 * The one-key login page, built in code: a title bar with a back control, a loading row, a tip
 * bar, and the content with the masked number, the log-in control and the other-number button.
 */
public class LoginLayout {
	/**
	 * Opaque ARGB blue, used for title bars, the blue controls and SmsLayout's send-code text.
	 */
	static final int BLUE = 0xff0080cc;

	public TextView phoneText;
	public RelativeLayout loginView;
	public LinearLayout loginLoading;
	public Button otherNumberButton;

	private final LinearLayout view;
	private final LinearLayout loading;
	private final LinearLayout content;
	private final TextView tip;
	/**
	 * Read only when back is tapped, so setCallback may come any time after construction; while it
	 * is null, back just finishes the activity.
	 */
	private CmccCallback<String> callback;

	public LoginLayout(final Activity activity) {
		view = new LinearLayout(activity);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setBackgroundColor(Color.WHITE);
		RelativeLayout titleBar = titleBar(activity, "ssdk_cmcc_title_logon");
		// A plain TextView is made tappable by its listener; it sits at the bar's left at full bar
		// height, and its side padding widens the touch area.
		TextView back = text(activity, "ssdk_sms_dialog_btn_back", Color.WHITE);
		back.setPadding(dp(activity, 12), 0, dp(activity, 12), 0);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel is reported before finish, and only if a callback was set.
				if (callback != null) {
					callback.cancel();
				}
				activity.finish();
			}
		});
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		titleBar.addView(back, lp);
		// The bar is 48dp tall after dp(): at density 2.0 that is 96 pixels.
		view.addView(titleBar, LayoutParams.MATCH_PARENT, dp(activity, 48));

		// Sits between the title bar and the top loading row; GONE takes no space until showTip
		// makes it visible.
		tip = new TextView(activity);
		tip.setBackgroundColor(0xfffff3c0);
		tip.setTextColor(Color.BLACK);
		tip.setVisibility(View.GONE);
		view.addView(tip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		// Added visible, so the page opens showing progress until the caller calls
		// showLoading(false).
		loading = loadingRow(activity);
		view.addView(loading);

		// Groups the number, the log-in control, its loading row and the other-number button, so
		// hideContent hides or shows them all at once.
		content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER_HORIZONTAL);
		phoneText = new TextView(activity);
		phoneText.setTextColor(Color.BLACK);
		phoneText.setTextSize(24);
		phoneText.setPadding(0, dp(activity, 32), 0, dp(activity, 32));
		content.addView(phoneText);
		loginView = button(activity, "ssdk_cmcc_login_one_key");
		content.addView(loginView, LayoutParams.MATCH_PARENT, dp(activity, 48));
		// A second loading row, separate from the top one, hidden at start; nothing in this class
		// shows it.
		loginLoading = loadingRow(activity);
		loginLoading.setVisibility(View.GONE);
		content.addView(loginLoading);
		otherNumberButton = new Button(activity);
		// LoginTest and Example find this button by the text of this same string name.
		otherNumberButton.setText(ResHelper.getStringRes(activity, "ssdk_cmcc_exchange_account"));
		content.addView(otherNumberButton);
		view.addView(content, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setCallback(CmccCallback<String> callback) {
		this.callback = callback;
	}

	public View getView() {
		return view;
	}

	/**
	 * Affects only the top loading row, not loginLoading.
	 */
	public void showLoading(boolean show) {
		loading.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void hideContent(boolean hide) {
		content.setVisibility(hide ? View.GONE : View.VISIBLE);
	}

	/**
	 * Takes a resource id, unlike the helpers, which take string names; nothing here hides the tip
	 * again once shown.
	 */
	public void showTip(int resId) {
		tip.setText(resId);
		tip.setVisibility(View.VISIBLE);
	}

	/**
	 * The cast truncates: 12dp at density 1.5 gives 18, and 1dp at 0.75 gives 0.
	 */
	static int dp(Activity activity, int dp) {
		return (int) (dp * activity.getResources().getDisplayMetrics().density);
	}

	/** A text view showing the app's string of that name. */
	static TextView text(Activity activity, String name, int color) {
		TextView tv = new TextView(activity);
		tv.setText(ResHelper.getStringRes(activity, name));
		tv.setTextColor(color);
		tv.setGravity(Gravity.CENTER);
		return tv;
	}

	/**
	 * The title is centered horizontally at full bar height, so a control aligned left does not
	 * move it; the caller sets the bar's height when adding it.
	 */
	static RelativeLayout titleBar(Activity activity, String title) {
		RelativeLayout bar = new RelativeLayout(activity);
		bar.setBackgroundColor(BLUE);
		TextView tv = text(activity, title, Color.WHITE);
		tv.setTextSize(18);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		bar.addView(tv, lp);
		return bar;
	}

	/** A blue control with the named string in white. */
	static RelativeLayout button(Activity activity, String name) {
		// The RelativeLayout, not its label, is the clickable view, so a tap or performClick has
		// to reach the layout; LoginTest.click climbs to the parent for this reason.
		RelativeLayout button = new RelativeLayout(activity);
		button.setBackgroundColor(BLUE);
		button.setClickable(true);
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		button.addView(text(activity, name, Color.WHITE), lp);
		return button;
	}

	/**
	 * Uses the default horizontal orientation: spinner first, then the loading text, both
	 * centered.
	 */
	static LinearLayout loadingRow(Activity activity) {
		LinearLayout row = new LinearLayout(activity);
		row.setGravity(Gravity.CENTER);
		row.addView(new ProgressBar(activity));
		row.addView(text(activity, "ssdk_cmcc_loading_text", Color.BLACK));
		return row;
	}
}
