/*
 * Stand-in for the geok library (me.piruin.geok): the only served version (1.2.2) has another API
 * than the one this app's geometric package was written for. Only the members that package uses.
 * Several shapes taken as one; iterating gives them in order.
 */
package me.piruin.geok.geometry

data class GeometryCollection<T : Geometry>(val geometries: List<T>) : Geometry, Iterable<T> {
    override val type: String = "GeometryCollection"

    override fun iterator(): Iterator<T> = geometries.iterator()
}
