/*
 * Runs a real capture end to end against a test host that is built once per class. addTestHost
 * builds a veth pair with ip commands, and removeTestHost deletes it and kills any capture process
 * still running. Before each test, setUp launches the activity through
 * SimplePacketCaptureTest.launch, deletes the log file and checks the spc0 radio button, so Start
 * has an interface to use; tearDown kills the capture binary and stops the app's server. One test
 * drives Start, traffic, the packet list, the log file and Stop; the other checks that Exit ends
 * the capture and its notification.
 */
package com.welredex.simplepacketcapture;

import static com.welredex.simplepacketcapture.SimplePacketCaptureTest.dialogMessage;
import static com.welredex.simplepacketcapture.SimplePacketCaptureTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Captures on a test host of its own: a veth pair, spc0 here and spc1 in the network namespace
 * spctest, on 10.254.0.0/30. Needs root, as the capture program does.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
	/**
	 * PEER is the namespace end of the /30, so datagrams sent to it leave through spc0, where the
	 * capture listens.
	 */
	static final String PEER = "10.254.0.2";
	SimplePacketCapture activity;

	/**
	 * Waits for each command but ignores its exit status, so a step that fails, such as deleting a
	 * link that does not exist, does not abort the setup.
	 */
	static void run(String... command) throws Exception {
		new ProcessBuilder(command).inheritIO().start().waitFor();
	}

	@BeforeClass
	public static void addTestHost() throws Exception {
		// Removing first clears any host left by an aborted run, so the adds below do not collide
		// with names that already exist.
		removeTestHost();
		run("ip", "netns", "add", "spctest");
		run("ip", "link", "add", "spc0", "type", "veth", "peer", "name", "spc1", "netns", "spctest");
		run("ip", "addr", "add", "10.254.0.1/30", "dev", "spc0");
		run("ip", "link", "set", "spc0", "up");
		run("ip", "netns", "exec", "spctest", "ip", "addr", "add", PEER + "/30", "dev", "spc1");
		run("ip", "netns", "exec", "spctest", "ip", "link", "set", "spc1", "up");
	}

	@AfterClass
	public static void removeTestHost() throws Exception {
		// With -f, pkill matches the whole command line, so any running capture binary is killed
		// whatever path started it.
		run("pkill", "-9", "-f", "simplepacketcapture_pcap");
		run("ip", "link", "del", "spc0");
		run("ip", "netns", "del", "spctest");
	}

	@Before
	public void setUp() {
		activity = SimplePacketCaptureTest.launch();
		// The main test recreates this file on purpose to bring up the overwrite prompt.
		new File(activity.getLogFilePath()).delete();
		activity.findViewById(R.id.refreshInterfaces).performClick();
		RadioGroup group = (RadioGroup) activity.findViewById(R.id.interfaces);
		for (int i = 0; i < group.getChildCount(); i++) {
			RadioButton radio = (RadioButton) group.getChildAt(i);
			// Radio texts start with the interface name and a space, so the prefix "spc0 " cannot
			// match a longer name such as spc01.
			if (radio.getText().toString().startsWith("spc0 ")) {
				radio.performClick();
			}
		}
		// Fails when spc0 is not listed, as happens when addTestHost could not create it.
		assertTrue(group.getCheckedRadioButtonId() != -1);
	}

	@After
	public void tearDown() throws Exception {
		// A failed assertion can end a test before Stop runs, so the capture is killed by name
		// here as well.
		run("pkill", "-9", "-f", "simplepacketcapture_pcap");
		activity.stopServer();
	}

	/**
	 * Returns -1 when no process with the binary's name is found; the tests treat any positive
	 * value as a running capture.
	 */
	int pid() {
		return activity.processIdByName(SimplePacketCapture.BIN_FILE_NAME);
	}

	List<Notification> notifications() {
		return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications();
	}

	/**
	 * Presses a button on the latest alert dialog, then idles the main looper so the click's
	 * handler has run before the caller asserts.
	 */
	static void clickDialog(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startShowsEachPacketInListAndLogFileUntilStop() throws Exception {
		String logPath = activity.getLogFilePath();
		// An existing empty log file makes Start ask whether to overwrite it. The negative answer
		// must leave no capture running.
		new FileOutputStream(logPath).close();
		activity.findViewById(R.id.StartPcap).performClick();
		assertEquals("overwrite? \n" + logPath, dialogMessage());
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(-1, pid());

		activity.findViewById(R.id.StartPcap).performClick();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		int pid = pid();
		assertTrue(pid > 0);
		assertEquals("Packet Capture Start !! Interface=spc0 pid=" + pid, ShadowToast.getTextOfLatestToast());
		assertEquals("Interface=spc0 / pid=" + pid, text(activity, R.id.text_status));
		assertEquals(1, notifications().size());
		assertTrue((notifications().get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertFalse(activity.findViewById(R.id.log_file_name).isEnabled());

		// Waits up to 50 × 100 ms = 5 s for the app's server socket to be bound and open before
		// any traffic is sent.
		for (int i = 0; i < 50 && !listening(); i++) {
			Thread.sleep(100);
		}
		DatagramSocket socket = new DatagramSocket();
		for (int i = 0; i < 3; i++) {
			// Sends three one-byte datagrams to the discard port, 9, on PEER.
			socket.send(new DatagramPacket(new byte[] { 1 }, 1, InetAddress.getByName(PEER), 9));
		}
		socket.close();
		List<String> packets = SimplePacketCapture.getPackets();
		List<String> lines = new ArrayList<String>();
		// Polls for up to 10 s until the log has at least three lines and as many lines as the
		// list has entries. Other traffic on spc0 can add lines, so three is a minimum and not an
		// exact count. The looper is idled on each pass so that posted list updates run.
		for (int i = 0; i < 100 && (lines.size() < 3 || lines.size() != packets.size()); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			lines = Files.readAllLines(new File(logPath).toPath());
		}
		HashSet<String> logged = new HashSet<String>();
		for (String line : lines) {
			logged.add(String.format("%s.[%s(%s)] > %s.[%s(%s)] (%s)", (Object[]) line.split(" ")));
		}
		HashSet<String> shown = new HashSet<String>();
		for (int i = 0; i < packets.size(); i++) {
			// The list is newest first and numbered, so with three packets index 0 starts "[3] "
			// and index 2 starts "[1] ".
			String prefix = "[" + (packets.size() - i) + "] ";
			assertTrue(packets.get(i), packets.get(i).startsWith(prefix));
			shown.add(packets.get(i).substring(prefix.length()));
		}
		// Comparing sets checks the same packets appear in both places, whatever their order.
		assertEquals(logged, shown);
		assertTrue(shown.toString(), shown.toString().contains("> " + PEER + ".[9(discard)] (udp)"));

		// A second instance built while the capture runs must also lock the file name field, not
		// only the instance that pressed Start.
		assertFalse(Robolectric.buildActivity(SimplePacketCapture.class).setup().get()
				.findViewById(R.id.log_file_name).isEnabled());

		activity.findViewById(R.id.StartPcap).performClick();
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Packet Capture Already Started pid=" + pid, dialogMessage());

		// Root refused: Stop leaves the capture it can't kill; the watchdog ends a Stop that spins.
		Process watchdog = new ProcessBuilder("sh", "-c", "sleep 20; kill -9 " + pid).start();
		// With both su paths set to /bin/false, every root command fails. The finally block
		// restores both paths so later tests see the defaults.
		SimplePacketCapture.CMD_SU = SimplePacketCapture.CMD_SU2 = "/bin/false";
		try {
			activity.findViewById(R.id.StopPcap).performClick();
		} finally {
			// Destroying the shell before its 20 s sleep ends keeps it from killing the capture,
			// which the next Stop must end itself.
			watchdog.destroy();
			SimplePacketCapture.CMD_SU = "/system/bin/su";
			SimplePacketCapture.CMD_SU2 = "/bin/su";
		}
		// The unchanged status shows that the refused Stop left the capture running.
		assertEquals("Interface=spc0 / pid=" + pid, text(activity, R.id.text_status));

		activity.findViewById(R.id.StopPcap).performClick();
		assertEquals("Packet Capture Stop !!", ShadowToast.getTextOfLatestToast());
		assertEquals(-1, pid());
		// A refused connection shows that Stop closed the app's server socket at IP and PORT.
		try {
			new Socket(SimplePacketCapture.IP, Integer.parseInt(SimplePacketCapture.PORT)).close();
			fail("server still listening");
		} catch (ConnectException expected) {
		}
		assertEquals("capture is stoped", text(activity, R.id.text_status));
		assertTrue(notifications().isEmpty());
		assertTrue(activity.findViewById(R.id.log_file_name).isEnabled());
	}

	static boolean listening() {
		// Reports not listening when either the Server instance or its socket is null.
		ServerSocket socket = Server.getInstance() == null ? null : Server.getInstance().server;
		return socket != null && socket.isBound() && !socket.isClosed();
	}

	/**
	 * Grants every permission but turns System.exit into a SecurityException, so the test JVM
	 * keeps running.
	 */
	static class NoExit extends SecurityManager {
		@Override
		public void checkPermission(Permission permission) {
		}

		@Override
		public void checkExit(int status) {
			throw new SecurityException("exit " + status);
		}
	}

	@Test
	public void exitKillsCaptureAndNotificationBeforeExiting() throws Exception {
		activity.findViewById(R.id.StartPcap).performClick();
		assertTrue(pid() > 0);
		assertEquals(1, notifications().size());

		System.setSecurityManager(new NoExit());
		try {
			activity.findViewById(R.id.exit).performClick();
			fail("no exit");
		} catch (IllegalStateException e) {
			// The SecurityException's message sits two causes below the IllegalStateException that
			// reaches the test.
			assertEquals("exit 0", e.getCause().getCause().getMessage());
		} finally {
			System.setSecurityManager(null);
		}
		// These are checked after the blocked exit, so they show that the capture and the
		// notification were removed before exit was called.
		assertEquals(-1, pid());
		assertTrue(notifications().isEmpty());
	}
}
