/*
 * Grants a time-limited subscription promo to new users and shows its remaining time as hh:mm:ss.
 * applyNewUserPromo turns a remote hour count into a duration and stores it in UsageStore.
 * startPromoCountdown reads the stored end time back and drives a TextView from it.
 */
package com.mobile.bizo.videolibrary;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.mobile.bizo.common.FirebaseHelper;

public class NewUserPromoHelper {

    public static void applyNewUserPromo(Context context) {
        // Only the first three launches qualify, and only while no end time is stored, so later
        // calls never restart an existing promo; e.g. 24 remote hours store 86,400,000 ms.
        if (UsageStore.getAppLaunchCount(context) <= 3) {
            long fcmSubsTime = FirebaseHelper.getFCMLong(context, "new_user_promo_sub_hours", 0L);
            if(fcmSubsTime > 0 && UsageStore.getNewUserPromoSubscriptionEndTime(context) <= 0) {
                UsageStore.setNewUserPromoSubscriptionDuration(context, (fcmSubsTime * 60 * 60 * 1000));
            }
        }
    }

    public static CountDownTimer startPromoCountdown(Context context, final TextView textView) {
        return startCountdown(UsageStore.getNewUserPromoSubscriptionEndTime(context), textView);
    }

    public static CountDownTimer startCountdown(long endTime, final TextView textView) {
        // The floor of one second keeps an already expired end time from giving a zero or negative
        // timer. Ticks come every 100 ms.
        long diffToEnd = Math.max(1000, endTime - System.currentTimeMillis());

        return new CountDownTimer(diffToEnd, 100) {

            @Override
            public void onTick(long millisUntilFinished) {

                if(textView != null) {
                    long modMillis = Math.max(0, millisUntilFinished);
                    // Example: 3,723,500 ms gives 1 h, 2 min, 3 s, shown as "01:02:03". Hours are
                    // not wrapped, so 100 hours or more show three digits.
                    int seconds = (int) (modMillis / 1000) % 60;
                    long minutes = (modMillis / (1000 * 60) % 60);
                    long hours = (modMillis / (1000 * 60 * 60));

                    String text = String.format("%02d:%02d:%02d", (int) hours, (int) minutes, seconds);
                    // About ten ticks fall within each second, so the text is set only when the
                    // displayed second actually changes.
                    if (!text.equals(textView.getText())) {
                        textView.setText(text);
                    }
                }
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }
}
