/*
 * Wraps fingerprint authenticator operations as numbered commands sent through the shared
 * MiFxTunnel instance. Each operation builds a byte payload and passes it to invokeCommand with a
 * command id from 701 to 706. The reply handler it supplies discards the reply, so none of these
 * methods returns a result. The only path back to the caller is the CallbackBase passed to
 * setNotify, which is registered with the tunnel. Every command method does nothing while the
 * tunnel reference is null.
 */
package com.ralvatra.optical.extension.mifxtunnel;

import com.ralvatra.optical.extension.FLog;

import java.util.ArrayList;

public class IFingerprintAuthenticator {
    /**
     * Cached instance handed out by getService, created on the first request.
     */
    static IFingerprintAuthenticator instance = null;
    private CallbackBase mCallback;
    /**
     * Static, so all instances share it; every constructor call overwrites it with
     * MiFxTunnel.getInstance().
     */
    static MiFxTunnel mService;
    private static final String LOG_TAG = IFingerprintAuthenticator.class.getSimpleName();

    public static IFingerprintAuthenticator getService() {
        if (instance == null)
            instance = new IFingerprintAuthenticator();
        return instance;
    }

    /**
     * Public, so callers may also construct directly, and each such construction reassigns the
     * shared static tunnel reference.
     */
    public IFingerprintAuthenticator() {
        mService = MiFxTunnel.getInstance();
    }

    public void verifyUser(ArrayList<Byte> fakeUserId, ArrayList<Byte> templateId) {
        if (mService != null) {
            ArrayList<Byte> cmdContent = new ArrayList<>();
            // The payload is the user id bytes immediately followed by the template id bytes, with
            // no length or separator between the two parts.
            cmdContent.addAll(fakeUserId);
            cmdContent.addAll(templateId);
            mService.invokeCommand(701, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                }
            });
        }
    }

    /**
     * Like authenticate, enumerate and cancel, this sends an empty payload and ignores whatever
     * the reply contains.
     */
    public void enroll() {
        if (mService != null) {
            ArrayList<Byte> cmdContent = new ArrayList<>();
            mService.invokeCommand(702, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                }
            });
        }
    }

    public void authenticate() {
        if (mService != null) {
            ArrayList<Byte> cmdContent = new ArrayList<>();
            mService.invokeCommand(703, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                }
            });
        }
    }

    public void enumerate() {
        if (mService != null) {
            ArrayList<Byte> cmdContent = new ArrayList<>();
            mService.invokeCommand(704, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                }
            });
        }
    }

    public void remove(int templateId) {
        if (mService != null) {
            ArrayList<Byte> cmdContent = new ArrayList<>();
            // The template id, converted by types.intToByteArrayBuffer, forms the whole payload.
            cmdContent.addAll(types.intToByteArrayBuffer(templateId));
            FLog.e(LOG_TAG, "IFingerprintAuthenticator remove id =" + templateId);
            mService.invokeCommand(705, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                }
            });
        }
    }

    public void cancel() {
        if (mService != null) {
            ArrayList<Byte> cmdContent = new ArrayList<>();
            mService.invokeCommand(706, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                }
            });
        }
    }

    /**
     * The callback is stored even when the tunnel is null, but it is registered only when the
     * tunnel is present.
     */
    public void setNotify(CallbackBase callback) {
        mCallback = callback;
        if (mService != null) {
            mService.registerCallback(mCallback);
        }
    }
}
