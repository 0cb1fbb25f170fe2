/*
 * Turns the alarm intent built by SSLocalPush into the same extras a remote push carries, so
 * PushMessage and PushNotifier treat both alike.
 */
package kr.co.sysavan.sspush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the alarm of a local push, drops it from the scheduled list and shows it as a
 * notification. The push_msg extra reaches the activity the notification opens.
 */
public class LocalPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra("local_push_id", 0);
        // Removed first, so the stored list drops the push even when the message is empty and
        // nothing is posted.
        SSLocalPush.remove(context, id);

        Bundle extras = new Bundle();
        extras.putString("push_msg", intent.getStringExtra("push_msg"));
        extras.putString("push_extra", intent.getStringExtra("push_extra"));
        // The id names this firing, so handlePush does not take it for a repeat of the last push.
        extras.putString("push_id", "local_" + id + "_" + intent.getLongExtra("local_push_time", 0));

        PushMessage msg = new PushMessage();
        // parse returns false for an empty message, and then nothing is shown.
        if (msg.parse(context, extras)) {
            PushNotifier.handlePush(context, msg, id, extras, null);
        }
    }
}
