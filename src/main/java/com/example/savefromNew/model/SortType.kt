/*
 * Sort by name, date or size; each _DESC entry is the reverse order.
 */
package com.example.savefromNew.model

enum class SortType { NAME, NAME_DESC, DATE, DATE_DESC, SIZE, SIZE_DESC }
