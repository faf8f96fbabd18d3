/*
 * Drives a whole fingerprint life cycle through FingerprintAuthenticator with a generated finger
 * image on the sensor: enroll, a refused second enroll, authenticate and cancel, verifyUser,
 * enumerate, remove, and the results once the finger is gone. Each call gets its own Receiver,
 * which records callbacks as text so the test can wait on the latest event and compare whole
 * sequences. release after the test removes enrolled fingers, so the test starts with none.
 */
package com.ralvatra.optical.extension.authenticator;

import static com.ralvatra.optical.Device.placeFinger;
import static com.ralvatra.optical.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralvatra.optical.Device;
import com.ralvatra.optical.extension.util.FpcError;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Rule;
import org.junit.After;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FingerprintAuthenticatorTest {
    @After
    public void release() {
        Device.release();
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Records each event as text, e.g. "enroll 0 2". */
    private static class Receiver implements FingerprintAuthenticator.IAuthenticatorServiceReceiver {
        final List<String> events = new CopyOnWriteArrayList<>();
        /**
         * -1 shows that onVerifyUserResult has not been called yet; a verify of an unknown finger
         * reports 0, so 0 cannot serve as the unset marker.
         */
        long userId = -1;
        int blobSize;

        @Override
        public void onVerifyUserResult(long userId, long userEntityId, ArrayList<Byte> resultBlob) {
            this.userId = userId;
            blobSize = resultBlob.size();
            events.add("verify " + userId);
        }

        @Override
        public void onEnumerate(int fingerId, int remaining) {
            events.add("enumerate " + fingerId + " " + remaining);
        }

        @Override
        public void onRemoved(int fingerId, int remaining) {
            events.add("removed " + fingerId);
        }

        @Override
        public void onEnrollResult(int fingerId, int samplesRemaining) {
            events.add("enroll " + fingerId + " " + samplesRemaining);
        }

        @Override
        public void onAuthenticated(int fingerId) {
            events.add("authenticated " + fingerId);
        }

        @Override
        public void onError(int error) {
            events.add("error " + error);
        }

        @Override
        public void onAcquired(int acquired) {
            events.add("acquired " + acquired);
        }

        String last() {
            return events.isEmpty() ? "" : events.get(events.size() - 1);
        }

        /**
         * Waits until the latest event starts with the prefix and returns it; a matching event
         * that is followed by another one does not count, so callers only wait for an event they
         * expect to come last.
         */
        String await(String prefix) {
            waitFor(() -> last().startsWith(prefix));
            return last();
        }
    }

    @Test
    public void enrollsAuthenticatesVerifiesAndRemovesAFinger() throws Exception {
        FingerprintAuthenticator authenticator = new FingerprintAuthenticator();
        placeFinger(folder.newFile("a.png"), 1);

        Receiver enroll = new Receiver();
        authenticator.enroll(enroll);
        enroll.await("enroll");
        // Enrollment finishes when a result with 0 samples remaining arrives. The expected prefix
        // shows three samples, each preceded by an acquired event, with remaining counts 2, then
        // 1, then 0.
        waitFor(() -> enroll.last().endsWith(" 0"));
        assertEquals(List.of("acquired 0", "enroll 0 2", "acquired 0", "enroll 0 1", "acquired 0"),
                enroll.events.subList(0, 5));
        // The intermediate results carry finger id 0; only the final one carries the new id, taken
        // from the second word, e.g. "enroll 7 0" gives 7.
        int id = Integer.parseInt(enroll.last().split(" ")[1]);
        assertNotEquals(0, id);

        Receiver again = new Receiver();
        authenticator.enroll(again);
        // Enrolling again with the same finger on the sensor ends in the already-enrolled error
        // instead of new samples.
        assertEquals("error " + FpcError.Error.FPC_ERROR_ALREADY_ENROLLED.code, again.await("error"));

        Receiver auth = new Receiver();
        authenticator.authenticate(auth);
        assertEquals("authenticated " + id, auth.await("authenticated"));
        authenticator.cancel();
        // cancel ends the running authentication with the cancelled error, which must be the last
        // event.
        assertEquals("error " + FpcError.Error.FPC_ERROR_CANCELLED.code, auth.await("error"));

        Receiver verify = new Receiver();
        // A 32-byte first argument is accepted; the result names the enrolled finger as the user
        // and returns a 32-byte blob.
        authenticator.verifyUser(new byte[32], new byte[9], verify);
        verify.await("verify");
        assertEquals(id, verify.userId);
        assertEquals(32, verify.blobSize);

        Receiver list = new Receiver();
        authenticator.enumerate(list);
        // enumerate reports each finger with a remaining count, and the event ending in " 0" is
        // the last one; the assertion message prints all events if the new id is missing.
        waitFor(() -> list.last().endsWith(" 0"));
        assertTrue(list.events.toString(), list.events.stream().anyMatch(e -> e.startsWith("enumerate " + id + " ")));

        Receiver remove = new Receiver();
        authenticator.remove(id, remove);
        assertEquals("removed " + id, remove.await("removed"));

        Receiver gone = new Receiver();
        authenticator.authenticate(gone);
        // With no finger enrolled, authentication still reports a result, but with finger id 0,
        // and verifyUser then reports user 0.
        assertEquals("authenticated 0", gone.await("authenticated"));
        Receiver unknown = new Receiver();
        authenticator.verifyUser(new byte[32], new byte[9], unknown);
        unknown.await("verify");
        assertEquals(0, unknown.userId);
        authenticator.cancel();
        // A 33-byte first argument is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> authenticator.verifyUser(new byte[33], new byte[1], unknown));
    }
}
