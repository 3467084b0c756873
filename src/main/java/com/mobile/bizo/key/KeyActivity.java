/*
 * Validates an unlock key that the user types, then runs a KeyModuleTask through a KeyTaskManager
 * and turns the task's result into subclass hooks or toast messages. The shared keyTask field
 * holds the running task: it is set when a task starts, cleared when the listener reports a result
 * or cancellation, and returned from onRetainCustomNonConfigurationInstance. The next activity
 * instance reattaches that task in onCreate, so a task that is still running carries over when the
 * activity is recreated.
 */
package com.mobile.bizo.key;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.mobile.bizo.common.Util;
import com.mobile.bizo.key.KeyModuleTask.KeyModuleResult;
import com.mobile.bizo.mail.MailActivity;

import java.util.List;
import java.util.regex.Pattern;

public abstract class KeyActivity extends MailActivity {
	
	/**
	 * Error text used by the one-argument showKeyUnlockDialog overload; other overloads pass their
	 * own.
	 */
	public static final String MALFORMED_KEY_ERROR = "Malformed key. Make sure it's typed correctly.";
	
	/**
	 * Set from errorMsg each time a dialog is shown, so onMalformedKeyError always shows the text
	 * of the most recently shown dialog.
	 */
	private String malformedKeyText;
	private KeyModuleTask keyTask;
	private KeyTaskManager taskManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		taskManager = new KeyTaskManager(this, new KeyTaskListener() {
			@Override
			public void onResult(KeyTaskResult result) {
				if(result.isSuccess()) {
					// Successful data is compared against the two unlock constants; any other
					// success value triggers no hook.
					if(result.getData().equals(KeyModuleTask.KeyModuleResult.ALL_ITEMS_UNLOCKED)) {
						onUnlockAllItems();
					} else if(result.getData().equals(KeyModuleTask.KeyModuleResult.SOME_ITEMS_UNLOCKED)) {
						onUnlockSomeItems();
					}
				} else {
					KeyModuleResult result2 = (KeyModuleResult)result.getData();
					// A subclass that returns true from handleUnlockError suppresses the default
					// toasts; ordinals above 4 fall through with no message.
					if(!handleUnlockError(result2)){
						// Error results are dispatched by their position in KeyModuleResult
						switch(result2.ordinal()) {
							case 0:
								onServerError();
								break;
							case 1:
								onConnectionError();
								break;
							case 2:
								onDeviceError();
								break;
							case 3:
								onHashError();
								break;
							case 4:
								onKeyError();
								break;
						}
					}					
				}
				
				// Clearing the task here means a later configuration change retains null rather
				// than an already finished task.
				keyTask = null;
			}

			@Override
			public void onProgress(String status, Integer percent) {
				// Progress not used
			}

			@Override
			public void onCancelled() {
				keyTask = null;
			}
		});
		
		// After a configuration change, the task retained by the previous instance is attached to
		// this instance's manager and listener.
		if(getLastCustomNonConfigurationInstance() != null && getLastCustomNonConfigurationInstance() instanceof KeyModuleTask) {
			keyTask = (KeyModuleTask)getLastCustomNonConfigurationInstance();
			taskManager.attachTask(keyTask);
		}
	}
	
	@Override
	protected void onDestroy() {
		taskManager.release();
		
		super.onDestroy();
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The manager is released before the task is handed to the next instance, which attaches
		// it again in onCreate.
		taskManager.release();
		return keyTask;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if(taskManager != null && taskManager.isTaskRunning()) {
			taskManager.saveState();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		if(taskManager.isTaskRunning()) {
			// When a task is running, progress is pushed with null status and percent; this
			// listener's onProgress ignores both.
			taskManager.updateProgress(null, null);
		}
	}
	
	// ***** Unlock key Dialogs and methods *****
	
	public void showKeyUnlockDialog(String appId) {
		showKeyUnlockDialog(appId, "Unlock", "Type your key:", "Ok", "Cancel", MALFORMED_KEY_ERROR);
	}
	
	public boolean unlockWithKeyAsync(String appId, String key, String errorMsg, String serviceUrl) {
		
		// Returning false without starting a task keeps the dialog open, because the button
		// handler dismisses only on true.
		if(isUnlockKeyMalformed(key)) {
			onMalformedKeyError();
			return false;
		}

		final String id = appId;
		final String k = key;
		final String s = serviceUrl;
		// Only the key is trimmed; serviceUrl may be null when the shorter dialog overloads are
		// used.
		keyTask = new KeyModuleTask(this, id, k.trim(), s) {
			@Override
			protected void onAllItemsUnlocked() {
				// The task's unlock callbacks are routed to unlockAllItems and unlockSomeItems,
				// which do nothing unless a subclass overrides them.
				unlockAllItems();
			}

			@Override
			protected void onSomeItemsUnlocked(List<Integer> items) {
				unlockSomeItems(items);
			}
		};
		taskManager.startTask(keyTask);

		return true;
	}
	
	protected void unlockAllItems() {
		
	}
	
	protected void unlockSomeItems(List<Integer> items) {
		
	}
	
	public void showKeyUnlockDialog(String appId, String dialogTitle, String msg, String positiveButtonStr, String negativeButtonStr, String errorMsg) {
		showKeyUnlockDialog(appId, dialogTitle, msg, positiveButtonStr, negativeButtonStr, errorMsg, null);
	}
	
	public void showKeyUnlockDialog(String appId, String dialogTitle, String msg, String positiveButtonStr, String negativeButtonStr, String errorMsg, KeyDialogCustomizer dialogCustomizer) {
		showKeyUnlockDialog(appId, dialogTitle, msg, positiveButtonStr, negativeButtonStr, errorMsg, null, dialogCustomizer);
	}
	
	public void showKeyUnlockDialog(String appId, String dialogTitle, String msg, String positiveButtonStr, String negativeButtonStr, String errorMsg, String serviceUrl, KeyDialogCustomizer dialogCustomizer) {
		final String id = appId;
		final String s = serviceUrl;
		malformedKeyText = errorMsg;
		final EditText editText = new EditText(this);
		// The empty builder listener only creates the button; the real handler is set after
		// show(), so a click no longer closes the dialog automatically.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this).setTitle(dialogTitle).setMessage(msg).setView(editText).setPositiveButton(positiveButtonStr, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).setNegativeButton(negativeButtonStr, null);
		if(dialogCustomizer != null) {
			// The customizer can change the builder before the dialog is created and can change
			// the dialog again after it is shown.
			dialogCustomizer.configureBuilder(dialogBuilder);
		}
		final AlertDialog dialog = dialogBuilder.create();
		
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String key = editText.getText().toString();
				if(unlockWithKeyAsync(id, key, errorMsg, s)) {
					dialog.dismiss();
				}
			}
		});
		Util.fixAlertDialogButtonsPosition(dialog);
		if(dialogCustomizer != null) {
			dialogCustomizer.configureDialog(dialog);
		}
	}
	
	protected boolean handleUnlockError(KeyModuleResult errorCode) {
		return false;
	};
	
	protected boolean isUnlockKeyMalformed(String key) {
		// Validate key here

		Pattern p = Pattern.compile("[^a-zA-Z0-9]");
		// Examples: " ab12 " trims to "ab12" and passes; "ab-12" fails on '-'; "" fails on length;
		// "   " has length 3 and trims to "", so find is false and it passes.
		if(key == null || key.length() == 0 || p.matcher(key.trim()).find()) {
			return true;
		}
		return false;
	}
	
	protected void onMalformedKeyError() {
		showToast(malformedKeyText);
	}
	
	protected void onConnectionError() {
		showToast("Could not connect with server. Check your Internet connection.");
	}
	
	protected void onKeyError() {
		showToast("Your key is incorrect or inactive.");
	}
	
	protected void onDeviceError() {
		showToast("Your device is not supported. We are sorry.");
	}
	
	protected void onServerError() {
		showToast("Server didn't respond. Try again later or contact us if problem persists.");
	}
	
	protected void onHashError() {
		showToast("We are unable to verify your key. Please contact us.");
	}
	
	protected void onUnlockSomeItems() {
		showToast("Some items have been unlocked!");
	}
	
	protected void onUnlockAllItems() {
		showToast("All items are now unlocked!");
	}
	
	private void showToast(final String txt) {
		
		// Posting to the UI thread lets task callbacks on any thread call this method; the
		// application context is used for the toast.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Toast toast = Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_LONG);
				toast.show();
			}
		});		
	}

	public static interface KeyDialogCustomizer {
		void configureBuilder(AlertDialog.Builder builder);
		void configureDialog(AlertDialog dialog);
	}
}
