package oracle.iam.platform.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the tasks submitted to it on one background thread, in the order of submission.
 */
public class AsyncService {

	/**
	 * One daemon thread: tasks run one at a time, in submission order, and pending ones do not
	 * keep the JVM alive.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "AsyncService");
		thread.setDaemon(true);
		return thread;
	});

	public void submit(Runnable task) {
		executor.submit(task);
	}
}
