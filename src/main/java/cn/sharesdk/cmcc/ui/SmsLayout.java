/*
 * Builds the SMS verify page from LoginLayout's helpers, with the title chosen by smsMode. The two
 * input fields are not exposed; instead, their text watchers copy each edit into the public phone
 * and securityPhone fields, which a caller reads when send-code or log-in is clicked.
 */
package cn.sharesdk.cmcc.ui;

import android.app.Activity;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mob.tools.utils.ResHelper;

/**
 * The SMS verify page, built in code: phone field with the send-code control, code field, the
 * log-in control and the row shown while checking. phone and securityPhone follow what the user
 * types in the phone field and the code field.
 */
public class SmsLayout {
	public TextView sendCodeView;
	public RelativeLayout loginView;
	public LinearLayout loading;
	/**
	 * Null until the phone field first changes; after the field is cleared it is the empty string.
	 */
	public String phone;
	/**
	 * Holds the code field's text, not a phone number.
	 */
	public String securityPhone;

	private final LinearLayout view;

	public SmsLayout(Activity activity, boolean smsMode) {
		view = new LinearLayout(activity);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setBackgroundColor(Color.WHITE);
		// smsMode true shows the quick-login title, false the exchange-account title; LoginTest
		// tells the two pages apart by these.
		view.addView(LoginLayout.titleBar(activity, smsMode ? "ssdk_cmcc_quick_login"
				: "ssdk_cmcc_exchange_account"), LayoutParams.MATCH_PARENT,
				LoginLayout.dp(activity, 48));

		LinearLayout phoneRow = new LinearLayout(activity);
		// Zero width with weight 1: the phone field takes whatever row width the send-code text
		// leaves.
		phoneRow.addView(field(activity, "ssdk_cmcc_phone_number", InputType.TYPE_CLASS_PHONE, false),
				new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		sendCodeView = LoginLayout.text(activity, "ssdk_cmcc_get_vercode", LoginLayout.BLUE);
		sendCodeView.setPadding(LoginLayout.dp(activity, 12), 0, LoginLayout.dp(activity, 12), 0);
		phoneRow.addView(sendCodeView, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		view.addView(phoneRow, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// code = true routes this field's text into securityPhone.
		view.addView(field(activity, "ssdk_cmcc_ver_code", InputType.TYPE_CLASS_NUMBER, true),
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		loginView = LoginLayout.button(activity, "ssdk_cmcc_title_logon");
		view.addView(loginView, LayoutParams.MATCH_PARENT, LoginLayout.dp(activity, 48));
		// Added visible, unlike LoginLayout's loginLoading; the caller hides it with
		// showLoading(false).
		loading = LoginLayout.loadingRow(activity);
		view.addView(loading);
	}

	public View getView() {
		return view;
	}

	public void showLoading(boolean show) {
		loading.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * code chooses which public field the watcher writes; it is final so the anonymous watcher can
	 * read it.
	 */
	private EditText field(Activity activity, String hint, int inputType, final boolean code) {
		EditText field = new EditText(activity);
		field.setHint(ResHelper.getStringRes(activity, hint));
		field.setTextColor(Color.BLACK);
		field.setInputType(inputType);
		field.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			// Runs after every change, setText included, so the public fields always match their
			// fields' current text.
			@Override
			public void afterTextChanged(Editable s) {
				if (code) {
					securityPhone = s.toString();
				} else {
					phone = s.toString();
				}
			}
		});
		return field;
	}
}
