/*
 * Receiver for tunnel events, each carrying a command id, event code and bytes.
 */
package com.ralvatra.optical.extension.mifxtunnel;

import java.util.ArrayList;

public interface CallbackBase {
    public void onCallback(int cmdId, int event, ArrayList<Byte> data);
};
