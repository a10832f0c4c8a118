/*
 * Runs a root-level packet capture on Android from a four-tab screen. The user picks a network
 * interface; the activity copies a bundled binary into app storage, marks it executable, and
 * launches it through su with the interface and a log path on external storage. Whether a capture
 * is running is learned by scanning ps output for the binary's name, and stopping sends kill -9 to
 * each matching pid. Alongside the capture, a Server is started on a loopback port, and
 * showMessage, posted to the shared main-thread handler, prepends formatted lines to a static list
 * that the log tab's adapter shows. A separate tab turns Wi-Fi on or off and toasts scan results
 * through a broadcast receiver that is registered between Start and Stop.
 */
package com.welredex.simplepacketcapture;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimplePacketCapture extends TabActivity {

	/**
	 * Used twice: as the file name the bundled binary is copied to, and as the text
	 * processIdByName searches for in ps output, so renaming it changes both.
	 */
	static String BIN_FILE_NAME = "simplepacketcapture_pcap";
	static int BIN_FILE_ID = R.raw.simplepacketcapture_pcap;
	/**
	 * Each tool has a system path and a fallback path. canStart needs one of each pair to exist,
	 * and the helpers below use the first path when it exists, else the second.
	 */
	static String CMD_SU = "/system/bin/su";
	static String CMD_SU2 = "/bin/su";
	static String CMD_KILL = "/system/bin/kill";
	static String CMD_KILL2 = "/bin/kill";
	static String CMD_CHMOD = "/system/bin/chmod";
	static String CMD_CHMOD2 = "/bin/chmod";
	static String CMD_PS = "/system/bin/ps";
	static String CMD_PS2 = "/bin/ps";

	// server info
	static String PORT = "15432";
	/**
	 * Loopback address and port handed to Server.getInstance when a capture starts.
	 */
	static String IP = "127.0.0.1";

	// flag
	static boolean VIEW_LOG = false;

	/**
	 * Interface name chosen at start. It is static, so refreshInterfaces can recheck the matching
	 * button and setTextStatus can show it.
	 */
	static String listenInterface = ""; // eth0 wlan0

	// global
	static String toastMessage = "";
	/**
	 * Captured lines, newest first. Static, so they outlive an activity instance; only Clear or a
	 * fresh start empties them.
	 */
	static List<String> packets = new ArrayList<String>();
	/**
	 * Set by setLogList. showMessage and the clear paths use it without a null check, so
	 * setLogList must have run first.
	 */
	static ArrayAdapter<?> logArrayAdapter = null;

	// count
	static int count = 1;

	// Intent
	static Intent _intent = null;

	// Handler
	static final Handler handler = new Handler();

	/**
	 * Set by clickScanStart and read by WifiReceiver when scan results arrive.
	 */
	WifiManager wifim = null;
	/**
	 * Non-null from registration in clickScanStart until clickScanStop sets it back to null.
	 */
	WifiReceiver wifiRec = null;
	/**
	 * BSSIDs seen since the last Stop, each mapped to its ScanResult. Each Stop replaces it with
	 * an empty map.
	 */
	Map<String, Object> wifidata = null;

	Thread th = null;
	Server server = null;

	Context context = null;

	/**
	 * Appended to the external storage path by getLogFilePath.
	 */
	String DEFAULT_LOG_FILE_NAME = "_pcap.log";

	/**
	 * Fills the log tab's path and file name and syncs the checkbox. Status text and the log list
	 * are filled only when the root tools exist; otherwise it returns early.
	 */
	public void init() {
		TextView tv = (TextView) findViewById(R.id.log_path);
		tv.setText(getSdcardPath());
		TextView logfile = (TextView) findViewById(R.id.log_file_name);
		logfile.setText(DEFAULT_LOG_FILE_NAME);

		checkBoxLog();

		if (!canStart()) {
			return;
		}

		setTextStatus();
		setLogList();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		Log.d("-------", "called oncreate");

		// Kept so the notification intent and the server thread, which run outside lifecycle
		// methods, have a Context.
		context = this;

		// init
		TabHost tabHost = getTabHost();
		LayoutInflater inflater = getLayoutInflater();
		// All four layouts go into the shared tab content view, and each TabSpec below points at
		// one of them by id.
		inflater.inflate(R.layout.tab1, tabHost.getTabContentView(), true);
		inflater.inflate(R.layout.tab2, tabHost.getTabContentView(), true);
		inflater.inflate(R.layout.tab3, tabHost.getTabContentView(), true);
		inflater.inflate(R.layout.tab4, tabHost.getTabContentView(), true);

		// add tab1
		TabSpec tab1 = tabHost.newTabSpec("tab1");
		tab1.setContent(R.id.tab1);
		tab1.setIndicator("Server", getResources().getDrawable(R.drawable.icon));

		// add tab2
		TabSpec tab2 = tabHost.newTabSpec("tab2");
		tab2.setContent(R.id.tab2);
		tab2.setIndicator("LOG", getResources().getDrawable(
				android.R.drawable.ic_menu_edit));

		// add tab3
		TabSpec tab3 = tabHost.newTabSpec("tab3");
		tab3.setIndicator("Wifi",
				getResources().getDrawable(android.R.drawable.ic_menu_search));
		tab3.setContent(R.id.tab3);

		// add tab4
		TabSpec tab4 = tabHost.newTabSpec("tab4");
		tab4.setIndicator("Exit", getResources().getDrawable(
				android.R.drawable.ic_dialog_info));
		tab4.setContent(R.id.tab4);

		tabHost.addTab(tab1);
		tabHost.addTab(tab2);
		tabHost.addTab(tab3);
		tabHost.addTab(tab4);

		// Because listenInterface is static, refreshInterfaces can recheck the interface of a
		// capture started by an earlier instance in this process.
		refreshInterfaces();
		init();

		wifidata = new HashMap<String, Object>();
	}

	/*
	 * Called when the activity become visible.
	 */
	public void onStart() {
		super.onStart();
		Log.d("-------", "called onstart");

		// A running capture is writing to its log file, so the name field stays disabled until
		// Stop.
		int pid = processIdByName(BIN_FILE_NAME);
		if (pid > 0) {
			lockFilePath();
		}
		checkBoxLog();
		setLogList();
	}

	/**
	 * Expects at least seven space-separated fields; fewer makes the ms indexing throw inside the
	 * posted runnable. Fields a b c d e f g become "[n] a.[b(c)] > d.[e(f)] (g)".
	 */
	static void showMessage(final Context context, final String message) {
		final String ms[] = message.split(" ");
		// Posting to the main-thread handler lets callers on other threads change the list and
		// adapter, which must be touched on the UI thread.
		handler.post(new Runnable() {
			public void run() {

				// count starts at 1 and _startPcap resets it, so numbering restarts with each new
				// capture.
				int num = count++;
				String tmpMessage = "[" + num + "] "
						+ String.format("%s.[%s(%s)] > %s.[%s(%s)] (%s)", ms[0],
								ms[1], ms[2], ms[3], ms[4], ms[5], ms[6]);
				getPackets().add(0, tmpMessage);
				logArrayAdapter.notifyDataSetChanged();

				// Lines build up newest first and appear in one toast on every fifth message.
				// Messages 1 to 4 only grow toastMessage, message 5 shows all five, and then the
				// buffer empties; with VIEW_LOG off it is still emptied.
				toastMessage = tmpMessage + "\n" + toastMessage;
				if (num % 5 == 0) {
					if (VIEW_LOG) {
						Toast.makeText(context, toastMessage,
								Toast.LENGTH_SHORT).show();
					}
					toastMessage = "";
				}
			}
		});
	}

	public void setLogList() {
		// The adapter wraps the same static list, so add and clear show up after
		// notifyDataSetChanged.
		logArrayAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1,
				getPackets());
		ListView lv = (ListView) findViewById(R.id.listview);
		lv.setAdapter(logArrayAdapter);

	}

	public String getSdcardPath() {
		// Ends with a slash so a bare file name can be appended.
		return Environment.getExternalStorageDirectory().getPath() + "/";
	}

	public String getLogFilePath() {
		// Read from the editable name field, so the path follows what the user typed until
		// lockFilePath disables it.
		return getSdcardPath()
				+ ((TextView) findViewById(R.id.log_file_name)).getText();
	}

	public static List<String> getPackets() {
		// Recreates the list if it was ever set to null, so callers get a list to add to.
		if (packets == null) {
			packets = new ArrayList<String>();
		}
		return packets;
	}

	public void setTextStatus() {
		// processIdByName gives -1 when no process matches, which shows the stopped text.
		int pid = processIdByName(BIN_FILE_NAME);
		TextView text_pid = (TextView) findViewById(R.id.text_status);
		if (pid > 0) {
			text_pid.setText("Interface=" + listenInterface + " / pid=" + pid);
		} else {
			text_pid.setText("capture is stoped");
		}
	}

	public void refreshInterfaces() {
		// Each entry is a name and its last address. Entries whose last address is loopback are
		// skipped, and buttons get ids 0, 1, 2 and so on, in listing order.
		List<String[]> ifs = getLocalIpAddress();
		int id = 0;
		RadioGroup group = (RadioGroup) findViewById(R.id.interfaces);
		group.removeAllViews();
		for (String[] nIf : ifs) {
			if ("127.0.0.1".equals(nIf[1])) {
				continue;
			}

			RadioButton radio = new RadioButton(this);
			radio.setText(nIf[0] + " " + nIf[1]);
			radio.setId(id++);
			group.addView(radio);
		}
		// The check is cleared after the rebuild, then checkSelectedNif rechecks the button whose
		// first word equals listenInterface, if there is one.
		group.clearCheck();
		
		checkSelectedNif(listenInterface);
	}

	public void lockFilePath() {
		TextView logfile = (TextView) findViewById(R.id.log_file_name);
		logfile.setEnabled(false);
	}

	public void unlockFilePath() {
		TextView logfile = (TextView) findViewById(R.id.log_file_name);
		logfile.setEnabled(true);
	}

	public void checkBoxLog() {
		CheckBox cb = (CheckBox) findViewById(R.id.view_log);
		cb.setChecked(VIEW_LOG);
	}

	/**
	 * Refuses without the root tools or a selected interface. If the log file exists, the user
	 * must confirm the overwrite; NO changes nothing.
	 */
	public void clickStartPcap(View view) {
		if (!canStart()) {
			sorryDialog();
			return;
		}
		RadioGroup group = (RadioGroup) findViewById(R.id.interfaces);
		if (group.getCheckedRadioButtonId() == -1) {
			checkedDialog();
			return;
		}

		String filePath = getLogFilePath();
		File logFile = new File(filePath);
		if (logFile.exists()) {
			new AlertDialog.Builder(this).setTitle("Log file")
					.setMessage("overwrite? \n" + filePath)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							_startPcap();
						}
					}).setNegativeButton("NO",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					}).show();
		} else {
			_startPcap();
		}

		return;
	}

	public void clickSendLog(View view) {
		Intent it = new Intent(Intent.ACTION_SEND);
		it.setType("text/plain");
		it.putExtra(Intent.EXTRA_SUBJECT, "SimplePacketCapture Log");
		it.putExtra(Intent.EXTRA_TEXT, "SimplePacketCapture Log");
		// Attaches the log as a file URI built from the current name field.
		it.putExtra(Intent.EXTRA_STREAM,Uri.parse("file://" + getLogFilePath()));
		startActivity(it);
	}

	public void clickStopPcap(View view) {
		if (!canStart()) {
			sorryDialog();
			return;
		}

		// The process is killed first, then the server is stopped, then the status text,
		// notification and name field are updated to match.
		stopCaptureProcess();

		CharSequence message = "Packet Capture Stop !!";
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();

		try {
			stopServer();
		} catch (SocketException e) {
			e.printStackTrace();
		}

		setTextStatus();
		unloadStatusBar();
		unlockFilePath();
	}

	public void clickExit(View view) {
		// Kills the capture and removes the ongoing notification before System.exit ends the whole
		// process.
		stopCaptureProcess();
		unloadStatusBar();
		System.exit(0);
	}

	public void clickRefreshInterfaces(View view) {
		refreshInterfaces();
	}

	public void clickViewLog(View view) {
		CheckBox view_log = (CheckBox) findViewById(R.id.view_log);
		// Static flag that showMessage reads to decide whether the every-fifth toast appears.
		VIEW_LOG = view_log.isChecked();
	}

	public void clickClearLog(View view) {
		// The adapter wraps this same list, so clearing and notifying empties the view.
		packets.clear();
		logArrayAdapter.notifyDataSetChanged();
	}

	public void clickWifiOn(View view) {
		wifiOn();
	}

	public void clickWifiOff(View view) {
		wifiOff();
	}

	public void clickScanStart(View view) {
		wifim = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		if (!wifim.isWifiEnabled()) {
			wifiOn();
		}

		// Registered once until Stop, so a second Start only scans again.
		if (wifiRec == null) {
			wifiRec = new WifiReceiver();
			registerReceiver(wifiRec, new IntentFilter(
					WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		}
		// Results arrive later through the receiver's onReceive.
		wifim.startScan();
		Toast.makeText(this, "▶ Start Scan    ", Toast.LENGTH_LONG).show();
	}

	public void clickScanStop(View view) {

		// With an empty map, every BSSID counts as new on the next scan.
		wifidata = new HashMap<String, Object>();
		
		// unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
		// as with Stop before any Start; that case is caught here.
		try {
			unregisterReceiver(wifiRec);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		wifiRec = null;
		Toast.makeText(this, "■ Stop Scan     ", Toast.LENGTH_LONG).show();
	}

	public void _startPcap() {
		RadioGroup group = (RadioGroup) findViewById(R.id.interfaces);
		int checkedId = group.getCheckedRadioButtonId();
		RadioButton radioButton = (RadioButton) findViewById(checkedId);
		// Button text is the interface name, a space, then an address, so the first token is the
		// name; text "wlan0 <address>" gives wlan0.
		listenInterface = radioButton.getText().toString().split(" ")[0];

		int pid = processIdByName(BIN_FILE_NAME);
		// Launches only when ps shows no capture. A second Start reports the existing pid, but
		// still starts the server and locks the name field below.
		if (pid < 0) {
			packets.clear();
			logArrayAdapter.notifyDataSetChanged();

			toastMessage = "";
			count = 1;

			// The binary is rewritten from resources on each start. The trailing & lets the root
			// shell exit at once, so runCmd returns while the capture keeps running and the pid
			// lookup that follows can find it.
			final String binFilePath = createBinFile();
			runCmd(binFilePath + " " + shellQuote(listenInterface) + " "
					+ shellQuote(getLogFilePath()) + " &");
			pid = processIdByName(BIN_FILE_NAME);

			String message = "Interface=" + listenInterface + " pid=" + pid;
			Toast.makeText(this, "Packet Capture Start !! " + message,
					Toast.LENGTH_LONG).show();

			loadStatusBar(message);

			setTextStatus();
		} else {
			_dialog("", "Packet Capture Already Started pid=" + pid);
		}

		try {
			startServer();
		} catch (SocketException e) {
			e.printStackTrace();
		}
		lockFilePath();

		return;
	}

	// quote an argument so the root shell takes it literally
	private static String shellQuote(String arg) {
		// Each quote ends the quoted run, adds an escaped quote, then reopens, so a'b becomes
		// 'a'\''b', which sh reads back as a'b.
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	public void checkedDialog() {
		_dialog("Interface", "Please Select Interface.");
	}

	public void sorryDialog() {
		_dialog("Not Supported", "Sorry. This terminal is not supported.");
	}

	public void _dialog(String title, String message) {
		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				}).show();
	}

	/**
	 * Checks and returns the id of the first button whose first word equals ifName, or returns 0
	 * when none matches.
	 */
	public int checkSelectedNif(String ifName) {
		RadioGroup group = (RadioGroup) findViewById(R.id.interfaces);
		for (int i = 0; i < group.getChildCount(); i++) {
			RadioButton v  = (RadioButton) group.getChildAt(i);
			String nIf = v.getText().toString().split(" ")[0];
			if (ifName.equals(nIf)) {
				v.setChecked(true);
				return v.getId();
			}
		}
		return 0;
	}
	
	private void loadStatusBar(String message) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// FLAG_ONGOING_EVENT keeps the user from clearing the notification. R.string.app_name
		// serves as its id, the same id unloadStatusBar cancels, and tapping it reopens this
		// activity through one static intent made on first use.
		Notification notification = new Notification(R.drawable.icon,
				"SimplePacketCapture Start !! " + message + " \n",
				System.currentTimeMillis());
		notification.flags = Notification.FLAG_ONGOING_EVENT;
		if (_intent == null) {
			_intent = new Intent(context, SimplePacketCapture.class);
		}
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				_intent, 0);
		notification.setLatestEventInfo(getApplicationContext(),
				"SimplePacketCapture", message, contentIntent);
		notificationManager.notify(R.string.app_name, notification);
	}

	private void unloadStatusBar() {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(R.string.app_name);
	}

	// check that the required system commands exist
	public boolean canStart() {
		// Fails at the first pair with neither path present and prints which tool was missing.
		if (!(new File(CMD_SU).exists() || new File(CMD_SU2).exists())) {
			System.out.println("not su");
			return false;
		}
		if (!(new File(CMD_KILL).exists() || new File(CMD_KILL2).exists())) {
			System.out.println("not kill");
			return false;
		}
		if (!(new File(CMD_CHMOD).exists() || new File(CMD_CHMOD2).exists())) {
			System.out.println("not chmod");
			return false;
		}
		if (!(new File(CMD_PS).exists() || new File(CMD_PS2).exists())) {
			System.out.println("not ps");
			return false;
		}
		return true;
	}

	private void stopCaptureProcess() {
		String kill_cmd = null;
		if (new File(CMD_KILL).exists()) {
			kill_cmd = CMD_KILL;
		} else {
			kill_cmd = CMD_KILL2;
		}
		
		// The loop ends when ps no longer lists the binary, so every matching process gets
		// kill -9, or when a kill leaves the same pid listed, as when root is refused.
		int pid = 0;
		int killed = -1;
		while ( (pid = processIdByName(BIN_FILE_NAME)) != -1 && pid != killed ) {
			runCmd(kill_cmd + " -9 " + pid);
			killed = pid;
		}
	}

	private String createBinFile() {
		// Copies the raw resource into app-private storage in 1 KB chunks, then sets mode 755 so
		// the root shell can execute it. The path is returned even when a step failed and was only
		// logged.
		String outFileName = this.getFilesDir().getAbsolutePath()
				+ File.separator + BIN_FILE_NAME;
		try {
			OutputStream os = new FileOutputStream(outFileName);
			byte[] buf = new byte[1024];
			int len = 0;
			InputStream is = getResources().openRawResource(BIN_FILE_ID);
			while ((len = is.read(buf)) != -1) {
				os.write(buf, 0, len);
			}
			is.close();
			os.close();

			// chmod
			String chmod_cmd = null;
			if ( new File(CMD_CHMOD).exists() ) {
				chmod_cmd = CMD_CHMOD;
			} else {
				chmod_cmd = CMD_CHMOD2;
			}
			Process process = Runtime.getRuntime().exec(chmod_cmd + " " + "755" + " " + outFileName);
			// Waiting makes sure the mode change is finished before runCmd launches the file.
			process.waitFor();

		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return outFileName;
	}

	// execute shell command as root
	public void runCmd(String cmd) {
		try {
			String su_cmd = null;
			if ( new File(CMD_SU).exists() ) {
				su_cmd = CMD_SU;
			} else {
				su_cmd = CMD_SU2;
			}
			// Opens one su shell, writes the command and then exit, and blocks until that shell
			// ends. The shell's output is never read.
			Process process = Runtime.getRuntime().exec(su_cmd);
			DataOutputStream os = new DataOutputStream(process.getOutputStream());
			os.writeBytes(cmd + "\n");
			os.writeBytes("exit\n");
			os.flush();
			os.close();
			process.waitFor();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public int processIdByName(String processName) {
		try {

			String ps_cmd = null;
			if ( new File(CMD_PS).exists() ) {
				ps_cmd = CMD_PS;
			} else {
				ps_cmd = CMD_PS2;
			}

			Process p = Runtime.getRuntime().exec(ps_cmd);
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					p.getInputStream()));

			char[] buf = new char[4096];

			StringBuffer output = new StringBuffer();
			output.setLength(0);

			int read = 0;

			// All of ps's output is read before waiting, so the child cannot stall on a full pipe.
			while ((read = reader.read(buf)) > 0) {
				output.append(buf, 0, read);
			}
			reader.close();

			try {
				p.waitFor();
			} catch (Exception e) {
				return -1;
			}

			String[] ary = output.toString().split("\n");
			for (int i = 0; i < ary.length; i++) {
				// The first line containing the name wins, and its second whitespace-separated
				// column is the pid; "root 812 1 ... simplepacketcapture_pcap" gives 812. No
				// match, or any exception, returns -1.
				if (ary[i].indexOf(processName) != -1) {
					String[] w = ary[i].split(" +");
					return Integer.parseInt(w[1]);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}

	public void macAddress() {
		WifiManager manager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = manager.getConnectionInfo();
		wifiInfo.getMacAddress();
	}

	public List<String[]> getLocalIpAddress() {
		List<String[]> ret = new ArrayList<String[]>();
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				// Each entry holds the display name and the interface's last listed address, or
				// null if it has none. A SocketException returns the entries gathered so far.
				String[] v = new String[2];
				NetworkInterface nif = en.nextElement();
				v[0] = nif.getDisplayName();
				for (Enumeration<InetAddress> enumIpAddr = nif
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					v[1] = enumIpAddr.nextElement().getHostAddress();
				}
				ret.add(v);
			}

		} catch (SocketException ex) {
		}
		return ret;
	}

	// server start
	public void startServer() throws SocketException {
		// Getting and starting the server run on a new thread so the UI thread is not held.
		// Exceptions are only printed.
		new Thread(new Runnable() {
			public void run() {
				server = Server.getInstance(PORT, IP, context);

				try {
					server.start();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	// server stop
	public void stopServer() throws SocketException {
		// The no-argument getInstance supplies the existing server; if it returns null, nothing is
		// stopped.
		server = Server.getInstance();
		if (server != null) {
			try {
				server.stop();
			} catch (SocketException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d("-------", "called onstop");
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.d("-------", "called onrestart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d("-------", "called onresume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d("-------", "called onpause");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("-------", "called ondestroy");
		// A scan still running ends with the activity.
		if (wifiRec != null) {
			unregisterReceiver(wifiRec);
		}
	}

	public void wifiOn() {
		wifiToggle(true);
		Toast.makeText(this, "Wifi on !!", Toast.LENGTH_LONG).show();
	}

	public void wifiOff() {
		wifiToggle(false);
		Toast.makeText(this, "Wifi off !!", Toast.LENGTH_LONG).show();
	}

	public void wifiToggle(boolean on_or_off) {
		WifiManager wifim = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// Uses its own local manager rather than the wifim field that scanning reads.
		wifim.setWifiEnabled(on_or_off);
	}

	public class WifiReceiver extends BroadcastReceiver{
		/**
		 * Runs for each scan-results broadcast, using the wifim field set before registration. It
		 * records BSSIDs not yet in wifidata, then toasts every result of the scan, new or not,
		 * separated by blank lines.
		 */
		public void onReceive(Context c, Intent intent ){
			StringBuffer sb = new StringBuffer();
			List<ScanResult> result_list = wifim.getScanResults();

			for ( int i = 0; i < result_list.size(); i++){
				
				if (!wifidata.containsKey(result_list.get(i).BSSID)) {
					wifidata.put(result_list.get(i).BSSID, result_list.get(i));

					String s = "SSID => " + result_list.get(i).SSID + "<br />" +
							"BSSID => "+ result_list.get(i).BSSID + "<br />" +
							"capabilities => "+ result_list.get(i).capabilities;
				}
				
				sb.append("*");
				sb.append(result_list.get(i).toString());
				sb.append("\n\n");
			}
			Toast.makeText(c, sb.toString(), Toast.LENGTH_LONG).show();
		}
	}

}
