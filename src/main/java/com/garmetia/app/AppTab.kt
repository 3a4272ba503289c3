/*
 * Defines three tabs, each pairing a string resource label with a drawable icon resource.
 */
package com.garmetia.app

enum class AppTab(val labelRes: Int, val iconRes: Int) {
    TRANSFER  (R.string.tab_transfer,  R.drawable.ic_upload),
    RECORDS   (R.string.tab_records,   R.drawable.ic_history),
    SETTINGS  (R.string.tab_settings,  R.drawable.ic_settings),
}
