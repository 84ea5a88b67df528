/*
 * Provides RxJava MaybeTransformers that keep or drop a Maybe's value according to an asynchronous
 * Boolean. The filterAsync overloads pick one of two nested classes: one tests every value against
 * the same Single, and the other builds a Single from each value through a function. In both, true
 * re-emits the value, false completes empty, and an error from the Single reaches downstream as an
 * error.
 */
package nz.co.norrivio.paymypark.utils;

import io.reactivex.rxjava3.annotations.NonNull;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.core.MaybeSource;
import io.reactivex.rxjava3.core.MaybeTransformer;
import io.reactivex.rxjava3.core.Single;
import io.reactivex.rxjava3.functions.Function;

public class MaybeTransformers {

    public static class MaybeFilterTransformer<T> implements MaybeTransformer<T, T> {

        public Single<Boolean> filterSingle;
        /**
         * The constructors are private, so the filterAsync factories are the only way to build
         * these transformers.
         */
        private MaybeFilterTransformer(Single<Boolean> filterSingle) {
            this.filterSingle = filterSingle;
        }

        public Maybe<T> onConditionReceived(boolean aBoolean, T value) {
            if (aBoolean) {
                return Maybe.just(value);
            } else {
                return Maybe.empty();
            }
        }

        public Maybe<T> transform(final T value) {
            // flatMapMaybe subscribes to filterSingle each time a value arrives, so a cold Single
            // repeats its work per value; for example, just(7) with a Single of false yields an
            // empty Maybe.
            return filterSingle.flatMapMaybe(aBoolean -> onConditionReceived(aBoolean, value));
        }

        @Override
        public MaybeSource<T> apply(@NonNull Maybe<T> upstream) {
            // An empty upstream completes without ever subscribing to filterSingle.
            return upstream.flatMap(this::transform);
        }
    }

    public static class MaybeFunctionFilterTransformer<T> implements MaybeTransformer<T, T> {

        public io.reactivex.rxjava3.functions.Function<T, Single<Boolean>> filterFunction;
        private MaybeFunctionFilterTransformer(io.reactivex.rxjava3.functions.Function<T, Single<Boolean>> filterFunction) {
            this.filterFunction = filterFunction;
        }

        public Maybe<T> onConditionReceived(boolean aBoolean, T value) {
            if (aBoolean) {
                return Maybe.just(value);
            } else {
                return Maybe.empty();
            }
        }

        public Maybe<T> transform(Single<Boolean> nextSingle, final T value) {
            return nextSingle.flatMapMaybe(aBoolean -> onConditionReceived(aBoolean, value));
        }

        @Override
        public MaybeSource<T> apply(@NonNull Maybe<T> upstream) {
            // If filterFunction.apply throws, flatMap catches the exception and emits it as an
            // error instead of a value.
            return upstream.flatMap(value -> transform(filterFunction.apply(value), value));
        }

    }

    public static <T> MaybeTransformer<T, T> filterAsync(Function<T, Single<Boolean>> filterFunction) {
        return new MaybeFunctionFilterTransformer<>(filterFunction);
    }

    public static <T> MaybeTransformer<T, T> filterAsync(Single<Boolean> filterSingle) {
        return new MaybeFilterTransformer<>(filterSingle);
    }


}
