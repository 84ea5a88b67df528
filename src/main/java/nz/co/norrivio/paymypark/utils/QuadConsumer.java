/*
 * Functional interface that takes four arguments and returns nothing.
 */
package nz.co.norrivio.paymypark.utils;

@FunctionalInterface
public interface QuadConsumer<A, B, C, D> {

    void accept(A a, B b, C c, D d);

}
