package com.mobile.bizo.key;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.mobile.bizo.applibrary.R;
import com.mobile.bizo.billing.BillingLibActivity;
import com.mobile.bizo.common.Util;

/**
 * Base for activities that offer unlocking through the batch API. In this class every unlock
 * attempt ends in a failure report with API_NOT_AVAILABLE.
 */
public abstract class BatchActivity extends BillingLibActivity {
	protected static final int BATCH_VERIFYING_UNLOCK_DIALOG_ID = 1723948106;
	
	public enum FailReason {
		NETWORK_ERROR, INVALID_CODE, MISMATCH_CONDITIONS, API_NOT_AVAILABLE, UNEXPECTED_ERROR
	}
	
	private ProgressDialog verifyingUnlockKeyDialog;
	
	/**
	 * Batch counts as enabled only when getBatchKey returns a non-null key. The base getBatchKey
	 * returns null, so a subclass must override it.
	 */
	protected boolean isBatchEnabled() {
		return getBatchKey() != null;
	}
	
	/**
	 * Returns the key for the batch API
	 * 
	 * @return key string, or null when batch is disabled
	 */
	protected String getBatchKey() {
		return null;
	}
	
	/**
	 * Returns whether restore of batch offers is needed
	 * 
	 * @return true if restore is needed, otherwise false
	 */
	protected boolean isBatchRestoreNeeded() {
		return true;
	}
	
	protected void onBatchFeatureRestoreNeeded() {}
	
	protected void restoreBatchOffers() {}
	
	protected String getBatchVeryfingMessage() {
		return getString(R.string.batch_verifying_unlock_key);
	}
	
	/**
	 * NETWORK_ERROR shows the connection message. INVALID_CODE and MISMATCH_CONDITIONS show the
	 * key message. API_NOT_AVAILABLE, UNEXPECTED_ERROR and any other value fall through to the
	 * server message.
	 */
	protected void handleBatchError(FailReason failReason) {
		if(failReason == FailReason.NETWORK_ERROR) {
			onBatchConnectionError();
		} else if(failReason == FailReason.INVALID_CODE || failReason == FailReason.MISMATCH_CONDITIONS) {
			onBatchKeyError();
		} else {
			onBatchServerError();
		}
	}
	
	protected void onBatchConnectionError() {
		showToastOnUI(getString(R.string.batch_connection_error));
	}
	
	protected void onBatchFeatureUnlocked(String featureName, boolean restoredPurchase) {
		showToastOnUI(getString(R.string.batch_feature_unlocked) + " featureName=" + featureName + ", restored=" + restoredPurchase);
	}
	
	protected void onBatchKeyError() {
		showToastOnUI(getString(R.string.batch_key_error));
	}
	
	protected void onBatchServerError() {
		showToastOnUI(getString(R.string.batch_server_error));
	}
	
	/**
	 * Synchronized on the activity instance, so concurrent callers build their dialogs one at a
	 * time.
	 */
	public synchronized void showBatchUnlockDialog(final boolean restoreNeeded, final BatchUnlockListener listener) {
		final EditText editText = new EditText(this);
		final AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.batch_unlock_dialog_title).setMessage(R.string.batch_unlock_dialog_message).setView(editText).setPositiveButton(R.string.batch_unlock_dialog_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				String unlockKey = editText.getText().toString();
				if(unlockKey == null) {
					unlockKey = "";
				}
				// The entered code is not checked. The outcome is always API_NOT_AVAILABLE, which
				// the default handler routes to onBatchServerError.
				FailReason failReason = FailReason.API_NOT_AVAILABLE;
				boolean invokeDefaultHandler = true;
				if(listener != null) {
					// A listener returning true takes over the error and suppresses the default
					// toast. A false return, or no listener, falls back to handleBatchError.
					invokeDefaultHandler = !listener.onUnlockFailed(unlockKey, failReason);
				}
				if(invokeDefaultHandler) {
					handleBatchError(failReason);
				}
			}
		}).setNegativeButton(R.string.batch_unlock_dialog_cancel, null).create();
		dialog.show();
		Util.fixAlertDialogButtonsPosition(dialog);
	}
	
	/**
	 * Reports the failure synchronously on the caller's thread. The listener's return value is
	 * ignored, so no default handler runs here. With a null listener nothing is reported at all.
	 */
	public void unlockWithBatchCodeAsync(String unlockCode, boolean restoreNeeded, BatchUnlockListener listener) {
		if(listener != null) {
			listener.onUnlockFailed(unlockCode, FailReason.API_NOT_AVAILABLE);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		// Non-cancelable spinner, so neither back nor an outside tap dismisses it. The text comes
		// from getBatchVeryfingMessage, which subclasses may override.
		if(id == BATCH_VERIFYING_UNLOCK_DIALOG_ID) {
			verifyingUnlockKeyDialog = new ProgressDialog(this);
			verifyingUnlockKeyDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			verifyingUnlockKeyDialog.setCanceledOnTouchOutside(false);
			verifyingUnlockKeyDialog.setCancelable(false);
			verifyingUnlockKeyDialog.setIndeterminate(true);
			verifyingUnlockKeyDialog.setMessage(getBatchVeryfingMessage());
			
			return verifyingUnlockKeyDialog;
		}
		
		return super.onCreateDialog(id, args);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	public interface BatchUnlockListener {		
		/**
		 * Method called when some feature was successfully unlocked
		 * 
		 * @param unlockCode unlock code used to unlock
		 */
		void onUnlockSuccess(String unlockCode);
		
		/**
		 * Method called when some feature cannot be unlocked
		 * 
		 * @param unlockCode unlock code used to unlock
		 * @return true if error was handled, otherwise false
		 */
		boolean onUnlockFailed(String unlockCode, FailReason failReason);
		
		/**
		 * Method called when some feature can be unlocked only via restore
		 * 
		 * @param featureName name of feature which can be unlocked via restore
		 */
		void onRestoreNeeded(String featureName);
	}

}
