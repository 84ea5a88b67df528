/*
 * Geometry stub whose enclosure check compares integer levels; the default level of -1 encloses
 * nothing.
 */
package nz.co.norrivio.paymypark.geometric.test

import me.piruin.geok.geometry.Geometry

open class TestGeometry(val distance: Double, val enclosureLevel: Int = -1) : Geometry {
    override val type: String
        get() = "test"

    fun encloses(other: Geometry): Boolean =
            (other as? TestGeometry)?.let {
                // Level 2 encloses level 1 but not level 2, and level 0 encloses no TestGeometry
                // yet encloses any other Geometry.
                enclosureLevel > 0 && enclosureLevel > it.enclosureLevel
            } ?: (enclosureLevel >= 0)
}
