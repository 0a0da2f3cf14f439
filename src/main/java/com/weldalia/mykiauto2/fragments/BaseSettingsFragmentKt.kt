@file:JvmName("BaseSettingsFragmentKt")

package com.weldalia.mykiauto2.fragments

/**
 * Item values run 1–17 and the four label values 51–54, so every constant here is distinct.
 */
private const val POS_LABEL_TRACKER: Int = 51

private const val POS_TRACKER_INFO: Int = 7

private const val POS_ADD_NEW_TRACKER: Int = 8

private const val POS_REMOVE_TRACKER: Int = 9

private const val POS_FULL_RESET_TRACKER: Int = 3

private const val POS_TOOLTIPS_AGAIN: Int = 13

private const val POS_LABEL_ACCOUNT: Int = 52

private const val POS_ACCOUNT_SETTINGS: Int = 2

private const val POS_CHANGE_PASS: Int = 1

private const val POS_DELETE_ACC: Int = 12

private const val POS_LABEL_ABOUT: Int = 53

private const val POS_TC: Int = 10

private const val POS_PP: Int = 11

private const val POS_HELP_SUPPORT: Int = 17

private const val POS_PUSH_NOTIFICATIONS: Int = 4

private const val POS_LABEL_EMPTY: Int = 54

private const val POS_LOG_OUT: Int = 5
