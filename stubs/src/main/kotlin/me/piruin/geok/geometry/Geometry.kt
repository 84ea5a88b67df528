/*
 * Stand-in for the geok library (me.piruin.geok): the only served version (1.2.2) has another API
 * than the one this app's geometric package was written for. Only the members that package uses.
 * A shape on the earth, named by its type.
 */
package me.piruin.geok.geometry

interface Geometry {
    val type: String
}
