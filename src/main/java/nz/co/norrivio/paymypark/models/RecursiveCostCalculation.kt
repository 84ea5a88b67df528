/*
 * Prices a parking stay by walking a location's parking periods from the start time and turning
 * the minutes spent in each into CostSpan entries. buildCostSpan recurses from period to period
 * through getNextParkingPeriod, merges neighbouring periods that share a tariff into one span, and
 * stops when the minutes run out, no period follows, or a period is not parkable.
 * calculateRawParkingCost can align the last span to the location's increment, then charges each
 * span at its hourly tariff. parkingCostAt and parkingExtensionCostAt then bound that total by the
 * location's minimum and maximum costs.
 */
package nz.co.norrivio.paymypark.models

import java.util.Date
import nz.co.norrivio.paymypark.utils.TimeHelper
import nz.co.norrivio.paymypark.utils.ceil
import nz.co.norrivio.paymypark.utils.floor

/**
 * Minutes from the given time, or from the period's start if that is later, to the period's end,
 * with sop and eop resolved against the given time by parseDateAt.
 */
fun ParkingPeriod.timeRemainingAt(time: Date): Int {
    val sopTime = ParkingPeriod.parseDateAt(time, this.sop)
    val eopTime = ParkingPeriod.parseDateAt(time, this.eop)
    val adjustedTime = if(time < sopTime) sopTime else time // Time before the period starts is not counted
    return TimeHelper.getMinutesDiff(adjustedTime, eopTime)
}

/**
 * Rebuilds the list with the handler's result in place of the last element; a false condition or
 * an empty list returns the list unchanged.
 */
fun <T> List<T>.replaceLast(condition: Boolean = true, handler: T.() -> T): List<T> {
    return if (condition && this.isNotEmpty()) this.dropLast(1) + this.last().handler() else this
}


private fun buildCostSpan(spanList: List<CostSpan> = emptyList(), location: ParkingLocation, currentPeriod: ParkingPeriod?, startTime: Date, remainingDuration: Int): List<CostSpan> {
    // A null period is ruled out here, which the !! below depends on.
    val shouldContinue = remainingDuration > 0 && currentPeriod != null && !currentPeriod.isNotParkable()
    return if (shouldContinue) {
        // startTime is the same on every recursive call, so for a later period that begins after
        // it, timeRemainingAt counts from that period's start.
        val timeInCurrentPeriod = remainingDuration.ceil(currentPeriod!!.timeRemainingAt(startTime))
        val newSpanList =
                if (spanList.isNotEmpty() && spanList.last().tariff == currentPeriod.tariff) spanList.replaceLast { plus(timeInCurrentPeriod) } // Increase duration of last span
                else spanList + CostSpan(currentPeriod.tariff, timeInCurrentPeriod) // Add new span if it is a different fee
        // The minutes used here are subtracted before recursing, so the remaining duration drops
        // with each period until it reaches 0.
        buildCostSpan(newSpanList, location, location.getNextParkingPeriod(currentPeriod), startTime, remainingDuration - timeInCurrentPeriod) // Continue to next period
    }
    else spanList
}

private fun buildCostSpan(location: ParkingLocation, startTime: Date, duration: Int): List<CostSpan> {
    return buildCostSpan(
            location = location,
            currentPeriod = location.periodActiveAtTime(startTime) ?: location.nextParkingPeriod,
            startTime = startTime,
            remainingDuration = duration
    )
}

fun calculateRawParkingCost(location: ParkingLocation, startTime: Date, align: Boolean, duration: Int): Double {
    return buildCostSpan(location, startTime, duration)
            .replaceLast(align) { align(location.increment) }
            .map{ it.duration * (it.tariff / 60) }
            .sum()
}


fun parkingCostAt(location: ParkingLocation, startTime: Date, duration: Int, align: Boolean, applyMinimumCost: Boolean): Double {
    val minimumODCost = if (applyMinimumCost) location.minimumODCost else 0.toDouble()
    // A maxCost of 0 or less is treated as no maximum and becomes positive infinity.
    val maxCost = if (location.maxCost > 0) location.maxCost else Double.POSITIVE_INFINITY
    return calculateRawParkingCost(location, startTime, align, duration).floor(minimumODCost).ceil(maxCost)
}


fun parkingExtensionCostAt(location: ParkingLocation, startTime: Date, remainingTime: Int, duration: Int, previousCost: Double): Double {
    val maxCost = if (location.maxCost > 0) location.maxCost else Double.POSITIVE_INFINITY
    val minimumODCost = location.minimumODCost
    // Unlike parkingCostAt, an extension always aligns to the increment and always applies the
    // minimum cost.
    return calculateRawParkingCost(location, startTime, true, duration)
            .floor(minimumODCost)
            .ceil(maxCost)
}
