package com.example.savefromNew.model

/** A row of the documents list: the file and the group header (date or size bucket) it falls under. */
class DocumentModel(var document: FileManagerItem, val date: String)
