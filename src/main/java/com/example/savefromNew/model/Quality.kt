package com.example.savefromNew.model

/**
 * Download preference; the ordinal is what is stored in "shared_prefs_quality".
 */
enum class Quality {
    MAX_QUALITY,
    MAX_SPEED
}
