/*
 * Wraps the fingerprint authenticator service. The constructor fetches the service and registers
 * one binder callback. Each operation method stores the caller's receiver and then sends its
 * request. Results arrive later as numbered events on that callback, which decodes the byte
 * payloads and forwards them to whichever receiver is stored at that moment. A single mReceiver
 * field is shared by all operations, so starting a new operation sends every later event,
 * including leftovers from an earlier one, to the new receiver.
 */
package com.ralvatra.optical.extension.authenticator;

import android.os.RemoteException;

import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.mifxtunnel.CallbackBase;
import com.ralvatra.optical.extension.mifxtunnel.IFingerprintAuthenticator;
import com.ralvatra.optical.extension.mifxtunnel.types;
import com.ralvatra.optical.extension.util.ArrayUtils;

import java.util.ArrayList;

/**
 * Fingerprint Authenticator interface
 */
public class FingerprintAuthenticator {
    private static final String LOG_TAG = FingerprintAuthenticator.class.getSimpleName();
    /**
     * Set only in the constructor, which throws instead of leaving it null.
     */
    private IFingerprintAuthenticator mService;
    /**
     * Overwritten by every operation method except cancel and read by the callback on each event,
     * so it is null until the first operation has run.
     */
    private IAuthenticatorServiceReceiver mReceiver;
    /**
     * Created once per instance and handed to the service in the constructor; the same object
     * serves all operations.
     */
    private final CallbackBase mCallback = new IAuthenticatorCallback();

    /**
     * Receiver interface used by FingerprintAuthenticator
     */
    public interface IAuthenticatorServiceReceiver {
        /**
         * Each method matches one event code decoded in the callback: 701 verify result, 702
         * enroll, 703 authenticated, 704 enumerate, 705 removed, 706 acquired, 707 error.
         */
        void onVerifyUserResult(long userId, long userEntityId, ArrayList<Byte> resultBlob);

        void onEnumerate(int fingerId, int remaining);

        void onRemoved(int fingerId, int remaining);

        void onEnrollResult(int fingerId, int samplesRemaining);

        void onAuthenticated(int fingerId);

        void onError(int error);

        void onAcquired(int acquired);
    }

    /**
     * Decodes binder events and forwards them to whichever receiver was set most recently. Events
     * whose code is outside 700-799 are ignored, so several services can share one callback
     * path.
     */
    private class IAuthenticatorCallback implements CallbackBase {
        @Override
        public void onCallback(int cmdId, int event, ArrayList<Byte> data) {
            // Authenticator callback events are in the 7xx range
            if (event / 100 != 7) {
                return;
            }
            // Integer division lets 700 through 799 pass the filter above; codes in that range
            // other than 701-707 match no case and are dropped silently. Negative codes such as
            // -701 give -7 and are also dropped.
            switch (event) {
                case 701: { // verify user result
                    // Payload layout for 701: two 8-byte user fields at offsets 0 and 8, a 4-byte
                    // blob length at offset 16, then the blob itself starting at offset 20.
                    long userId = types.getLongFromArrayList(data, 0);
                    long userEntityId = types.getLongFromArrayList(data, 8);
                    int sizeResultBlob = types.getIntFromArray(data, 16);
                    // With a length of 32 the blob is bytes 20 through 51. subList throws if data
                    // holds fewer than 20 + size bytes or if size is negative, and copying into a
                    // new list keeps the result independent of data.
                    ArrayList<Byte> resultBlob = new ArrayList<>(data.subList(20, 20 + sizeResultBlob));
                    FLog.d(LOG_TAG, "onVerifyUserResult" + " userId = " + userId + " userEntityId = "
                            + userEntityId + " size_result_blob = " + sizeResultBlob);
                    onVerifyUserResult(userId, userEntityId, resultBlob);
                    break;
                }
                case 702: { // enroll result
                    // Enroll, enumerate and removed share one layout, a finger id at offset 0 and
                    // a count at offset 4, so data must hold at least 8 bytes.
                    int fingerId = types.getIntFromArray(data, 0);
                    int remaining = types.getIntFromArray(data, 4);
                    FLog.d(LOG_TAG, "onEnrollResult fingerId = " + fingerId + " remaining= " + remaining);
                    onEnrollResult(fingerId, remaining);
                    break;
                }
                case 703: { // authenticated
                    int fingerId = types.getIntFromArray(data, 0);
                    FLog.d(LOG_TAG, "onAuthenticated fingerId = " + fingerId);
                    onAuthenticated(fingerId);
                    break;
                }
                case 704: { // enumerate
                    int fingerId = types.getIntFromArray(data, 0);
                    int remaining = types.getIntFromArray(data, 4);
                    FLog.d(LOG_TAG, "onEnumerate fingerId = " + fingerId + " remaining= " + remaining);
                    onEnumerate(fingerId, remaining);
                    break;
                }
                case 705: { // removed
                    int fingerId = types.getIntFromArray(data, 0);
                    int remaining = types.getIntFromArray(data, 4);
                    FLog.d(LOG_TAG, "onRemoved fingerId = " + fingerId + " remaining= " + remaining);
                    onRemoved(fingerId, remaining);
                    break;
                }
                case 706: { // acquired
                    // Acquired and error events carry a single int at offset 0.
                    int acquired_class = types.getIntFromArray(data, 0);
                    FLog.d(LOG_TAG, "onAcquired status = " + acquired_class);
                    onAcquired(acquired_class);
                    break;
                }
                case 707: { // error
                    int error = types.getIntFromArray(data, 0);
                    FLog.d(LOG_TAG, "onError error = " + error);
                    onError(error);
                    break;
                }
            }
        }

        public void onVerifyUserResult(long userId, long userEntityId,
                                       ArrayList<Byte> resultBlob) {
            FLog.d(LOG_TAG, "onVerifyUserResult");
            // There is no null check here, so an operation method must have set the receiver
            // before the service sends events, and the receiver stored at delivery time gets the
            // event.
            mReceiver.onVerifyUserResult(userId, userEntityId, resultBlob);
        }

        public void onEnrollResult(int fingerId, int remain) {
            FLog.d(LOG_TAG, "onEnrollResult");
            mReceiver.onEnrollResult(fingerId, remain);
        }

        public void onAuthenticated(int fingerId) {
            FLog.d(LOG_TAG, "onAuthenticated");
            mReceiver.onAuthenticated(fingerId);
        }

        public void onEnumerate(int fingerId, int remain) {
            FLog.d(LOG_TAG, "onEnumerate");
            mReceiver.onEnumerate(fingerId, remain);
        }

        public void onRemoved(int fingerId, int remain) {
            FLog.d(LOG_TAG, "onRemoved");
            mReceiver.onRemoved(fingerId, remain);
        }

        public void onAcquired(int acquired) {
            FLog.d(LOG_TAG, "onAcquired");
            mReceiver.onAcquired(acquired);
        }

        public void onError(int error) {
            FLog.d(LOG_TAG, "onError");
            mReceiver.onError(error);
        }
    }

    /**
     * Creates an instance of the {@link FingerprintAuthenticator} service and registers its callback.
     *
     * @throws RemoteException if the service is not available
     */
    public FingerprintAuthenticator() throws RemoteException {
        String TAG = "FingerprintAuthenticator";
        FLog.enter(LOG_TAG, TAG);
        // Registration happens only when a service is returned; otherwise the constructor throws,
        // so an instance never exists without its callback attached.
        this.mService = IFingerprintAuthenticator.getService();
        if (this.mService != null) {
            this.mService.setNotify(mCallback);
        } else {
            throw new RemoteException("Failed to get FingerprintAuthenticator service");
        }
        FLog.exit(LOG_TAG, TAG);
    }

    /**
     * Verifies whether the given fingerprint sensor is related to a given user or not.
     * <p>
     * Each array may be at most 32 bytes long.
     *
     * @param userId       Application assign the user ID.
     * @param userEntityId Application assign the user entity ID.
     */
    public void verifyUser(byte[] userId, byte[] userEntityId, final IAuthenticatorServiceReceiver receiver) {
        String TAG = "verifyUser";
        FLog.enter(LOG_TAG, TAG);
        // 256 / 8 caps each array at 32 bytes. A 33-byte userId throws before mReceiver is
        // touched, so a rejected call leaves the previous receiver in place, and a null array
        // throws NullPointerException here.
        if (userId.length > 256 / 8 || userEntityId.length > 256 / 8) {
            throw new IllegalArgumentException("Input bytes length > 32!");
        }
        // The receiver is stored before the request is sent, so a 701 event that arrives right
        // away still finds it.
        mReceiver = receiver;
        ArrayList<Byte> tempUserId = ArrayUtils.toArrayList(userId);
        ArrayList<Byte> tempUserEntityId = ArrayUtils.toArrayList(userEntityId);
        if (mService != null) {
            mService.verifyUser(tempUserId, tempUserEntityId);
        }
        FLog.exit(LOG_TAG, TAG);
    }

    /**
     * Starts the fingerprint enrollment process.
     *
     * @param receiver IAuthenticatorServiceReceiver
     */
    public void enroll(final IAuthenticatorServiceReceiver receiver) {
        String TAG = "enroll";
        FLog.enter(LOG_TAG, TAG);
        // Replacing the receiver here means that events from any operation still in progress now
        // go to this receiver.
        mReceiver = receiver;
        if (mService != null) {
            mService.enroll();
        }
        FLog.exit(LOG_TAG, TAG);
    }

    /**
     * Starts the authentication process.
     *
     * @param receiver IAuthenticatorServiceReceiver
     */
    public void authenticate(final IAuthenticatorServiceReceiver receiver) {
        String TAG = "authenticate";
        FLog.enter(LOG_TAG, TAG);
        mReceiver = receiver;
        if (mService != null) {
            mService.authenticate();
        }
        FLog.exit(LOG_TAG, TAG);
    }

    /**
     * Starts the fingerprint enumeration process.
     *
     * @param receiver IAuthenticatorServiceReceiver
     */
    public void enumerate(final IAuthenticatorServiceReceiver receiver) {
        String TAG = "enumerate";
        FLog.enter(LOG_TAG, TAG);
        mReceiver = receiver;
        if (mService != null) {
            // Results come back as 704 events, each carrying a finger id and a remaining count.
            mService.enumerate();
        }
        FLog.exit(LOG_TAG, TAG);
    }

    /**
     * Starts the remove process. This function must be called to delete enrolled fingerprints.
     *
     * @param fingerId FingerId to remove
     * @param receiver IAuthenticatorServiceReceiver
     */
    public void remove(int fingerId, final IAuthenticatorServiceReceiver receiver) {
        String TAG = "remove";
        FLog.enter(LOG_TAG, TAG);
        mReceiver = receiver;
        if (mService != null) {
            // Progress comes back as 705 events, which the callback decodes into onRemoved with
            // the finger id and a remaining count.
            mService.remove(fingerId);
        }
        FLog.exit(LOG_TAG, TAG);
    }

    /**
     * Cancels current operation
     */
    public void cancel() {
        String TAG = "cancel";
        FLog.enter(LOG_TAG, TAG);
        // cancel leaves mReceiver unchanged, so any events the service sends afterwards go to the
        // receiver of the operation being cancelled.
        if (mService != null) {
            mService.cancel();
        }
        FLog.exit(LOG_TAG, TAG);
    }
}
