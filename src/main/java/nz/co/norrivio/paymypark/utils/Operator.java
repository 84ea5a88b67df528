/*
 * Unwraps a Guava Optional, throwing IllegalStateException when it is absent.
 */
package nz.co.norrivio.paymypark.utils;

import com.google.common.base.Optional;

public class Operator {
    public static <T> T forceUnwrap(Optional<T> optional) {
        return optional.get();
    }

}
