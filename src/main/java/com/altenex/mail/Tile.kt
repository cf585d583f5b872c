/*
 * Pairs an integer icon and a label with the action to run for that tile.
 */
package com.altenex.mail

data class Tile(
    val icon: Int,
    val label: String,
    val action: () -> Unit,
)
