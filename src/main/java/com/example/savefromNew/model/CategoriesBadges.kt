/*
 * Groups one BadgeCount each for videos, audios, images and documents.
 */
package com.example.savefromNew.model

class CategoriesBadges(val videoBadge: BadgeCount, val audiosBadge: BadgeCount, val imagesBadge: BadgeCount, val docsBadge: BadgeCount)
