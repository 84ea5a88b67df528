/*
 * Stand-in for the geok library (me.piruin.geok): the only served version (1.2.2) has another API
 * than the one this app's geometric package was written for. Only the members that package uses.
 * A polygon given by its boundary's corners in order; the last corner joins the first, whether or
 * not it repeats it. Containment is worked out on the latitude/longitude plane (even-odd rule),
 * distances in metres along the sphere.
 */
package me.piruin.geok.geometry

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import me.piruin.geok.LatLng

data class Polygon(val boundary: List<LatLng>) : Geometry {

    override val type: String = "Polygon"

    /**
     * A point is enclosed when it lies inside the boundary; a polygon when all its corners are
     * inside and no edge of it crosses an edge of this one; a collection or a feature when what it
     * holds is. Other shapes are not.
     */
    fun encloses(other: Geometry): Boolean = when (other) {
        is Point -> contains(other.latitude, other.longitude)
        is Polygon -> other.boundary.all { contains(it.latitude, it.longitude) } &&
            edges().none { edge -> other.edges().any { crosses(edge, it) } }
        is GeometryCollection<*> -> other.all { encloses(it) }
        is Feature -> encloses(other.geometry)
        else -> false
    }

    /** Shortest distance in metres from the point to the boundary, from inside or outside. */
    fun distanceToPerimeter(point: Point): Double =
        edges().minOfOrNull { (a, b) -> distanceToSegment(point, Point(a), Point(b)) } ?: Double.POSITIVE_INFINITY

    private fun edges(): List<Pair<LatLng, LatLng>> =
        boundary.indices.map { boundary[it] to boundary[(it + 1) % boundary.size] }

    /** Even-odd rule: a ray from the point eastwards crosses the boundary an odd number of times. */
    private fun contains(latitude: Double, longitude: Double): Boolean {
        var inside = false
        for ((a, b) in edges()) {
            if ((a.latitude > latitude) != (b.latitude > latitude)) {
                val crossingLongitude = a.longitude +
                    (latitude - a.latitude) / (b.latitude - a.latitude) * (b.longitude - a.longitude)
                if (longitude < crossingLongitude) inside = !inside
            }
        }
        return inside
    }

    /** Whether two edges cross at a point inside both (touching ends do not count). */
    private fun crosses(e: Pair<LatLng, LatLng>, f: Pair<LatLng, LatLng>): Boolean {
        val d1 = side(f.first, f.second, e.first)
        val d2 = side(f.first, f.second, e.second)
        val d3 = side(e.first, e.second, f.first)
        val d4 = side(e.first, e.second, f.second)
        return d1 * d2 < 0 && d3 * d4 < 0
    }

    /** Which side of the line a→b the point c lies on (sign of the cross product). */
    private fun side(a: LatLng, b: LatLng, c: LatLng): Double =
        (b.longitude - a.longitude) * (c.latitude - a.latitude) - (b.latitude - a.latitude) * (c.longitude - a.longitude)

    /**
     * Distance from p to the great-circle segment a–b: the cross-track distance when p's foot on
     * the great circle falls between a and b, else the distance to the nearer end.
     */
    private fun distanceToSegment(p: Point, a: Point, b: Point): Double {
        val dAB = Point.angularDistance(a, b)
        if (dAB == 0.0) return a distanceTo p
        val dAP = Point.angularDistance(a, p)
        val crossTrack = asin(max(-1.0, min(1.0, sin(dAP) * sin(bearing(a, p) - bearing(a, b)))))
        if (cos(bearing(a, p) - bearing(a, b)) < 0) return a distanceTo p
        val alongTrack = acos(max(-1.0, min(1.0, cos(dAP) / cos(crossTrack))))
        if (alongTrack > dAB) return b distanceTo p
        return abs(crossTrack) * Point.EARTH_RADIUS
    }

    /** Initial bearing in radians of the great circle from a to b. */
    private fun bearing(a: Point, b: Point): Double {
        val lat1 = Math.toRadians(a.latitude)
        val lat2 = Math.toRadians(b.latitude)
        val dLng = Math.toRadians(b.longitude - a.longitude)
        return atan2(sin(dLng) * cos(lat2), cos(lat1) * sin(lat2) - sin(lat1) * cos(lat2) * cos(dLng))
    }
}
