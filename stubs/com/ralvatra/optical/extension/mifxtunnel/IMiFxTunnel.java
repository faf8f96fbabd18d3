/*
 * Stand-in for the fingerprint sensor's vendor service interface (a device service that is not
 * rebuilt here): the calls MiFxTunnel makes on it.
 */
package com.ralvatra.optical.extension.mifxtunnel;

import android.os.RemoteException;

import java.util.ArrayList;

public interface IMiFxTunnel {

    interface invokeCommandCallback {
        void onValues(int status, ArrayList<Byte> bytes);
    }

    /**
     * The service of this machine: the stand-in for the vendor service.
     */
    static IMiFxTunnel getService() throws RemoteException {
        return VendorServiceStandIn.INSTANCE;
    }

    void setNotify(IMiFxTunnelCallback callback) throws RemoteException;

    void invokeCommand(int cmdId, ArrayList<Byte> bytes, invokeCommandCallback callback)
            throws RemoteException;
}
