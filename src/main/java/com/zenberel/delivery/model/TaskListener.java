package com.zenberel.delivery.model;

import com.zenberel.delivery.model.server.Consts;

/**
 * Result of a background task, delivered on the main thread.
 */
public interface TaskListener {
    void onTaskComplete();

    void onTaskFailed(Consts.Errors error);
}
