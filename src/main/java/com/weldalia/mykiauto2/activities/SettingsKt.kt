/*
 * Declares top-level integer constants for the two map type codes.
 */
@file:JvmName("SettingsKt")

package com.weldalia.mykiauto2.activities

const val MAP_TYPE_DEFAULT = 1
const val MAP_TYPE_SATELITE = 2
