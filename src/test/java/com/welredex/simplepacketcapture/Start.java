package com.welredex.simplepacketcapture;

import static com.welredex.simplepacketcapture.SimplePacketCaptureTest.radios;
import static com.welredex.simplepacketcapture.SimplePacketCaptureTest.tabs;
import static com.welredex.simplepacketcapture.SimplePacketCaptureTest.text;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric, the Android host here (mvn test -Dtest=Start): launches
 * SimplePacketCapture through onCreate, onStart and onResume, with CMD_PS at stubs/ps, and prints
 * what its Server tab shows. Not a test: the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		SimplePacketCapture app = SimplePacketCaptureTest.launch();
		System.out.println("Tabs:       " + String.join(" | ", tabs(app)));
		System.out.println("Status:     " + text(app, R.id.text_status));
		System.out.println("Log file:   " + app.getLogFilePath());
		System.out.println("Interfaces: " + String.join(", ", radios(app)));
	}
}
