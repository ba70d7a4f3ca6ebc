/*
 * Holds mutable format strings; all but NO_CODAC are @JvmStatic, so Java reads those as statics.
 */
package com.example.savefromNew.model

object Formats {
    @JvmStatic
    var HD = "720"
    @JvmStatic
    var FULL_HD = "1080"
    @JvmStatic
    var TWO_K = "1440"
    @JvmStatic
    var FOUR_K = "2160"
    var NO_CODAC = "none"
}
