/*
 * A run of minutes charged at one tariff, which the cost calculation extends and rounds up to a
 * billing increment.
 */
package nz.co.norrivio.paymypark.models

data class CostSpan(val tariff: Double, val duration: Int) {
    fun plus(duration: Int) = CostSpan(this.tariff, this.duration + duration)

    fun align(increment: Int): CostSpan {
        if (increment <= 0) {
            return this
        }
        // Rounds up, so duration 7 with increment 5 leaves remainder 2 and becomes 5 - 2 + 7 = 10;
        // an increment of 0 or less leaves the span as it is.
        val remainder = duration % increment
        return if (remainder == 0) this else CostSpan(tariff, increment - remainder + duration)
    }
}
