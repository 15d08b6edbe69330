package com.garnodor.zendator.cache;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The module's own AsyncTask, with the API of android.os.AsyncTask: onPreExecute runs on the calling thread,
 * doInBackground on a worker thread, onPostExecute on the main thread unless the task was cancelled.
 * Tasks run in parallel, so a long download does not hold back the screens' other tasks.
 */
public abstract class AsyncTask<Params, Progress, Result> {

	public enum Status {
		PENDING, RUNNING, FINISHED
	}

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
	private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

	private volatile Status mStatus = Status.PENDING;
	private volatile boolean mCancelled;
	private volatile Thread mWorker;

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	@SafeVarargs
	public final AsyncTask<Params, Progress, Result> execute(final Params... params) {
		if (mStatus != Status.PENDING) {
			throw new IllegalStateException("Cannot execute task: the task is " + mStatus);
		}
		mStatus = Status.RUNNING;
		onPreExecute();
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				mWorker = Thread.currentThread();
				final Result result;
				try {
					result = mCancelled ? null : doInBackground(params);
				} finally {
					synchronized (AsyncTask.this) {
						mWorker = null;
						Thread.interrupted();
					}
				}
				MAIN_HANDLER.post(new Runnable() {
					@Override
					public void run() {
						if (!mCancelled) {
							onPostExecute(result);
						}
						mStatus = Status.FINISHED;
					}
				});
			}
		});
		return this;
	}

	/** Stops the task's onPostExecute; false when the task has already finished. */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		if (mStatus == Status.FINISHED) {
			return false;
		}
		mCancelled = true;
		synchronized (this) {
			if (mayInterruptIfRunning && mWorker != null) {
				mWorker.interrupt();
			}
		}
		return true;
	}

	public final boolean isCancelled() {
		return mCancelled;
	}

	public final Status getStatus() {
		return mStatus;
	}
}
