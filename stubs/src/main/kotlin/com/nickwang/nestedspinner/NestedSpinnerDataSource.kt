/*
 * Stand-in for the NestedSpinner library (com.nickwang.nestedspinner, not served here): only the
 * members this app calls. What a sub item of a nested spinner tells about its looks: the colours of
 * its group's row and of its own row, and its own text.
 */
package com.nickwang.nestedspinner

interface NestedSpinnerDataSource {
    val groupBackgroundColour: Int
    val groupTextColour: Int
    val subBackgroundColour: Int
    val subTextColour: Int
    val subText: String?
}
