/*
 * Holds a mutable count of new files and a fixed lastItemDate timestamp.
 */
package com.example.savefromNew.model

class BadgeCount(var countOfNewFiles: Int, val lastItemDate: Long)
