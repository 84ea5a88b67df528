package nz.co.norrivio.paymypark.utils

/**
 * Clamps from below: the receiver, or minimum when the receiver is smaller. For example
 * 2.0.floor(3.5) is 3.5 and 5.0.floor(3.5) is 5.0.
 */
fun Double.floor(minimum: Double): Double = if (this < minimum) minimum else this

/**
 * Clamps from above: the receiver, or maximum when the receiver is larger. For example
 * 9.0.ceil(6.0) is 6.0; an infinite maximum leaves the receiver unchanged.
 */
fun Double.ceil(maximum: Double): Double = if (this > maximum) maximum else this

/**
 * Clamps from above, for whole minutes: 90.ceil(60) is 60 and 30.ceil(60) is 30.
 */
fun Int.ceil(maximum: Int): Int = if (this > maximum) maximum else this
