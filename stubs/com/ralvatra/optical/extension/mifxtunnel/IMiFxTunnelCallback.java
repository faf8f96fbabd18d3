/*
 * Stand-in for the fingerprint sensor's vendor service callback interface (a device service that
 * is not rebuilt here): the service sends its events through it.
 */
package com.ralvatra.optical.extension.mifxtunnel;

import java.util.ArrayList;

public interface IMiFxTunnelCallback {

    void onMessage(long requestId, int cmdId, int event, ArrayList<Byte> bytes);

    abstract class Stub implements IMiFxTunnelCallback {
    }
}
