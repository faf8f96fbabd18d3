/*
 * Lazily created singleton around the IMiFxTunnel service. The constructor fetches the service and
 * empties the listener list, and every getInstance call re-registers mCallback so that service
 * messages fan out to the registered CallbackBase objects. invokeCommand sends a command id with a
 * byte payload and passes the reply to the caller's callback. A RemoteException during setup or
 * notify leaves mService null, after which notify and commands do nothing.
 */
package com.ralvatra.optical.extension.mifxtunnel;

import android.os.RemoteException;

import com.ralvatra.optical.extension.FLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MiFxTunnel {

    private static MiFxTunnel mMiFxTunnel;
    private IMiFxTunnel mService;
    /**
     * Fans every tunnel message out to the callbacks registered when it arrives, in registration
     * order; the list is copied on change, so the app thread may change it meanwhile. The log line
     * runs once per listener.
     */
    private IMiFxTunnelCallback mCallback = new IMiFxTunnelCallback.Stub() {
        @Override
        public void onMessage(long requestId, int cmdId, int event, ArrayList<Byte> bytes) {

            for (CallbackBase callback : list) {
                callback.onCallback(cmdId, event, bytes);
                FLog.e("MiFxTunnel", (" onMessage success to get cmdId " + event));
            }

        }
    };
    private List<CallbackBase> list = new CopyOnWriteArrayList<CallbackBase>();

    public interface invokeCommandCallback {
        void onValues( int status, ArrayList<Byte> bytes);
    }

    public static MiFxTunnel getInstance() {
        if (mMiFxTunnel == null) {
            mMiFxTunnel = new MiFxTunnel();
        }
        // Runs on every call, not only on creation, so each getInstance hands mCallback to the
        // service again.
        mMiFxTunnel.setNotify();
        return mMiFxTunnel;
    }

    private MiFxTunnel() {
        try {
            mService = IMiFxTunnel.getService();
            unregisterCallbackAll();
            FLog.e("MiFxTunnel", "success to get IMiFxTunnel");

        } catch (RemoteException e) {
            FLog.e("MiFxTunnel", "Failed to get IMiFxTunnel");
        }

    }

    public void setNotify() {
        try {
            FLog.e("MiFxTunnel", "re-setNotify to IMiFxTunnel");
            if (mService != null) {
                mService.setNotify(mCallback);
            }
        } catch (RemoteException e) {
            // With the service dropped, later invokeCommand calls silently do nothing, and nothing
            // in this class fetches the service again.
            mService = null;
        }
    }

    public void registerCallback(CallbackBase cb) {
        for (int i = 0; i < list.size(); i++) {
            // Compares by identity, so an equal but distinct object is still added, while the same
            // object added twice is ignored.
            if (cb == list.get(i)) {
                FLog.e("MiFxTunnel", "CB already registered, just ignore it!!!!");
                return;
            }
        }
        list.add(cb);
        FLog.e("MiFxTunnel", ("registerCallback list.size = " + list.size()));
    }

    public void unregisterCallback(CallbackBase cb) {
        for (int i = 0; i < list.size(); i++) {
            if (cb == list.get(i)) {
                list.remove(i);
            }
        }
        FLog.e("MiFxTunnel", ("unregisterCallback list.size = " + list.size()));
    }

    public void unregisterCallbackAll() {
        list.clear();
        FLog.e("MiFxTunnel", ("unregisterCallbackAll list.size = " + list.size()));
    }

    public void invokeCommand(int cmdId, ArrayList<Byte> bytesbuf, final invokeCommandCallback callback) {
        // Copied to a local so that setNotify clearing mService between the null check and the
        // call cannot cause a null dereference.
        IMiFxTunnel service = mService;
        if (service != null) {
            try {
                // When the service is missing or throws, the caller's callback is never invoked,
                // so code waiting on it gets no reply.
                service.invokeCommand(cmdId, bytesbuf, new IMiFxTunnel.invokeCommandCallback() {
                    @Override
                    public void onValues( int status,ArrayList<Byte> bytes) {
                        callback.onValues(status, bytes);
                    }
                });
            } catch (RemoteException e) {
            }
        }
    }
}
