/*
 * Lazily created singleton that forwards Message objects to a single Android Handler.
 */
package jp.co.bririnix.android.connect.net;

import android.os.Handler;
import android.os.Message;

public class ReceiveController {

    Handler responseHandler = null;
    static ReceiveController instance;

    private ReceiveController() {

    }

    public static ReceiveController getInstance() {
        if (instance == null) {
            instance = new ReceiveController();
        }
        return instance;
    }

    public void setHandler(Handler _handler) {
        responseHandler = _handler;
    }

    /**
     * Messages sent while no handler is set are dropped silently.
     */
    public void sendMessage(Message _msg) {
        if (responseHandler != null) {
            responseHandler.sendMessage(_msg);
        }
    }

}
