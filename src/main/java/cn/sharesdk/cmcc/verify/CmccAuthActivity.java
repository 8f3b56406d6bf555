/*
 * Drives a one-tap phone-number login as a FakeActivity page and reports the outcome to the
 * caller's CmccCallback. onCreate shows a loading layout and ends with an error when there is no
 * SIM. Otherwise it checks READ_PHONE_STATE (request 1) before requestAuth. requestAuth builds a
 * CmccAuthTask whose inner callback feeds handleResult: a non-empty token completes at once;
 * otherwise securityPhone is shown so the user can confirm (task "5") or choose another number.
 * Errors and permission results can lead to SMS sending (request 2, task "4") or to
 * CmccSmsActivity, which receives the same callback and task. The callback field is set to null
 * after most uses.
 */
package cn.sharesdk.cmcc.verify;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.cmcc.core.CmccAuthTask;
import cn.sharesdk.cmcc.ui.LoginLayout;
import cn.sharesdk.cmcc.utils.CmccCallback;
import cn.sharesdk.cmcc.utils.CmccDevice;
import cn.sharesdk.framework.utils.SdkLog;

import com.mob.MobSDK;
import com.mob.tools.FakeActivity;
import com.mob.tools.utils.DeviceHelper;
import com.mob.tools.utils.ResHelper;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CmccAuthActivity extends FakeActivity implements OnClickListener {
	private String appId;
	private String appKey;
	private CmccCallback<String> callback;
	private CmccDevice cmccDevice;
	private LoginLayout loginLayout;
	private CmccAuthTask authTask;
	private String phone;
	private String token;

	private RelativeLayout loginView;
	private LinearLayout loginLoading;
	private Button otherNumberButton;
	private TextView phoneText;

	private CmccCallback<String> innerCallback;

	/**
	 * Must be set before the page starts; requestAuth hands these values to the task.
	 */
	public void setCredentials(String appId, String appKey) {
		this.appId = appId;
		this.appKey = appKey;
	}

	/**
	 * Needed before onCreate, because the no-SIM branch calls it without a null check.
	 */
	public void setCallback(CmccCallback<String> callback) {
		this.callback = callback;
	}

	@Override
	public void onCreate() {
		requestPortraitOrientation();
		activity.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.BLACK));

		cmccDevice = CmccDevice.getInstance();
		loginLayout = new LoginLayout(activity);
		loginLayout.setCallback(callback);
		activity.setContentView(loginLayout.getView());
		loginLayout.showLoading(true);
		loginLayout.hideContent(true);

		if (cmccDevice.getSimCount() == 0) {// 手机上没有安装SIM卡,不能进行CMCC认证
			this.callback.error(new Throwable(
					"SIM card is not installed on the phone"));
			// Cleared so that later lifecycle callbacks such as onResult do not report a second
			// outcome.
			this.callback = null;
			activity.finish();
			return;
		}
		checkPermissions(1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Request 1 goes on to requestAuth whether READ_PHONE_STATE was granted or not.
		if (requestCode == 1) {
			requestAuth();
		} else if (requestCode == 2) {
			// A null or empty result is treated like a grant, and the SMS request is sent anyway.
			if (grantResults == null || grantResults.length <= 0) {
				requestSmsAuth();
				return;
			}
			// Denied leads to the verify page in SMS mode; when granted, the flow goes on with
			// request "4".
			if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
				showVerifyPage(true);
				activity.finish();
			} else {
				requestSmsAuth();
			}
		}
	}

	private void checkPermissions(int requestCode) {
		// Runtime permissions are checked only above API 22; on older systems the matching step
		// runs directly.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			try {
				DeviceHelper dh = DeviceHelper.getInstance(getContext());
				if (requestCode == 1) {
					boolean hasPermission = dh
							.checkPermission("android.permission.READ_PHONE_STATE");
					if (!hasPermission) {
						String[] permissions = { "android.permission.READ_PHONE_STATE" };
						this.requestPermissions(permissions, requestCode);
					} else {
						requestAuth();
					}
				} else if (requestCode == 2) {
					boolean hasPermission = dh
							.checkPermission("android.permission.SEND_SMS");
					if (!hasPermission) {
						// Shows a tip bar along with the system dialog when CmccDevice says the
						// SMS tip should be shown.
						if (CmccDevice
								.shouldShowPermissionTip("android.permission.SEND_SMS")) {
							loginLayout
									.showTip(ResHelper.getStringRes(
											getContext(),
											"ssdk_cmcc_send_sms_bar"));
						}
						String[] permissions = { "android.permission.SEND_SMS" };
						this.requestPermissions(permissions, requestCode);
					} else {
						requestSmsAuth();
					}
				}
			} catch (Throwable t) {
				// A failure here is only logged, which leaves the page in its loading state with
				// no next step.
				SdkLog.getInstance().d(t);
			}
		} else {
			if (requestCode == 1) {
				requestAuth();
			} else if (requestCode == 2) {
				requestSmsAuth();
			}
		}
	}

	/** 请求SDK认证 */
	private void requestAuth() {
		authTask = new CmccAuthTask();
		authTask.setAppInfo(appId, appKey);
		innerCallback = new CmccCallback<String>() {
			@Override
			public void complete(String parameter) {
				handleResult(parameter);
			}

			@Override
			public void error(Throwable t) {
				SdkLog.getInstance().i(t);
				String msg = t.getMessage();
				// An error message containing 103111 moves to the SMS-permission path; any other
				// error opens CmccSmsActivity in SMS mode and closes this page.
				if (!TextUtils.isEmpty(msg) && msg.contains("103111")) {
					checkPermissions(2);
				} else {
					showVerifyPage(true);
					activity.finish();
				}
			}

			@Override
			public void cancel() {
				// The null check ensures that a repeated cancel reaches the caller only once.
				if (callback != null) {
					activity.finish();
					callback.cancel();
					callback = null;
				}
			}
		};
		authTask.setCallback(innerCallback);
		// With network type 2 and exactly one SIM, the SMS path is taken first; otherwise the task
		// is asked with "3".
		if (cmccDevice.getNetworkType() == 2
				&& cmccDevice.getSimCount() == 1) {
			checkPermissions(2);
		} else {
			authTask.request("3");
		}
	}

	private void requestSmsAuth() {
		authTask.request("4");
	}

	private void handleResult(String parameter) {
		// On success the page closes before the caller is told. On failure the confirm view is
		// shown with the last parsed securityPhone, which may be null.
		if (parseResult(parameter)) {
			activity.finish();
			if (callback != null) {
				callback.complete(parameter);
				callback = null;
			}
		} else {
			loginLayout.showLoading(false);
			loginLayout.hideContent(false);
			loginView = loginLayout.loginView;
			loginLoading = loginLayout.loginLoading;
			loginView.setOnClickListener(this);
			otherNumberButton = loginLayout.otherNumberButton;
			otherNumberButton.setOnClickListener(this);
			phoneText = loginLayout.phoneText;
			phoneText.setText(phone);
		}
	}

	/**
	 * Returns true only when the JSON has a non-empty token; securityPhone is stored even when
	 * this returns false. Malformed JSON gives false.
	 */
	private boolean parseResult(String parameter) {
		try {
			JSONObject json = new JSONObject(parameter);
			if (json.has("securityPhone")) {
				phone = (String) json.get("securityPhone");
			}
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

	@Override
	public void onClick(View v) {
		// Reattaches innerCallback before requesting "5", because CmccSmsActivity sets its own
		// callback on the shared task in its onCreate.
		if (v == loginView) {
			loginLoading.setVisibility(View.VISIBLE);
			authTask.setCallback(innerCallback);
			authTask.request("5");
		} else if (v == otherNumberButton) {
			showVerifyPage(false);
		}
	}

	@Override
	public void onResult(HashMap<String, Object> data) {
		// If this page is already finishing, a still-set callback gets cancel. Otherwise an
		// isFinish=true result closes the page and clears the callback without calling it.
		if (activity.isFinishing()) {
			if (callback != null) {
				callback.cancel();
				callback = null;
			}
		} else {
			if (data != null && data.containsKey("isFinish")) {
				boolean isFinish = false;
				try {
					// Boolean.valueOf makes only "true", in any case, close the page; a null value
					// throws on toString, which is caught and leaves the page open.
					isFinish = Boolean.valueOf(data.get("isFinish").toString());
				} catch (Throwable t) {
				}
				if (isFinish) {
					activity.finish();

					if (callback != null) {
						callback = null;
					}
				}
			}
		}
	}

	@Override
	public boolean onKeyEvent(int keyCode, KeyEvent event) {
		// Back press reports cancel without clearing the callback, closes through finish() and
		// consumes the event; other keys pass through.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			if (callback != null) {
				callback.cancel();
			}
			finish();
			return true;
		}
		return false;
	}

	/**
	 * The SMS page takes over the same callback and task. isSmsMode is true on the error and
	 * denied-permission paths, and false from the other-number button.
	 */
	private void showVerifyPage(boolean isSmsMode) {
		CmccSmsActivity cmccSmsActivity = new CmccSmsActivity();
		cmccSmsActivity.setSmsMode(isSmsMode);
		cmccSmsActivity.setCallback(callback);
		cmccSmsActivity.setAuthTask(authTask);
		cmccSmsActivity.showForResult(MobSDK.getContext(), null, this);
	}

}
