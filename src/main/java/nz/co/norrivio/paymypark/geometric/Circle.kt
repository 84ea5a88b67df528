/*
 * Adds a circle geometry with strict enclosure tests and a distance-to-rim measure.
 */
package nz.co.norrivio.paymypark.geometric

import kotlin.math.abs
import me.piruin.geok.geometry.Feature
import me.piruin.geok.geometry.Geometry
import me.piruin.geok.geometry.GeometryCollection
import me.piruin.geok.geometry.Point
import me.piruin.geok.geometry.Polygon

data class Circle(val center: Point, val radius: Double) : Geometry {
    override val type: String = "Circle"

    /**
     * Containment is strict, so a point on the rim is not enclosed. A polygon needs every boundary
     * point inside, a circle needs its full reach inside, and a collection needs all members
     * inside.
     */
    fun encloses(other: Geometry): Boolean {
        return when (other) {
            is Point -> center distanceTo other < radius
            is Polygon -> other.boundary.map(::Point).all(::encloses)
            is Circle -> (center distanceTo other.center) + other.radius < radius
            is GeometryCollection<*> -> other.all(::encloses)
            is Feature -> encloses(other.geometry)
            else -> false
        }
    }

    /**
     * Measures distance to the rim from either side. With radius 10, a point 4 from the centre
     * gives 6, and one 15 away gives 5.
     */
    fun minDistanceTo(location: Point): Double {
        return abs((this.center distanceTo location) - radius)
    }
}
