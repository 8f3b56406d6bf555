package cn.sharesdk.cmcc.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.mob.MobSDK;

import java.util.Arrays;

/**
 * What the carrier login needs to know about the device: SIM cards, network and permissions.
 */
public class CmccDevice {
	/**
	 * Built eagerly. It keeps no state and reads from the shared context on each call.
	 */
	private static final CmccDevice instance = new CmccDevice();

	public static CmccDevice getInstance() {
		return instance;
	}

	/** The SIM slots whose card is ready. */
	public int getSimCount() {
		TelephonyManager tm = (TelephonyManager) MobSDK.getContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Before API 26 there is no per-slot SIM state, so only the default SIM counts and the
		// answer is 0 or 1.
		if (Build.VERSION.SDK_INT < 26) {
			return tm.getSimState() == TelephonyManager.SIM_STATE_READY ? 1 : 0;
		}
		int count = 0;
		for (int slot = 0; slot < tm.getPhoneCount(); slot++) {
			if (tm.getSimState(slot) == TelephonyManager.SIM_STATE_READY) {
				count++;
			}
		}
		return count;
	}

	/** 0 no network, 1 mobile data, 2 wifi. */
	public int getNetworkType() {
		ConnectivityManager cm = (ConnectivityManager) MobSDK.getContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network and a network that is not connected both count as none.
		if (info == null || !info.isConnected()) {
			return 0;
		} else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return 2;
		}
		// Any other connected type also gives 0.
		return info.getType() == ConnectivityManager.TYPE_MOBILE ? 1 : 0;
	}

	/** 11 digits, the first of them 1. */
	public boolean isValidPhone(String phone) {
		// Null gives false. matches needs the whole string, so 13812345678 passes and 2391234567
		// fails.
		return phone != null && phone.matches("1\\d{10}");
	}

	/** True where the app's manifest asks for the permission, so that a system prompt follows. */
	public static boolean shouldShowPermissionTip(String permission) {
		// Only the manifest is read, not whether the permission has been granted. A package that
		// cannot be found gives false.
		Context context = MobSDK.getContext();
		try {
			String[] requested = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
			return requested != null && Arrays.asList(requested).contains(permission);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
