/*
 * Wraps an ExecutorService and keeps each submitted task in a shared list until it finishes, so
 * join can wait for all of them; submit and invokeAll from AbstractExecutorService go through
 * execute and are tracked too. join takes pending tasks and runs them on its own thread, and a
 * task run that way is skipped when the wrapped executor reaches it, because run proceeds only
 * from PENDING. In one-off mode, the first join that returns true closes the service to further
 * execute and join calls.
 */
package com.draterel.common.concurrent;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class LocalTrackingExecutorService extends AbstractExecutorService implements TrackingExecutorService {
	
	private boolean oneOff;
	/**
	 * Stays -1 until a one-off join succeeds, then holds the task count at that moment; any other
	 * value refuses further work.
	 */
	private AtomicLong joinDone = new AtomicLong(-1);
	
	private final AtomicLong taskCounter = new AtomicLong();
	
	
	private String name;
	
	private enum TaskState {
		PENDING, RUNNING, DONE; 
	}
	
	/**
	 * Holds the tracked task the current thread is running; set and cleared inside run.
	 */
	private final ThreadLocal<TrackingRunnable> contextTask = new ThreadLocal<>();
	
	private class TrackingRunnable implements Runnable {
		
		volatile TaskState state;
		volatile Thread runner;
		private Runnable master;
		private final long taskID = taskCounter.incrementAndGet();
		private TrackingRunnable submitter = contextTask.get();
		
		TrackingRunnable(Runnable master) {
			this.master = master;
			synchronized (tasks) {
				state = TaskState.PENDING;
				tasks.add(this);
			}
		}

		@Override
		public void run() {
			synchronized (tasks) {
				// The state check and the switch to RUNNING happen under the tasks lock, so only
				// one of join and the wrapped executor can claim a task.
				if (state != TaskState.PENDING) {
					return; // Already taken for execution by another thread
				}				
				runner = Thread.currentThread();
				state = TaskState.RUNNING;				
				contextTask.set(this);
			}
			try {
				master.run();
			} catch (Throwable e) {
				// A failing task is still marked done and removed before the throwable is
				// rethrown, so join is not left waiting for it.
				synchronized (tasks) {
					runner = null;
					state = TaskState.DONE;
					contextTask.set(null);
					tasks.remove(this);
					boolean hasIncompleteTasks = false;
					for (TrackingRunnable task: tasks) {
						if (task.state!=TaskState.DONE) {
							hasIncompleteTasks = true;
							break;
						}
					}
					// Waiters on tasks are woken only once no unfinished task remains; join also
					// polls every 10 ms.
					if (!hasIncompleteTasks) {
						tasks.notifyAll();
					}
				}				
				
				throw e;
			}
			synchronized (tasks) {
				runner = null;
				state = TaskState.DONE;
				contextTask.set(null);
				tasks.remove(this);
				boolean hasIncompleteTasks = false;
				for (TrackingRunnable task: tasks) {
					if (task.state!=TaskState.DONE) {
						hasIncompleteTasks = true;
						break;
					}
				}
				if (!hasIncompleteTasks) {
					tasks.notifyAll();
				}
			}
		}	
	}
	
	private ExecutorService master;
	private Thread joinThread;

	public LocalTrackingExecutorService(ExecutorService master, boolean oneOff, String name) {
		this.master = master;
		this.oneOff = oneOff;
		this.name = name;
	}

	@Override
	public void shutdown() {
		master.shutdown();
	}

	@Override
	public List<Runnable> shutdownNow() {
		return master.shutdownNow();
	}

	@Override
	public boolean isShutdown() {
		return master.isShutdown();
	}

	@Override
	public boolean isTerminated() {
		return master.isTerminated();
	}

	@Override
	public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		return master.awaitTermination(timeout, unit);
	}

	@Override
	public void execute(Runnable command) {
		checkJoinDone();
		master.execute(new TrackingRunnable(command));
	}

	private void checkJoinDone() {
		if (oneOff && joinDone.get()!=-1L) {
			throw new IllegalStateException("Can't execute any more tasks");
		}
	}
	
	@Override
	public void join() throws InterruptedException {
		join(0);
	}
	
	@Override
	public boolean join(long timeout) throws InterruptedException {
		// A timeout of 0 or less leaves start at 0, which turns off the deadline check below.
		long start = timeout > 0 ? System.currentTimeMillis() : 0;		
		checkJoinDone();
		joinThread = Thread.currentThread();
		while (true) {
			TrackingRunnable toRun = null;
			boolean hasRunning = false;
			synchronized (tasks) {
				for(TrackingRunnable task: tasks) {					
					if (task.state == TaskState.PENDING) {
						toRun = task;
						break;
					}
					if (task.state == TaskState.RUNNING) {
						// Tasks running on the joining thread itself are ignored, so a join called
						// from inside a tracked task does not wait for that task.
						if (task.runner != Thread.currentThread()) {
							hasRunning = true;
						}
					}
				}
				if (toRun==null) {
					if (!hasRunning) {
						if (oneOff) {
							joinDone.set(taskCounter.get());
						}
						return true;
					}
					tasks.wait(10);
					// Example: join(500) returns false on the first wake-up after more than 500 ms
					// while a task is still running on another thread.
					if (start>0 && (System.currentTimeMillis()-start)>timeout) {
						return false;
					}
				}
			}
			if (toRun!=null) {
				// The task runs outside the lock, so it can submit more work, which join picks up
				// on its next scan.
				toRun.run();
			}
		}
	}
	
	/**
	 * Also serves as the monitor for every task state change and for join's waits.
	 */
	private LinkedList<TrackingRunnable> tasks = new LinkedList<>();

}
