/*
 * One process-wide state shared through an atomic reference. Exit and restart requests each
 * succeed only from RUNNING, so when they race at most one of them wins, and later requests fail
 * until the state returns to RUNNING.
 */
package com.privotix.unityplugin;

import java.util.concurrent.atomic.AtomicReference;

final class GameProcessState {
    enum State { RUNNING, EXITING, RESTARTING }

    private static final AtomicReference<State> CURRENT_STATE =
            new AtomicReference<>(State.RUNNING);

    private GameProcessState() {}

    static State getState() {
        return CURRENT_STATE.get();
    }

    static boolean tryRequestExit() {
        return CURRENT_STATE.compareAndSet(State.RUNNING, State.EXITING);
    }

    static boolean tryRequestRestart() {
        return CURRENT_STATE.compareAndSet(State.RUNNING, State.RESTARTING);
    }

    /**
     * Only a pending restart can go back to RUNNING; nothing here leaves EXITING.
     */
    static boolean rollbackRestartRequest() {
        return CURRENT_STATE.compareAndSet(State.RESTARTING, State.RUNNING);
    }
}
