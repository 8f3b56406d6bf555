/*
 * Shows a verification page that sends a code by SMS and then logs in, reporting to a CmccCallback
 * shared with the page that opened it. The opener must set the callback, the CmccAuthTask and the
 * mode before onCreate, which builds the SmsLayout, wires both views and attaches innerCallback to
 * the task. Tapping the send view checks the number, starts a 60-second resend countdown and
 * requests "6". Tapping login passes smsLayout.securityPhone to the task and requests "7". Success
 * or error closes the page with an isFinish result.
 */
package cn.sharesdk.cmcc.verify;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.cmcc.core.CmccAuthTask;
import cn.sharesdk.cmcc.ui.SmsLayout;
import cn.sharesdk.cmcc.utils.CmccCallback;
import cn.sharesdk.cmcc.utils.CmccDevice;

import com.mob.tools.FakeActivity;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CmccSmsActivity extends FakeActivity implements OnClickListener {
	private CmccCallback<String> callback;
	private CmccDevice cmccDevice;
	private SmsLayout smsLayout;
	private CmccAuthTask authTask;
	private RelativeLayout loginView;
	private LinearLayout loading;
	private TextView sendCodeView;
	private String phone;
	/**
	 * Countdown in seconds; it is reset to 60 when it reaches zero so the next countdown starts
	 * over.
	 */
	private int second = 60;
	private boolean smsMode = false;

	private CmccCallback<String> innerCallback;
	private String securityPhone;
	private String token;

	public void setCallback(CmccCallback<String> callback) {
		this.callback = callback;
	}

	/**
	 * Required before onCreate, which calls setCallback on it, so a null task throws there.
	 */
	public void setAuthTask(CmccAuthTask authTask) {
		this.authTask = authTask;
	}

	public void setSmsMode(boolean smsMode) {
		this.smsMode = smsMode;
	}

	@Override
	public void onCreate() {
		requestPortraitOrientation();
		activity.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

		activity.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.BLACK));

		smsLayout = new SmsLayout(activity, smsMode);
		activity.setContentView(smsLayout.getView());
		smsLayout.showLoading(false);
		sendCodeView = smsLayout.sendCodeView;
		sendCodeView.setOnClickListener(this);
		loginView = smsLayout.loginView;
		loginView.setOnClickListener(this);
		loading = smsLayout.loading;
		phone = smsLayout.phone;
		securityPhone = smsLayout.securityPhone;
		cmccDevice = CmccDevice.getInstance();
		innerCallback = new CmccCallback<String>() {
			@Override
			public void complete(String parameter) {
				handleResult(parameter);
			}

			private void handleResult(String parameter) {
				// A reply without a non-empty token is ignored: the page stays open, any visible
				// loading view stays, and no callback fires.
				if (parseToken(parameter)) { // 成功

					if (callback != null) {
						callback.complete(parameter);
						callback = null;
					}
					finishWithResult();
				}
			}

			@Override
			public void error(Throwable t) {
				// On error the page closes before the caller is told, while the success path
				// reports first and closes after.
				finishWithResult();
				if (callback != null) {
					callback.error(t);
					callback = null;
				}
			}

			// Cancel reports to the caller but leaves the page open and sends no isFinish result.
			@Override
			public void cancel() {
				if (callback != null) {
					callback.cancel();
					callback = null;
				}
			}
		};
		// Replaces the task's callback, so replies arrive here until the opener reattaches its
		// own.
		authTask.setCallback(innerCallback);
	}

	private boolean parseToken(String parameter) {
		try {
			JSONObject json = new JSONObject(parameter);
			if (json.has("token")) {
				token = (String) json.get("token");
				if (!TextUtils.isEmpty(token)) {
					return true;
				}
			}
		} catch (JSONException e) {
		}
		return false;
	}

	private void startCountdown() {
		// Each tick runs 1000 ms later on the UI thread and reschedules itself. Starting from 60,
		// the label reads "(59)" after one second and counts down to "(1)"; on the next tick the
		// counter hits 0, the view is re-enabled and the counter goes back to 60.
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				int resId = ResHelper.getStringRes(getContext(),
						"ssdk_cmcc_get_vercode");
				second--;
				if (second == 0) {
					second = 60;
					sendCodeView.setEnabled(true);
					// A resource id of 0 means the string is missing, and the text then stays as
					// it is.
					if (resId > 0) {
						sendCodeView.setText(resId);
						sendCodeView.setTextColor(Color.parseColor("#0080cc"));
					}
				} else {
					if (resId > 0) {
						resId = ResHelper.getStringRes(getContext(),
								"ssdk_cmcc_send_again");
						sendCodeView.setText(resId);
						sendCodeView.setTextColor(Color.GRAY);
						sendCodeView.setEnabled(false);
						sendCodeView.setText(sendCodeView.getText().toString()
								+ "(" + second + ")");
					}
					runOnUIThread(this, 1000);
				}
			}
		}, 1000);
	}

	@Override
	public void onClick(View v) {
		if (v == sendCodeView) {
			phone = smsLayout.phone;
			// An invalid number only shows a toast: no countdown starts and no request is sent.
			if (!cmccDevice.isValidPhone(phone)) {
				Toast.makeText(getContext(),
						ResHelper.getStringRes(getContext(),
								"ssdk_sms_dialog_error_title"),
						Toast.LENGTH_SHORT).show();
			} else {
				// The button is locked and the countdown starts before the request, so a second tap
				// sends nothing more, even if sending fails.
				sendCodeView.setEnabled(false);
				startCountdown();
				authTask.setPhone(phone);
				authTask.request("6");
			}
		} else if (v == loginView) {
			hideKeyboard();
			loading.setVisibility(View.VISIBLE);
			// Read from the layout at tap time; innerCallback is reattached so that replies arrive
			// here even if the task's callback has changed.
			securityPhone = smsLayout.securityPhone;
			authTask.setSecurityPhone(securityPhone);
			authTask.setCallback(innerCallback);
			authTask.request("7");
		}
	}

	/**
	 * An isFinish=true result makes the opener close and clear its callback without reporting
	 * again.
	 */
	private void finishWithResult() {
		HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("isFinish", true);
		setResult(res);
		activity.finish();
	}

	/**
	 * Uses the decor view's window token; any failure is ignored, and the login request still goes
	 * ahead.
	 */
	private void hideKeyboard() {
		try {
			InputMethodManager imm = (InputMethodManager) getContext()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(activity.getWindow()
						.getDecorView().getWindowToken(), 0);
			}
		} catch (Throwable t) {
		}
	}
}
