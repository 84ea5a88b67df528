package app.signals;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/** A signal handler shared through {@link #INSTANCE}. */
public final class TerminationHandler implements SignalHandler {

    /** Shared instance of this handler. */
    public static final TerminationHandler INSTANCE = new TerminationHandler();

    /**
     * Registering this handler for a signal replaces the JVM's default action, so that signal no
     * longer terminates the process.
     */
    @Override
    public void handle(Signal signal) {
        // Received signals are ignored.
    }
}
