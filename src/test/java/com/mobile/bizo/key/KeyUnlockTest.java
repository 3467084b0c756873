/*
 * Drives the key unlock of LoopVideoEditor under Robolectric. One test types keys into the unlock
 * dialog: a malformed key gets a toast and the dialog stays open, while a well-formed key brings a
 * progress dialog and then the server's refusal toast. The other test points the async unlock at a
 * local socket and re-creates the activity while the request hangs. It then answers and checks
 * that the late result still closes the new activity's progress dialog and shows its toast.
 * Results arrive off the test thread, so both tests poll the main looper for the toast.
 */
package com.mobile.bizo.key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.provider.Settings;
import android.widget.EditText;

import com.mobile.bizo.loop.LoopVideoEditor;
import com.mobile.bizo.loop.TestEnv;
import com.mobile.bizo.videolibrary.UsageStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Job 55: unlocking with a key through the key server (at its default address, the maker's server stand-in), which refuses every key. */
@RunWith(RobolectricTestRunner.class)
public class KeyUnlockTest {
	/**
	 * Toast expected when the server refuses a key; waitForToast compares with equals, so it must
	 * match the app's text exactly.
	 */
	private static final String KEY_REFUSED = "Your key is incorrect or inactive.";

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each LoopVideoEditor built below starts with ffmpeg
		// installed.
		TestEnv.installFFmpeg(RuntimeEnvironment.getApplication());
		// Every device has an id, which the key server binds the unlock to.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5e2a9c41d07b3f86");
	}

	/**
	 * Polls every 50 ms until the newest toast has exactly this text, idling the main looper each
	 * round so work posted by the background request runs. The test fails after 60 s. Only the
	 * latest toast is read, so a match replaced by a newer toast between polls is missed.
	 */
	private static void waitForToast(String text) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		while (!text.equals(ShadowToast.getTextOfLatestToast())) {
			assertTrue("no toast \"" + text + "\"", System.currentTimeMillis() < end);
			Thread.sleep(50);
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Runs the queued main-thread work after the click, so the toast and dialog state it causes
	 * are seen by the next assert.
	 */
	private static void clickOk(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void keyDialogRefusesMalformedKeyAndShowsServerRefusal() throws Exception {
		LoopVideoEditor activity = Robolectric.buildActivity(LoopVideoEditor.class).setup().get();
		ShadowLooper.idleMainLooper();
		// The sixth argument is the text shown for a malformed key; the two nulls leave the server
		// at its default address.
		activity.showKeyUnlockDialog("loop", "Unlock", "Type your key:", "Ok", "Cancel", "Malformed key", null, null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's custom view is the key field itself, hence the cast.
		EditText keyField = (EditText) shadowOf(dialog).getView();

		// A key with a dash fails the local check: the toast shows and no progress dialog replaces
		// the key dialog.
		keyField.setText("AB-12");
		clickOk(dialog);
		assertEquals("Malformed key", ShadowToast.getTextOfLatestToast());
		assertTrue("stays open for correction", dialog.isShowing());

		// The same characters with spaces around them pass the check, so the dialog closes and the
		// request starts.
		keyField.setText(" AB12 ");
		clickOk(dialog);
		assertFalse(dialog.isShowing());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		waitForToast(KEY_REFUSED);
		assertFalse(progress.isShowing());
		assertFalse(UsageStore.isFullVersion(activity));
	}

	@Test
	public void keyTaskResultReachesRecreatedActivity() throws Exception {
		// a server that takes the request and answers only when the test lets it, with an error status
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(30000);
			ActivityController<LoopVideoEditor> controller = Robolectric.buildActivity(LoopVideoEditor.class).setup();
			ShadowLooper.idleMainLooper();
			LoopVideoEditor first = controller.get();
			// True means the request was started; the last argument sends it to the local socket
			// instead of the default server.
			assertTrue(first.unlockWithKeyAsync("loop", "AB12", null, "http://localhost:" + server.getLocalPort() + "/cgi/KeyModule"));
			// The accepted socket is held without an answer, so the request is still pending
			// during the re-creation.
			try (Socket request = server.accept()) {
				controller.recreate();
				ShadowLooper.idleMainLooper();
				// A new activity instance must still show the progress dialog of the running
				// request.
				assertNotSame(first, controller.get());
				Dialog progress = ShadowDialog.getLatestDialog();
				assertTrue(progress instanceof ProgressDialog && progress.isShowing());

				// An empty 503 response; the app reports it as the server not responding.
				request.getOutputStream().write("HTTP/1.1 503 Unavailable\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				// Ending the output closes the response, so the client reads it at once instead of
				// waiting for the socket timeout.
				request.shutdownOutput();
				waitForToast("Server didn't respond. Try again later or contact us if problem persists.");
				assertFalse(progress.isShowing());
			}
		}
	}
}
