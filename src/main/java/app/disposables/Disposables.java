package app.disposables;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.disposables.FutureDisposable;
import io.reactivex.rxjava3.disposables.RunnableDisposable;
import io.reactivex.rxjava3.internal.functions.Functions;

import java.util.Objects;
import java.util.concurrent.Future;

public final class Disposables {

    /**
     * Returns a new Disposable that runs an empty action when disposed.
     *
     * @return the new Disposable instance
     */
    public static Disposable empty() {
        // Every call returns a new instance, so disposing one does not affect another.
        Runnable runnable = Functions.EMPTY_RUNNABLE;
        Objects.requireNonNull(runnable, "run is null");
        return new RunnableDisposable(runnable);
    }

    /**
     * Wraps a Future in a Disposable that cancels it, with interruption, when disposed.
     *
     * @param future the Future to wrap, not null
     * @return the new Disposable instance
     * @throws NullPointerException if future is null
     */
    public static Disposable fromFuture(Future<?> future) {
        Objects.requireNonNull(future, "future is null");
        Objects.requireNonNull(future, "future is null");
        // Passing true interrupts the running task on dispose, not only cancels it before start.
        return new FutureDisposable(future, true);
    }
}
