/*
 * Checks the parts of the activity that need no running capture: tabs, status, the interface list,
 * dialogs, Wifi controls, scan toasts, the message log and log sharing. launch resets static
 * fields that the activity keeps across instances, then builds a fresh activity. CaptureTest
 * reuses launch and the text, tabs, radios and dialogMessage helpers. Tests that change the su
 * paths restore them in finally, because those static fields outlive a single test.
 */
package com.welredex.simplepacketcapture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabWidget;
import android.widget.TextView;

import java.io.File;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SimplePacketCaptureTest {
	SimplePacketCapture activity;

	/** Launches the app as a new process would, with CMD_PS at the stand-in for the phone's ps. */
	static SimplePacketCapture launch() {
		SimplePacketCapture.CMD_PS = new File("stubs/ps").getAbsolutePath();
		// An empty listenInterface means there is no running capture whose interface a refresh
		// must keep checked.
		SimplePacketCapture.listenInterface = "";
		SimplePacketCapture.VIEW_LOG = false;
		// The packet list is static, so it would otherwise keep entries from earlier tests.
		SimplePacketCapture.getPackets().clear();
		SimplePacketCapture.toastMessage = "";
		// toastMessage and count persist across instances. The view-log test relies on them
		// starting from these values.
		SimplePacketCapture.count = 1;
		// setup() takes the activity through create, start and resume, so its views exist when
		// get() returns it.
		return Robolectric.buildActivity(SimplePacketCapture.class).setup().get();
	}

	static String text(SimplePacketCapture activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static List<String> tabs(SimplePacketCapture activity) {
		TabWidget tabs = activity.getTabHost().getTabWidget();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			// Reads each tab's title from the standard android.R.id.title view inside its
			// indicator.
			titles.add(((TextView) tabs.getChildTabViewAt(i).findViewById(android.R.id.title)).getText().toString());
		}
		return titles;
	}

	static List<String> radios(SimplePacketCapture activity) {
		RadioGroup group = (RadioGroup) activity.findViewById(R.id.interfaces);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < group.getChildCount(); i++) {
			texts.add(((RadioButton) group.getChildAt(i)).getText().toString());
		}
		return texts;
	}

	static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Before
	public void setUp() {
		activity = launch();
	}

	@Test
	public void launchShowsTabsLogFileAndInterfaces() throws Exception {
		assertEquals(Arrays.asList("Server", "LOG", "Wifi", "Exit"), tabs(activity));
		// The log path is the external storage directory with a trailing slash, and the file name
		// field starts as "_pcap.log".
		assertEquals(Environment.getExternalStorageDirectory().getPath() + "/", text(activity, R.id.log_path));
		assertEquals("_pcap.log", text(activity, R.id.log_file_name));
		assertEquals("capture is stoped", text(activity, R.id.text_status));

		// Builds the expected list the way the app shows it: each interface's name plus its last
		// listed address, skipped when that address is 127.0.0.1. An interface with no address
		// gives "name null", because equals(null) is false.
		List<String> expected = new ArrayList<String>();
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			String last = null;
			for (InetAddress address : Collections.list(nif.getInetAddresses())) {
				last = address.getHostAddress();
			}
			if (!"127.0.0.1".equals(last)) {
				expected.add(nif.getDisplayName() + " " + last);
			}
		}
		assertEquals(expected, radios(activity));
	}

	@Test
	public void refreshRebuildsListAndKeepsRunningInterfaceChecked() {
		List<String> before = radios(activity);
		assertFalse(before.isEmpty());
		// Marks the first listed interface as the running capture's, taking the name before the
		// first space.
		SimplePacketCapture.listenInterface = before.get(0).split(" ")[0];

		activity.findViewById(R.id.refreshInterfaces).performClick();

		// Refresh must rebuild the same list and check the running interface's radio.
		assertEquals(before, radios(activity));
		RadioGroup group = (RadioGroup) activity.findViewById(R.id.interfaces);
		RadioButton checked = (RadioButton) activity.findViewById(group.getCheckedRadioButtonId());
		assertEquals(before.get(0), checked.getText().toString());
	}

	@Test
	public void startWithoutInterfaceAsksForOne() {
		activity.findViewById(R.id.StartPcap).performClick();
		// No radio is checked at launch, so Start asks for an interface.
		assertEquals("Please Select Interface.", dialogMessage());
	}

	@Test
	public void startAndStopRefuseADeviceWithoutSu() {
		// When neither su path exists, both Start and Stop show the unsupported dialog. Dismissing
		// the first dialog lets dialogMessage read the second.
		SimplePacketCapture.CMD_SU = "/nonexistent/su";
		SimplePacketCapture.CMD_SU2 = "/nonexistent/su";
		try {
			activity.findViewById(R.id.StartPcap).performClick();
			assertEquals("Sorry. This terminal is not supported.", dialogMessage());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
			activity.findViewById(R.id.StopPcap).performClick();
			assertEquals("Sorry. This terminal is not supported.", dialogMessage());
		} finally {
			SimplePacketCapture.CMD_SU = "/system/bin/su";
			SimplePacketCapture.CMD_SU2 = "/bin/su";
		}
	}

	@Test
	public void wifiOnAndOff() {
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		activity.findViewById(R.id.wifi_off).performClick();
		assertFalse(wifi.isWifiEnabled());
		assertEquals("Wifi off !!", ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.wifi_on).performClick();
		assertTrue(wifi.isWifiEnabled());
		assertEquals("Wifi on !!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void scanListsEveryResultUntilStopped() {
		// Stop toasts even when no scan has been started.
		activity.findViewById(R.id.scan_stop).performClick();
		assertEquals("■ Stop Scan     ", ShadowToast.getTextOfLatestToast());

		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		// With Wifi off, Start Scan must turn it on.
		wifi.setWifiEnabled(false);
		activity.findViewById(R.id.scan_start).performClick();
		assertTrue(wifi.isWifiEnabled());
		assertEquals("▶ Start Scan    ", ShadowToast.getTextOfLatestToast());

		List<ScanResult> results = new ArrayList<ScanResult>();
		for (String bssid : new String[] { "00:11:22:33:44:55", "66:77:88:99:aa:bb" }) {
			ScanResult result = new ScanResult();
			result.BSSID = bssid;
			result.SSID = "net " + bssid;
			results.add(result);
		}
		// Two results with different BSSIDs are served by the shadow WifiManager. The broadcast is
		// handled once the looper idles, and the toast must contain each result's toString,
		// preceded by "*" and followed by a blank line.
		shadowOf(wifi).setScanResults(results);
		activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		String toast = ShadowToast.getTextOfLatestToast();
		for (ScanResult result : results) {
			assertTrue(toast, toast.contains("*" + result + "\n\n"));
		}

		activity.findViewById(R.id.scan_stop).performClick();
		assertEquals("■ Stop Scan     ", ShadowToast.getTextOfLatestToast());
		// After Stop, another broadcast must show no toast, so the scan receiver no longer reacts.
		int shown = ShadowToast.shownToastCount();
		activity.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, ShadowToast.shownToastCount());
	}
	@Test
	public void viewLogToastsEveryFifthMessageOnlyWhenChecked() {
		// The first click checks view_log. The toast count is then 0 after messages 1 to 4 and 1
		// after the fifth.
		activity.findViewById(R.id.view_log).performClick();
		for (int i = 1; i <= 5; i++) {
			SimplePacketCapture.showMessage(activity, "10.0.0." + i + " 1024 - 10.0.0.9 9 discard udp");
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(i < 5 ? 0 : 1, ShadowToast.shownToastCount());
		}
		String expected = "";
		for (int i = 1; i <= 5; i++) {
			// Prepending builds the newest-first text: "[5] 10.0.0.5.[1024(-)] >
			// 10.0.0.9.[9(discard)] (udp)\n" first, down to "[1] …" last.
			expected = "[" + i + "] 10.0.0." + i + ".[1024(-)] > 10.0.0.9.[9(discard)] (udp)\n" + expected;
		}
		assertEquals(expected, ShadowToast.getTextOfLatestToast());

		// The second click unchecks view_log. Five more messages add no toast, but the list still
		// grows to 10 entries.
		activity.findViewById(R.id.view_log).performClick();
		for (int i = 6; i <= 10; i++) {
			SimplePacketCapture.showMessage(activity, "10.0.0." + i + " 1024 - 10.0.0.9 9 discard udp");
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(10, ((ListView) activity.findViewById(R.id.listview)).getCount());

		// Clear empties the list view.
		activity.findViewById(R.id.clear_log).performClick();
		assertEquals(0, ((ListView) activity.findViewById(R.id.listview)).getCount());
	}

	@Test
	public void sendLogSharesTheLogFile() {
		activity.findViewById(R.id.send_log).performClick();
		Intent sent = shadowOf((Activity) activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals("SimplePacketCapture Log", sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Uri.parse("file://" + activity.getLogFilePath()), sent.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
