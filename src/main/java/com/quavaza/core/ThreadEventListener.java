package com.quavaza.core;

/**
 * Listener that is passed a thread.
 */
public interface ThreadEventListener {

    /**
     * Implementations receive the thread the event concerns.
     */
    void onThreadEvent(Thread thread);

}
