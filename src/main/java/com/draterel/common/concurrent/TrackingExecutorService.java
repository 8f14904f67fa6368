package com.draterel.common.concurrent;

import java.util.concurrent.ExecutorService;

/**
 * Executor service which tracks its tasks so they can be joined.
 */
public interface TrackingExecutorService extends ExecutorService, AsynchronousProcessor {

}
