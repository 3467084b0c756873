/*
 * Abstract BatchActivity subclass that declares no members of its own.
 */
package com.mobile.bizo.mail;

import com.mobile.bizo.key.BatchActivity;

public abstract class MailActivity extends BatchActivity {
}
