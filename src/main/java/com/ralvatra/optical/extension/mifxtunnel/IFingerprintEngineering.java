/*
 * Exposes engineering operations as commands 601 to 609 sent through MiFxTunnel: image size, image
 * subscription, image injection, capture, build information and finger control status. Query
 * methods fill a local object or the build_info field from the reply handler and return it after
 * invokeCommand. Start methods store their callback in a per-instance field and register it with
 * the tunnel, and the matching stop or unregister method removes that stored callback. getService
 * builds a fresh instance on every call, and each construction reassigns the static tunnel
 * reference. A stop call must therefore go to the same instance that started the operation, since
 * a new instance holds no stored callbacks.
 */
package com.ralvatra.optical.extension.mifxtunnel;

import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.engineering.EnhancedImageSize;

import java.util.ArrayList;

public class IFingerprintEngineering {
    private CallbackBase mIImageCaptureCallback;
    private CallbackBase mIImageInjectionCallback;
    static MiFxTunnel mService;
    private CallbackBase mImageSubscriptionCallback;
    private String build_info;
    private static final String LOG_TAG = IFingerprintEngineering.class.getSimpleName();

    /**
     * No caching: every call returns a new instance with empty callback fields.
     */
    public static IFingerprintEngineering getService() {
        return new IFingerprintEngineering();
    }

    IFingerprintEngineering() {
        mService = MiFxTunnel.getInstance();
    }

    public EnhancedImageSize getEnhanceImageSize() {
        final EnhancedImageSize size = new EnhancedImageSize();
        if (mService != null) {
            ArrayList<Byte> cmdContent = new ArrayList<>();
            mService.invokeCommand(601, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                    // Width is the int at offset 0 of the reply and height the int at offset 4. If
                    // the handler has not run when invokeCommand returns, the returned object
                    // keeps its constructed values.
                    size.mWidth = types.getIntFromArray(retContent, 0);
                    size.mHeight = types.getIntFromArray(retContent, 4);
                    FLog.e(LOG_TAG, "getEnhanceImageSize = " + size + " size.mWidth " + types.getIntFromArray(retContent, 0));
                }
            });
        }
        return size;
    }

    public void startImageSubscription(CallbackBase callback) {
        // Stored before the null check so stopImageSubscription on this same instance can later
        // unregister it.
        mImageSubscriptionCallback = callback;
        if (mService != null) {
            mService.registerCallback(callback);
            ArrayList<Byte> cmdContent = new ArrayList<>();
            mService.invokeCommand(602, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                }
            });
        }
    }

    public void stopImageSubscription() {
        if (mService != null) {
            // Unregisters the callback that startImageSubscription stored on this instance, then
            // sends command 603 with an empty payload.
            mService.unregisterCallback(mImageSubscriptionCallback);
            ArrayList<Byte> cmdContent = new ArrayList<>();
            mService.invokeCommand(603, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                }
            });
        }
    }

    public void startImageInjection(CallbackBase callback) {
        // Stored before the null check so stopImageInjection on this same instance can later
        // unregister it.
        mIImageInjectionCallback = callback;
        if (mService != null) {
            mService.registerCallback(callback);
            ArrayList<Byte> cmdContent = new ArrayList<>();
            mService.invokeCommand(604, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                }
            });
        }
    }

    public void stopImageInjection() {
        if (mService != null) {
            mService.unregisterCallback(mIImageInjectionCallback);
            ArrayList<Byte> cmdContent = new ArrayList<>();
            mService.invokeCommand(605, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                }
            });
        }
    }

    public void startCapture(CallbackBase callback, int image_type) {

        mIImageCaptureCallback = callback;
        if (mService != null) {
            mService.registerCallback(callback);
            ArrayList<Byte> cmdContent = new ArrayList<>();
            // image_type, converted by types.intToByteArrayBuffer, forms the whole payload.
            cmdContent.addAll(types.intToByteArrayBuffer(image_type));
            mService.invokeCommand(606, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                }
            });
        }
    }

    /**
     * Sends command 607 only; the capture callback stays registered until unregisterCallback
     * removes it.
     */
    public void cancelCapture() {
        if (mService != null) {
            ArrayList<Byte> cmdContent = new ArrayList<>();
            mService.invokeCommand(607, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                }
            });
        }
    }

    /**
     * Removes only the callback stored by startCapture, not the subscription or injection
     * callbacks.
     */
    public void unregisterCallback() {
        if (mService != null) {
            mService.unregisterCallback(mIImageCaptureCallback);
        }
    }

    public String getBuildInfo() {
        if (mService != null) {
            ArrayList<Byte> cmdContent = new ArrayList<>();
            mService.invokeCommand(608, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                    // Copies every reply byte, in order, into a primitive array and decodes it
                    // with the platform default charset; an empty reply yields an empty string.
                    byte[] bytes = new byte[retContent.size()];
                    for (int i = 0; i < retContent.size(); i++) {
                        bytes[i] = retContent.get(i);
                    }
                    build_info = new String(bytes);
                    FLog.e(LOG_TAG, "getBuildInfo = " + build_info);
                }
            });
        }
        // build_info is null until a reply has set it on this instance; after that it keeps the
        // last decoded value.
        return build_info;
    }

    public void setFingerControlStatus(int status) {
        if (mService != null) {
            ArrayList<Byte> cmdContent = new ArrayList<>();
            // status, converted by types.intToByteArrayBuffer, forms the whole payload.
            cmdContent.addAll(types.intToByteArrayBuffer(status));
            FLog.e(LOG_TAG, "setFingerControlStatus = " + status);
            mService.invokeCommand(609, cmdContent, new MiFxTunnel.invokeCommandCallback() {
                @Override
                public void onValues(int retNum, ArrayList<Byte> retContent) {
                }
            });
        }
    }
}
