package com.example.savefromNew.helper

import com.example.savefromNew.model.FileManagerItem
import java.io.File

class GetDirectoryHelper {

    /** Documents (pdf, office, txt, zip) anywhere under [dir]. */
    fun findDocuments(dir: File): List<FileManagerItem> =
        FileManagerItemHelper().findFiles(dir, FileManagerItemHelper.DOCUMENT_EXTENSIONS)
}
