/*
 * Gives any geometry enclosure and distance operations by dispatching on its runtime type to the
 * circle, collection and per-type implementations.
 */
@file:JvmName("GeometryKt")

package nz.co.norrivio.paymypark.geometric

import me.piruin.geok.geometry.Geometry
import me.piruin.geok.geometry.GeometryCollection
import me.piruin.geok.geometry.Point
import me.piruin.geok.geometry.Polygon
import nz.co.norrivio.paymypark.geometric.test.TestGeometry

/**
 * This only swaps the roles, so a enclosedBy b equals b encloses a.
 */
infix fun Geometry.enclosedBy(other: Geometry): Boolean {
    return other.encloses(this)
}

/**
 * Types without a branch, such as a bare Point, never enclose anything.
 */
infix fun Geometry.encloses(other: Geometry): Boolean {
    return when (this) {
        is Polygon -> this.encloses(other)
        is Circle -> this.encloses(other)
        is TestGeometry -> this.encloses(other)
        is GeometryCollection<*> -> this.encloses(other)
        else -> false
    }
}

/**
 * Polygons measure to their perimeter, circles to their rim, and collections take their nearest
 * member. A TestGeometry returns its stored distance whatever the location. An empty collection or
 * an unlisted type gives positive infinity.
 */
fun Geometry.minDistanceTo(location: Point): Double {
    return if (this is Polygon) {
        this.distanceToPerimeter(location)
    } else if (this is Point) {
        this.distanceTo(location)
    } else if (this is Circle) {
        this.minDistanceTo(location)
    } else if (this is TestGeometry) {
        this.distance
    } else if (this is GeometryCollection<*>){
         this.map { it.minDistanceTo(location) }.minOrNull() ?: Double.POSITIVE_INFINITY
    } else {
        Double.POSITIVE_INFINITY
    }
}
