/*
 * Stand-in for the geok library (me.piruin.geok): the only served version (1.2.2) has another API
 * than the one this app's geometric package was written for. Only the members that package uses.
 * A position on the earth in degrees.
 */
package me.piruin.geok

data class LatLng(val latitude: Double, val longitude: Double)
