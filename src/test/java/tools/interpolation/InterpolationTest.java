/*
 * JUnit tests of the interpolation tools. Interpolations and Function callbacks are added to
 * InterpolationManager, and Recorder collects the values each step reports and opens a latch on
 * the final step. The tests cover linear and sine step values, chained and parallel interpolations
 * running in order, a parallel group stepped by hand twice, a StoppableThread ending when
 * interrupted, and a Function being called once.
 */
package tools.interpolation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class InterpolationTest {

    /** Records every value and counts down when the last step (percent 1) arrives. */
    private static class Recorder extends InterpolationVisitor {
        /**
         * A CopyOnWriteArrayList, because update may run on another thread than the test that
         * reads the list.
         */
        final List<Float> values = new CopyOnWriteArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);

        @Override
        public void update(float value, float percent) {
            values.add(value);
            // percent is compared exactly with 1, so the latch only opens if the final step
            // reports exactly 1.0.
            if (percent == 1) {
                done.countDown();
            }
        }

        void await() throws InterruptedException {
            // Fails instead of hanging when the final step does not arrive within 5 seconds.
            assertTrue("interpolation did not finish", done.await(5, TimeUnit.SECONDS));
        }
    }

    @Test
    public void linearStepsFromStartToEnd() throws Exception {
        Recorder recorder = new Recorder();
        InterpolationManager.getInstance().addInterpolation(new LinearInterpolation(0, 10, 4, recorder));
        recorder.await();
        // Four steps from 0 to 10 give five values, both ends included, 2.5 apart.
        assertEquals(List.of(0f, 2.5f, 5f, 7.5f, 10f), recorder.values);
        assertEquals(83, InterpolationManager.timeToFrames(1000));
    }

    @Test
    public void chainedAndParallelInterpolationsRunInTurn() throws Exception {
        Recorder first = new Recorder();
        Recorder sine = new Recorder();
        Recorder linear = new Recorder();
        Recorder last = new Recorder();
        Interpolation head = new LinearInterpolation(0, 1, 1, first);
        // The two-argument next runs the sine and the second linear interpolation side by side
        // after head, and the chained next runs after them, so last finishing is expected to mean
        // every other interpolation has finished.
        head.next(new SinInterpolation(0, 1, 2, sine), new LinearInterpolation(5, 6, 2, linear))
                .next(new LinearInterpolation(7, 8, 1, last));
        InterpolationManager.getInstance().addInterpolation(head);
        last.await();

        assertEquals(List.of(0f, 1f), first.values);
        assertEquals(3, sine.values.size());
        // Two sine steps from 0 to 1: the middle value is sin(π/4), about 0.7071, and the last
        // value is exactly 1.
        assertEquals((float) Math.sin(Math.PI / 4), sine.values.get(1), 1e-6);
        assertEquals(1f, sine.values.get(2), 0f);
        assertEquals(List.of(5f, 5.5f, 6f), linear.values);
        assertEquals(List.of(7f, 8f), last.values);

        // waitOnFinish runs on its own thread, so a hang shows up as a thread still alive after 2
        // seconds instead of blocking the test.
        Thread waiter = new Thread(head::waitOnFinish);
        waiter.start();
        waiter.join(2000);
        assertFalse("waitOnFinish on a finished chain returns", waiter.isAlive());
    }

    @Test
    public void aParallelGroupRunAgainStartsFollowersAfterTheirPredecessors() {
        Recorder member = new Recorder();
        Recorder follower = new Recorder();
        Interpolation first = new LinearInterpolation(0, 1, 1, member);
        first.next(new LinearInterpolation(2, 3, 1, follower));
        // The follower is chained to the group's first member, so each run must start it again
        // after that member finishes.
        Interpolation group = new MultiInterpolation(first, new LinearInterpolation(5, 6, 2, new Recorder()));
        for (int run = 0; run < 2; run++) {
            group.reset();
            // Steps the group by hand until it reports DONE, without going through the manager.
            while (group.update() != InterpolationStatus.DONE) {
            }
        }
        // Both runs record their values again, so reset must also restart the chained follower.
        assertEquals(List.of(0f, 1f, 0f, 1f), member.values);
        assertEquals(List.of(2f, 3f, 2f, 3f), follower.values);
    }

    @Test
    public void interruptingAStoppableThreadEndsItsLoop() throws Exception {
        StoppableThread thread = new StoppableThread() {
            @Override
            public void run() {
                // shouldStop must turn true after interrupt; otherwise join times out and the
                // alive check fails.
                while (!shouldStop()) {
                    Thread.onSpinWait();
                }
            }
        };
        thread.start();
        thread.interrupt();
        thread.join(2000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void aFunctionIsCalledOnce() throws Exception {
        // Starting the count at 2 lets the test tell one call (count 1) from two calls (count 0).
        CountDownLatch called = new CountDownLatch(2);
        InterpolationManager.getInstance().addInterpolation(new Function() {
            @Override
            public void call(Interpolation interpolation) {
                called.countDown();
            }
        });
        // After 300 ms the latch must not have reached zero, and exactly one call must have
        // happened.
        assertTrue(!called.await(300, TimeUnit.MILLISECONDS) && called.getCount() == 1);
    }
}
