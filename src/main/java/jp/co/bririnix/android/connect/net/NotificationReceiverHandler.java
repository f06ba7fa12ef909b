/*
 * Result handler for the notification-tap report; both callbacks are empty, so the report's
 * success or failure has no effect.
 */
package jp.co.bririnix.android.connect.net;

class NotificationReceiverHandler extends HttpHandler {

    final NotificationReceiver receiver;

    NotificationReceiverHandler(final NotificationReceiver _receiver) {
        super();
        receiver = _receiver;

    }

    @Override
    public void onPostCompleted(String msg) {
    }

    @Override
    public void onPostFailed(String msg) {
    }
}
