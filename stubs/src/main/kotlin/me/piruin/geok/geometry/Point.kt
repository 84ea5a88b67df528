/*
 * Stand-in for the geok library (me.piruin.geok): the only served version (1.2.2) has another API
 * than the one this app's geometric package was written for. Only the members that package uses.
 * A point on the earth, with distances in metres along a sphere of the earth's mean radius.
 */
package me.piruin.geok.geometry

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import me.piruin.geok.LatLng

data class Point(val latitude: Double, val longitude: Double) : Geometry {

    constructor(latLng: LatLng) : this(latLng.latitude, latLng.longitude)

    override val type: String = "Point"

    /** Great-circle distance in metres (haversine formula). */
    infix fun distanceTo(other: Point): Double = angularDistance(this, other) * EARTH_RADIUS

    companion object {
        /** Mean radius of the earth in metres. */
        const val EARTH_RADIUS = 6371008.8

        /** Angle in radians between two points, seen from the earth's centre. */
        internal fun angularDistance(from: Point, to: Point): Double {
            val lat1 = Math.toRadians(from.latitude)
            val lat2 = Math.toRadians(to.latitude)
            val dLat = lat2 - lat1
            val dLng = Math.toRadians(to.longitude - from.longitude)
            val h = sin(dLat / 2) * sin(dLat / 2) + cos(lat1) * cos(lat2) * sin(dLng / 2) * sin(dLng / 2)
            return 2 * asin(min(1.0, sqrt(h)))
        }
    }
}
