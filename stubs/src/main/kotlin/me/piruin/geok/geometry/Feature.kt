/*
 * Stand-in for the geok library (me.piruin.geok): the only served version (1.2.2) has another API
 * than the one this app's geometric package was written for. Only the members that package uses.
 * A shape wrapped as a feature.
 */
package me.piruin.geok.geometry

data class Feature(val geometry: Geometry) : Geometry {
    override val type: String = "Feature"
}
