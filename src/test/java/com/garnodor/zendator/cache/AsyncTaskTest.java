/*
 * Checks the app's own AsyncTask in this package: onPreExecute and onPostExecute run on the main
 * thread, doInBackground on another thread, a task runs only once, and a cancelled task skips
 * onPostExecute. Task records each main-thread callback with the thread it ran on and opens a
 * latch when its background work starts. idleUntilFinished then pumps the main looper until the
 * result has been posted back.
 */
package com.garnodor.zendator.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncTaskTest {

    /**
     * calls is written only from onPreExecute and onPostExecute, which the tests show run on the
     * main thread.
     */
    private static class Task extends AsyncTask<String, Void, String> {
        final List<String> calls = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        /**
         * volatile so the test thread sees the worker that the background thread stored.
         */
        volatile Thread worker;

        @Override
        protected void onPreExecute() {
            calls.add("pre on " + (Thread.currentThread() == Looper.getMainLooper().getThread() ? "main" : "other"));
        }

        @Override
        protected String doInBackground(String... params) {
            worker = Thread.currentThread();
            // Counted down before the return, so once the latch opens the worker is set but the
            // result may not have been posted yet.
            done.countDown();
            return params[0].toUpperCase();
        }

        @Override
        protected void onPostExecute(String result) {
            calls.add("post " + result + " on " + (Thread.currentThread() == Looper.getMainLooper().getThread() ? "main" : "other"));
        }
    }

    /** Idles the main looper until the worker has posted the task's end, for five seconds at most. */
    private static void idleUntilFinished(AsyncTask<?, ?, ?> task) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Sleeps between idles so the worker has time to post; gives up after five seconds,
        // leaving the assertions to fail.
        while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void runsInTheBackgroundAndPostsTheResultOnTheMainThread() throws Exception {
        Task task = new Task();
        // execute returns the task itself.
        assertSame(task, task.execute("id"));
        assertTrue(task.done.await(5, TimeUnit.SECONDS));
        assertNotSame(Looper.getMainLooper().getThread(), task.worker);
        idleUntilFinished(task);

        assertEquals(List.of("pre on main", "post ID on main"), task.calls);
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
        try {
            // A finished task throws IllegalStateException when executed again.
            task.execute("again");
            fail("a task runs once");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void aCancelledTaskSkipsOnPostExecute() throws Exception {
        Task task = new Task();
        task.execute("id");
        // cancel(true) right after execute returns true since the task has not finished;
        // onPostExecute is then skipped even if doInBackground has already run.
        assertTrue(task.cancel(true));
        assertTrue(task.isCancelled());
        idleUntilFinished(task);

        assertEquals(List.of("pre on main"), task.calls);
        assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
    }
}
