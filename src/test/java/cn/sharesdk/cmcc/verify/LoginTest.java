/*
 * Drives CmccAuthActivity under Robolectric as its caller would. startLogin sets credentials and a
 * callback that records complete, error and cancel into got. It then shows the page and builds the
 * FakeActivityHost from the intent that show started; nextPage does the same for each further
 * page. Views are found by walking the decor view for a shown TextView whose text or hint equals a
 * named string, and are clicked directly or through a clickable parent. Shadows steer the SIM
 * state, network type, permissions and line number. Each test then checks which permission was
 * asked, which page follows, and what reached the callback.
 */
package cn.sharesdk.cmcc.verify;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.SEND_SMS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.sharesdk.cmcc.utils.CmccCallback;

import com.SeldeNor.ActionDungeon.R;
import com.mob.tools.FakeActivityHost;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private static final String NUMBER = "13812345678";

	private Application app;
	private final List<String> got = new ArrayList<String>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	/** Shows the login screen as its caller does, and starts its host activity. */
	private Activity startLogin() {
		// show(app, null) starts an activity rather than drawing anything, so the host must be
		// built from the next started intent.
		CmccAuthActivity page = new CmccAuthActivity();
		page.setCredentials("app id", "app key");
		page.setCallback(new CmccCallback<String>() {
			public void complete(String parameter) {
				got.add("complete:" + parameter);
			}

			public void error(Throwable t) {
				got.add("error:" + t.getMessage());
			}

			public void cancel() {
				got.add("cancel");
			}
		});
		page.show(app, null);
		return nextPage();
	}

	private Activity nextPage() {
		// setup() runs create, start and resume, so the page has built its views before the test
		// looks for them.
		return Robolectric.buildActivity(FakeActivityHost.class,
				shadowOf(app).getNextStartedActivity()).setup().get();
	}

	/**
	 * The masked number appears only with both the permission and a line number.
	 */
	private void readableNumber() {
		shadowOf(app).grantPermissions(READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setLine1Number(NUMBER);
	}

	/**
	 * A connected network of the given type, with subtype 0.
	 */
	private void network(int type) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						type, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static String[] lastAsked(Activity page) {
		// The whole list from the latest permission request; tests compare it as an array, so an
		// extra permission would fail them.
		return shadowOf(page).getLastRequestedPermission().requestedPermissions;
	}

	/** The shown view whose text or hint is the app's string of that name. */
	public static View find(Activity page, String name) {
		// Resolves the name to the page's own string, so the tests do not hard-code the text.
		String text = page.getString(page.getResources().getIdentifier(name, "string",
				page.getPackageName()));
		return find(page.getWindow().getDecorView(), text);
	}

	/**
	 * Depth-first: the first match in child order wins. isShown skips GONE views and views under
	 * hidden parents, such as LoginLayout's tip or loginLoading. String.valueOf turns a null hint
	 * into "null" instead of throwing.
	 */
	private static View find(View view, String text) {
		if (view instanceof TextView && view.isShown() && (text.equals(((TextView) view).getText()
				.toString()) || text.equals(String.valueOf(((TextView) view).getHint())))) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * If the matching view is not clickable, its parent is clicked instead, as for the label
	 * inside LoginLayout.button; it throws NullPointerException when nothing shown matches.
	 */
	public static void click(Activity page, String name) {
		View view = find(page, name);
		(view.isClickable() ? view : (View) view.getParent()).performClick();
	}

	/** A finger's tap: unlike performClick, it does nothing on a disabled view. */
	private static void tap(View view) {
		// Down, then up, at (1,1) inside the view; idling the looper runs the click that the view
		// posts.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
		ShadowLooper.idleMainLooper();
	}

	/** The login page with the masked number, reached on mobile data. */
	private Activity loginPage() {
		readableNumber();
		return startLogin();
	}

	/** The SMS page opened through the other-number button, and the login page behind it. */
	private Activity[] smsPage() {
		Activity login = loginPage();
		click(login, "ssdk_cmcc_exchange_account");
		return new Activity[] { login, nextPage() };
	}

	private static String sentCode() {
		// Takes the first entry under the tag, so only the first code sent in a test is read back;
		// its last six characters are the code.
		String log = ShadowLog.getLogsForTag("CmccAuthTask").get(0).msg;
		return log.substring(log.length() - 6);
	}

	@Test
	public void noSimCardReportsAnErrorWithoutAskingPermission() {
		// Slot 0 has no card: the error must come before any permission is asked.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(0, TelephonyManager.SIM_STATE_ABSENT);
		Activity login = startLogin();
		assertEquals("[error:SIM card is not installed on the phone]", got.toString());
		assertTrue(login.isFinishing());
		assertNull(shadowOf(login).getLastRequestedPermission());
	}

	@Test
	public void oneKeyLoginOnMobileData() {
		Activity login = startLogin();
		assertArrayEquals(new String[] { READ_PHONE_STATE }, lastAsked(login));
		readableNumber();
		// Request code 1 answers READ_PHONE_STATE, and a grant result of 0 means granted; the
		// number is set first so the page can read it.
		login.onRequestPermissionsResult(1, new String[] { READ_PHONE_STATE }, new int[] { 0 });
		// 13812345678 keeps its first three and last four digits: 138****5678.
		assertEquals("138****5678", ((TextView) find(login.getWindow().getDecorView(),
				"138****5678")).getText().toString());

		click(login, "ssdk_cmcc_login_one_key");
		assertEquals(1, got.size());
		assertTrue(got.get(0).startsWith("complete:{\"securityPhone\":\"138****5678\",\"token\":"));
		assertTrue(login.isFinishing());
	}

	@Test
	public void wifiWithOneSimAsksForSendSms() {
		// Wifi with READ_PHONE_STATE granted but no line number: the page asks for SEND_SMS and
		// shows the send-SMS bar; a denial (-1) closes it and opens the quick-login SMS page.
		network(ConnectivityManager.TYPE_WIFI);
		shadowOf(app).grantPermissions(READ_PHONE_STATE);
		Activity denied = startLogin();
		assertArrayEquals(new String[] { SEND_SMS }, lastAsked(denied));
		assertNotNull(find(denied, "ssdk_cmcc_send_sms_bar"));
		denied.onRequestPermissionsResult(2, new String[] { SEND_SMS }, new int[] { -1 });
		assertTrue(denied.isFinishing());
		assertNotNull(find(nextPage(), "ssdk_cmcc_quick_login"));

		// With the number readable and SEND_SMS granted, the page stays open and shows the masked
		// number.
		readableNumber();
		Activity granted = startLogin();
		shadowOf(app).grantPermissions(SEND_SMS);
		granted.onRequestPermissionsResult(2, new String[] { SEND_SMS }, new int[] { 0 });
		assertFalse(granted.isFinishing());
		assertNotNull(find(granted.getWindow().getDecorView(), "138****5678"));
	}

	@Test
	public void authErrorsLeadToSendSmsOrToTheSmsPage() {
		// With no active network, the page asks for SEND_SMS; mobile data with no number goes
		// straight to the SMS page, with no callback.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		shadowOf(app).grantPermissions(READ_PHONE_STATE);
		Activity offline = startLogin();
		assertArrayEquals(new String[] { SEND_SMS }, lastAsked(offline));

		network(ConnectivityManager.TYPE_MOBILE);
		Activity noNumber = startLogin();
		assertTrue(noNumber.isFinishing());
		assertNotNull(find(nextPage(), "ssdk_cmcc_quick_login"));
		assertTrue(got.isEmpty());
	}

	@Test
	public void anotherNumberLogsInBySmsCode() {
		// The login page stays open behind the SMS page, whose exchange-account title shows it was
		// opened with smsMode false.
		Activity[] pages = smsPage();
		assertFalse(pages[0].isFinishing());
		assertNotNull(find(pages[1], "ssdk_cmcc_exchange_account"));

		((TextView) find(pages[1], "ssdk_cmcc_phone_number")).setText("13912345678");
		click(pages[1], "ssdk_cmcc_get_vercode");
		((TextView) find(pages[1], "ssdk_cmcc_ver_code")).setText(sentCode());
		// A correct code completes with the new masked number and closes both pages.
		click(pages[1], "ssdk_cmcc_title_logon");
		assertEquals(1, got.size());
		assertTrue(got.get(0).startsWith("complete:{\"securityPhone\":\"139****5678\",\"token\":"));
		assertTrue(pages[1].isFinishing());
		assertTrue(pages[0].isFinishing());
	}

	@Test
	public void sendCodeChecksTheNumberAndCountsDown() {
		Activity sms = smsPage()[1];
		TextView phone = (TextView) find(sms, "ssdk_cmcc_phone_number");
		// Ten digits starting with 2: a toast appears and no code is logged as sent.
		phone.setText("2391234567");
		click(sms, "ssdk_cmcc_get_vercode");
		assertEquals(sms.getString(R.string.ssdk_sms_dialog_error_title), ShadowToast.getTextOfLatestToast());
		assertTrue(ShadowLog.getLogsForTag("CmccAuthTask").isEmpty());

		phone.setText("13912345678");
		TextView send = (TextView) find(sms, "ssdk_cmcc_get_vercode");
		// The second tap lands on a disabled control, so only one code is logged.
		tap(send);
		tap(send);
		assertEquals(1, ShadowLog.getLogsForTag("CmccAuthTask").size());
		assertEquals(6, sentCode().length());
		// One second into the countdown it reads 59; sixty more seconds restore the original text
		// and re-enable the control.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertEquals(sms.getString(R.string.ssdk_cmcc_send_again) + "(59)", send.getText().toString());
		assertFalse(send.isEnabled());
		ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
		assertEquals(sms.getString(R.string.ssdk_cmcc_get_vercode), send.getText().toString());
		assertTrue(send.isEnabled());
	}

	@Test
	public void aWrongCodeReportsTheErrorAndClosesThePage() {
		Activity[] pages = smsPage();
		((TextView) find(pages[1], "ssdk_cmcc_phone_number")).setText("13912345678");
		click(pages[1], "ssdk_cmcc_get_vercode");
		// Picks a code that surely differs from the one sent.
		String wrong = sentCode().equals("000000") ? "111111" : "000000";
		((TextView) find(pages[1], "ssdk_cmcc_ver_code")).setText(wrong);
		click(pages[1], "ssdk_cmcc_title_logon");
		assertEquals("[error:wrong code]", got.toString());
		assertTrue(pages[1].isFinishing());
		assertTrue(pages[0].isFinishing());
	}

	@Test
	public void backOnTheLoginPageCancels() {
		Activity login = loginPage();
		// The hardware back key, not the back control, must also cancel and close the page.
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("[cancel]", got.toString());
		assertTrue(login.isFinishing());
	}
}
