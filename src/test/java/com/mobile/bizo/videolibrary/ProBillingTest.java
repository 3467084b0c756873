/*
 * Exercises the pro-version purchase paths of the main activity under Robolectric, with purchases
 * signed by RSA keys made on the spot so that the app's signature check can be driven both ways.
 * The key, signing and JSON helpers build purchases for the Security check and for the billing
 * client's purchase-flow queue. The start and click helpers idle the main looper after acting, so
 * that callbacks the billing client posts have run before any assertion. setUp and tearDown
 * bracket every test: the default locale is restored and the billing test data is cleared, because
 * one test changes the locale and the billing records are static.
 */
package com.mobile.bizo.videolibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.android.billingclient.api.BillingTestData;
import com.android.billingclient.api.Purchase;
import com.android.vending.billing.util.Security;
import com.mobile.bizo.loop.LoopVideoEditor;
import com.mobile.bizo.loop.TestEnv;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Locale;

/** Jobs 50-54 and 56: pro and upgrade dialogs, billing restore, purchase checks, auto-purchase, batch code. */
@RunWith(RobolectricTestRunner.class)
public class ProBillingTest {
	private static final String UPGRADE_SKU = "proversion";
	private Locale locale;

	@Before
	public void setUp() throws Exception {
		// Saved here so tearDown can put it back after
		// autoPurchaseWaitsForConsentThenRefusesBadSignature switches to a German locale.
		locale = Locale.getDefault();
		TestEnv.installFFmpeg(app());
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
		// The billing client keeps the queued purchases and the launched products in static lists,
		// so without this a queued purchase or a launch count would carry over into the next test.
		BillingTestData.clear();
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	private static KeyPair newKeys() throws Exception {
		// Each call makes a new 2048-bit pair, so a signature from one call's private key does not
		// verify under another call's public key.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	private static String sign(KeyPair keys, String data) throws Exception {
		// The signature is SHA1withRSA over the UTF-8 bytes, Base64-encoded;
		// securityAcceptsOnlyDataSignedWithTheKey shows Security.verifyPurchase accepting exactly
		// this form.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	private static String publicKey(KeyPair keys) {
		// getEncoded gives the X.509 form of the RSA public key, Base64-encoded here as
		// verifyPurchase expects it.
		return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	private static String purchaseJson(String token) {
		// Example: token "token1" gives
		// {"productId":"proversion","purchaseState":0,"purchaseToken":"token1"}, while a null
		// token leaves the purchaseToken field out entirely, which is the case the emulation check
		// flags.
		return "{\"productId\":\"" + UPGRADE_SKU + "\",\"purchaseState\":0" + (token != null ? ",\"purchaseToken\":\"" + token + "\"" : "") + "}";
	}

	/** Well formed, but signed with a key that is not the app's, as a forged store answer would be. */
	private static Purchase foreignPurchase() throws Exception {
		String json = purchaseJson("token1");
		// The fresh key pair is not the app's key, so the app's verification logs a signature
		// failure instead of unlocking.
		return new Purchase(json, sign(newKeys(), json));
	}

	private static LoopVideoEditor start(Intent intent) {
		// setup() drives the activity through create, start and resume; the idle that follows runs
		// tasks already posted to the main looper, such as the billing client's connection
		// callback.
		LoopVideoEditor activity = Robolectric.buildActivity(LoopVideoEditor.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		return activity;
	}

	private static boolean signatureRefused() {
		// The refusal leaves no state behind, so it is detected from the log message the billing
		// activity writes under its tag.
		return ShadowLog.getLogsForTag("BillingLibActivity").stream().anyMatch(item -> item.msg.equals("VerifyPurchase: signature failed"));
	}

	private static void click(AlertDialog dialog, int button) {
		// Idling after the click runs whatever the button posted, for example the billing client's
		// purchase result.
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void securityAcceptsOnlyDataSignedWithTheKey() throws Exception {
		KeyPair keys = newKeys();
		String json = purchaseJson("token1");
		String signature = sign(keys, json);
		assertTrue(Security.verifyPurchase(publicKey(keys), json, signature));
		assertFalse(Security.isLVLEmulationDetected(publicKey(keys), json, signature));

		// Each of these three checks changes one input (the data, the key, the signature), and any
		// single change has to make verification fail.
		assertFalse(Security.verifyPurchase(publicKey(keys), json.replace("token1", "token2"), signature));
		assertFalse(Security.verifyPurchase(publicKey(newKeys()), json, signature));
		assertFalse(Security.verifyPurchase(publicKey(keys), json, "AAAA"));
		assertFalse(Security.verifyPurchase(((VideoLibraryApp) app()).getSecondaryUrl(), json, signature));
		// A signed purchase without a store token is an emulator's.
		String noToken = purchaseJson(null);
		assertTrue(Security.isLVLEmulationDetected(publicKey(keys), noToken, sign(keys, noToken)));
	}

	@Test
	public void upgradeDialogBuyRunsThePurchaseAndRefusesABadSignature() throws Exception {
		BillingTestData.completeNextFlowWith(foreignPurchase());
		LoopVideoEditor activity = start(new Intent());

		activity.showUpgradeDialog(true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(com.mobile.bizo.applibrary.R.string.lib_upgrade_title), shadowOf(dialog).getTitle().toString());
		click(dialog, AlertDialog.BUTTON_POSITIVE);

		// One entry means the Buy button reached launchBillingFlow exactly once.
		assertEquals("the store's purchase flow ran", 1, BillingTestData.launchedProducts().size());
		assertTrue(signatureRefused());
		assertFalse(UsageStore.isFullVersion(activity));
		// The latest dialog is still the upgrade dialog, so the refused purchase did not open any
		// later dialog.
		assertSame("no unlock confirmation", dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void upgradeDialogBuyReachesTheStoreAndEndsUnpaid() {
		LoopVideoEditor activity = start(new Intent());
		activity.showUpgradeDialog(true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Buy: the product is asked for and the store's purchase screen opens ...
		boolean storeOpened = false;
		// Tasks run one at a time because launchBillingFlow posts its cancellation right away; a
		// full idle would run that too and the in-progress state would never be seen.
		while (!storeOpened && !shadowOf(Looper.getMainLooper()).isIdle()) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			storeOpened = activity.isPurchaseFlowInProgress();
		}
		assertTrue(storeOpened);
		// ... and the user leaves it without paying.
		ShadowLooper.idleMainLooper();
		assertFalse(activity.isPurchaseFlowInProgress());
		// A user cancel has to end quietly, without the launch-error toast.
		assertFalse(ShadowToast.showedToast(activity.getString(AppResources.StringResources.purchaseLaunchError)));
		assertFalse(UsageStore.isFullVersion(activity));
	}

	@Test
	public void batchCodeFromUpgradeDialogIsRefused() {
		LoopVideoEditor activity = start(new Intent());
		activity.showUpgradeDialog(true);
		// The neutral button of the upgrade dialog opens the batch-code entry dialog, whose view
		// is the EditText filled below.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);

		AlertDialog batchDialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(batchDialog).getView()).setText("CODE123");
		click(batchDialog, AlertDialog.BUTTON_POSITIVE);
		// The code is refused with the server-error message and the app stays unpaid.
		assertEquals(activity.getString(AppResources.StringResources.batchServerError), ShadowToast.getTextOfLatestToast());
		assertFalse(UsageStore.isFullVersion(activity));
	}

	@Test
	public void proDialogControls() {
		// The controller is kept, unlike in start, so that the activity can be re-created later in
		// this test.
		ActivityController<LoopVideoEditor> controller = Robolectric.buildActivity(LoopVideoEditor.class).setup();
		ShadowLooper.idleMainLooper();
		LoopVideoEditor activity = controller.get();
		activity.showProDialogDefault(true, false);
		ProDialog dialog = activity.proDialog;
		assertTrue(dialog.isShowing());

		dialog.findViewById(AppResources.IdResources.proLearnMoreText).performClick();
		// Learn more and the details back button switch the same dialog between its details view
		// and its main view.
		assertTrue(dialog.isDetailsVisible());
		dialog.findViewById(AppResources.IdResources.proDetailsBackButton).performClick();
		assertFalse(dialog.isDetailsVisible());

		// Loop sells no subscription: the store finds nothing to buy and the user is told.
		dialog.findViewById(AppResources.IdResources.proSubscribeButton).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(activity.getString(AppResources.StringResources.purchaseLaunchError), ShadowToast.getTextOfLatestToast());

		// An open dialog comes back after the screen is re-created.
		controller.recreate();
		ShadowLooper.idleMainLooper();
		LoopVideoEditor recreated = controller.get();
		// A different instance proves the dialog was built again for the new activity and was not
		// carried over with the old one.
		assertNotSame(dialog, recreated.proDialog);
		assertTrue(recreated.proDialog.isShowing());
		recreated.proDialog.findViewById(AppResources.IdResources.proCloseButton).performClick();
		assertFalse(recreated.proDialog.isShowing());
	}

	@Test
	public void restoreRevokesStoreUnlockWithoutPurchasesButKeepsPermanentOne() {
		// Marks the app as unlocked by the store without the permanent flag; the restore at
		// startup then finds an empty purchase list and takes the unlock back.
		UsageStore.setFullVersionUnlessPermanent(app(), true);
		ActivityController<LoopVideoEditor> controller = Robolectric.buildActivity(LoopVideoEditor.class).setup();
		ShadowLooper.idleMainLooper();
		assertFalse(UsageStore.isFullVersion(app()));

		UsageStore.setPermanentFullVersion(app(), true);
		// A pause and resume cycle runs while the permanent flag is set, and the full version must
		// survive it.
		controller.pause().resume();
		ShadowLooper.idleMainLooper();
		assertTrue(UsageStore.isFullVersion(app()));
	}

	@Test
	public void autoPurchaseWaitsForConsentThenRefusesBadSignature() throws Exception {
		// With a German locale a consent dialog is shown, so the auto-purchase has to wait until
		// it is answered.
		Locale.setDefault(Locale.GERMANY);
		BillingTestData.completeNextFlowWith(foreignPurchase());
		// The extra asks the activity to offer the pro purchase as soon as it starts.
		LoopVideoEditor activity = start(new Intent().putExtra(VideoEditor.AUTOLOAD_PRO_BUY_EXTRA, VideoEditor.AUTOLOAD_PRO_BUY_VALUE));
		assertTrue("no purchase before consent", BillingTestData.launchedProducts().isEmpty());

		// Accepting the offered dialog leads to the consent dialog, not to the store.
		click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		AlertDialog gdprDialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(gdprDialog.isShowing());
		// the answers themselves: MainMenuTest.consentAnswersAreStoredAndNotAskedAgain
		click(gdprDialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("the purchase flow ran after consent", 1, BillingTestData.launchedProducts().size());
		assertTrue(signatureRefused());
		// The auto-purchase request is marked as handled, so a later start won't offer it again.
		assertFalse(UsageStore.isAutoloadProBuyHandlingNeeded(activity));
		assertFalse(UsageStore.isFullVersion(activity));
	}
}
