// Stand-in for the carrier's one-key sign-in service (a sign-in service, not part of this
// project). It reads the device's own number from TelephonyManager, issues its own tokens, and
// writes the SMS codes that it "sends" to the Android log (tag CmccAuthTask), since no SMS leaves
// this machine. Requests: "3" one-key over mobile data, "4" SMS upstream, "5" log in with the
// number found, "6" send a code to the typed phone, "7" check the typed code.
package cn.sharesdk.cmcc.core;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import cn.sharesdk.cmcc.utils.CmccCallback;
import cn.sharesdk.cmcc.utils.CmccDevice;

import com.mob.MobSDK;

import java.security.SecureRandom;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class CmccAuthTask {
	private static final String TAG = "CmccAuthTask";

	private final SecureRandom random = new SecureRandom();
	private String appId;
	private String appKey;
	private CmccCallback<String> callback;
	private String phone;
	private String securityPhone;
	private String foundPhone;
	private String code;

	public void setAppInfo(String appId, String appKey) {
		this.appId = appId;
		this.appKey = appKey;
	}

	public void setCallback(CmccCallback<String> callback) {
		this.callback = callback;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	/** On the SMS page this is the code that the user typed. */
	public void setSecurityPhone(String securityPhone) {
		this.securityPhone = securityPhone;
	}

	public void request(String type) {
		if (TextUtils.isEmpty(appId) || TextUtils.isEmpty(appKey)) {
			callback.error(new Throwable("app id or app key is empty"));
		} else if ("3".equals(type) && CmccDevice.getInstance().getNetworkType() != 1) {
			callback.error(new Throwable("103111: not on mobile data"));
		} else if ("3".equals(type) || "4".equals(type)) {
			foundPhone = readLineNumber();
			answer(foundPhone, null, "the phone number cannot be read");
		} else if ("5".equals(type)) {
			answer(foundPhone, UUID.randomUUID().toString(), "no phone number found");
		} else if ("6".equals(type)) {
			code = String.format(Locale.US, "%06d", random.nextInt(1000000));
			Log.i(TAG, "SMS code for " + phone + ": " + code);
			answer(phone, null, null);
		} else if ("7".equals(type)) {
			boolean right = code != null && code.equals(securityPhone);
			answer(right ? phone : null, UUID.randomUUID().toString(), "wrong code");
		}
	}

	private String readLineNumber() {
		Context context = MobSDK.getContext();
		if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE)
				!= PackageManager.PERMISSION_GRANTED) {
			return null;
		}
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String number = tm.getLine1Number();
		return TextUtils.isEmpty(number) ? null : number;
	}

	/** Completes with the masked number and the token, or fails with error where number is null. */
	private void answer(String number, String token, String error) {
		if (number == null) {
			callback.error(new Throwable(error));
			return;
		}
		try {
			JSONObject json = new JSONObject();
			json.put("securityPhone", number.substring(0, 3) + "****"
					+ number.substring(number.length() - 4));
			if (token != null) {
				json.put("token", token);
			}
			callback.complete(json.toString());
		} catch (JSONException e) {
			callback.error(e);
		}
	}
}
