/*
 * Decides whether a geometry collection encloses another geometry by testing its members.
 */
@file:JvmName("GeometryCollectionKt")

package nz.co.norrivio.paymypark.geometric

import me.piruin.geok.geometry.Geometry
import me.piruin.geok.geometry.GeometryCollection

fun GeometryCollection<*>.encloses(other: Geometry) : Boolean {
    // Every member of other must sit inside some member of this. An empty other collection gives
    // true, even when this is empty.
    return if(other is GeometryCollection<*>){
        other.all{ geometry ->
            this.any{
                it.encloses(geometry)
            }
        }
    } else {
        any{
            it.encloses(other)
        }
    }
}
