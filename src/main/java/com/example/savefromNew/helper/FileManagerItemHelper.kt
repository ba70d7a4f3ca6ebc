/*
 * Gathers the file-type rules (extension sets, tab index, MIME type, icon) and the file actions
 * used by the media and document screens. findFiles walks a folder tree and wraps each match in a
 * FileManagerItem, optionally reading its duration. sort and getGroup both read
 * App.authentication.sort, so a list is ordered and headed by the same choice. open and share hand
 * a FileProvider content URI to other apps, and rename asks for the new name through askName.
 */
package com.example.savefromNew.helper

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.webkit.MimeTypeMap
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import com.example.savefromNew.App
import com.example.savefromNew.R
import com.example.savefromNew.activity.PdfViewerActivity
import com.example.savefromNew.model.DownloadObject
import com.example.savefromNew.model.FileManagerItem
import com.example.savefromNew.model.SortType
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** File types, lists, dates and actions shared by the file screens and the download code. */
class FileManagerItemHelper {

    /** The extension (with its dot) a download of this format is saved with. */
    fun getFormat(downloadObject: DownloadObject): String = when (downloadObject.name?.uppercase(Locale.ROOT)) {
        "MP4" -> ".mp4"
        "3GP" -> ".3gpp"
        "WEBM" -> ".webm"
        "MP3" -> ".mp3"
        "JPG" -> ".jpg"
        else -> ""
    }

    /** Files-screen tab of an extension: 0 videos, 1 audios, 2 images, 3 documents, 4 downloads. */
    fun getGalleryTabType(extension: String?): Int = when (extension?.lowercase(Locale.ROOT)) {
        in VIDEO_EXTENSIONS -> 0
        in AUDIO_EXTENSIONS -> 1
        in IMAGE_EXTENSIONS -> 2
        in DOCUMENT_EXTENSIONS -> 3
        else -> 4
    }

    fun getType(item: FileManagerItem): String = when (item.extension) {
        in VIDEO_EXTENSIONS -> "video/*"
        in AUDIO_EXTENSIONS -> "audio/*"
        in IMAGE_EXTENSIONS -> "image/*"
        "pdf" -> "application/pdf"
        else -> MimeTypeMap.getSingleton().getMimeTypeFromExtension(item.extension) ?: "*/*"
    }

    /**
     * The extension is lowercased, so PDF and pdf get the same icon; an unlisted extension gets
     * the generic file icon.
     */
    fun getIcon(extension: String): Int = when (extension.lowercase(Locale.ROOT)) {
        "pdf" -> R.drawable.ic_file_pdf
        "doc", "docx", "txt" -> R.drawable.ic_file_doc
        "xls", "xlsx" -> R.drawable.ic_file_xls
        "ppt", "pptx" -> R.drawable.ic_file_ppt
        "zip" -> R.drawable.ic_file_zip
        in VIDEO_EXTENSIONS -> R.drawable.ic_videos
        in AUDIO_EXTENSIONS -> R.drawable.ic_audio
        in IMAGE_EXTENSIONS -> R.drawable.ic_images
        else -> R.drawable.ic_file
    }

    /** Same pattern as the lists' today/yesterday labels, so those match it. */
    fun getDate(modifiedDate: Long): String = SimpleDateFormat("dd, MMM yyyy", Locale.getDefault()).format(Date(modifiedDate))

    /**
     * Walks all of external storage and opens each match with MediaMetadataRetriever to read its
     * duration.
     */
    fun getVideos(context: Context?): List<FileManagerItem> = findFiles(Environment.getExternalStorageDirectory(), VIDEO_EXTENSIONS, true)

    fun getAudios(context: Context?): List<FileManagerItem> = findFiles(Environment.getExternalStorageDirectory(), AUDIO_EXTENSIONS, true)

    /**
     * Images skip the duration read, so each has a duration of 0.
     */
    fun getImages(context: Context?): List<FileManagerItem> = findFiles(Environment.getExternalStorageDirectory(), IMAGE_EXTENSIONS, false)

    /** Files under [dir] (hidden ones and hidden folders skipped) with one of [extensions], or all when null. */
    fun findFiles(dir: File, extensions: Set<String>?, withDuration: Boolean = false): List<FileManagerItem> =
        dir.walkTopDown().onEnter { it == dir || !it.name.startsWith(".") }
            .filter { it.isFile && !it.name.startsWith(".") && (extensions == null || it.extension.lowercase(Locale.ROOT) in extensions) }
            .map { FileManagerItem(it, if (withDuration) getDuration(it) else 0L) }
            .toList()

    /**
     * Any exception, including a file the retriever cannot read, gives 0; a missing or non-numeric
     * duration also gives 0.
     */
    private fun getDuration(file: File): Long = try {
        val retriever = MediaMetadataRetriever()
        retriever.setDataSource(file.absolutePath)
        // The duration comes as a string of milliseconds, e.g. "215000" gives 215000L.
        val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
        retriever.release()
        duration
    } catch (e: Exception) {
        0L
    }

    /** Orders files by the sort the user picked. */
    fun sort(items: List<FileManagerItem>): List<FileManagerItem> = when (App.authentication.sort) {
        // Names compare lowercased, so Beta and beta sort together; sortedBy is stable, so ties
        // keep scan order.
        SortType.NAME -> items.sortedBy { it.name.lowercase() }
        SortType.NAME_DESC -> items.sortedByDescending { it.name.lowercase() }
        // DATE puts the oldest first and DATE_DESC the newest.
        SortType.DATE -> items.sortedBy { it.modifiedDate }
        SortType.DATE_DESC -> items.sortedByDescending { it.modifiedDate }
        SortType.SIZE -> items.sortedBy { it.size }
        SortType.SIZE_DESC -> items.sortedByDescending { it.size }
    }

    /** Group header of a file under the current sort: its date, its size bucket, or none for names. */
    fun getGroup(item: FileManagerItem, sizeBucket: String): String = when (App.authentication.sort) {
        // Dates become day strings, so every file modified on the same day shares one header.
        SortType.DATE, SortType.DATE_DESC -> getDate(item.modifiedDate)
        SortType.SIZE, SortType.SIZE_DESC -> sizeBucket
        // Every file gets the empty header, so a name sort forms a single group.
        SortType.NAME, SortType.NAME_DESC -> ""
    }

    /** PDFs open in the app's viewer (senderTab tells it where from); anything else in another app. */
    fun open(context: Context, item: FileManagerItem, senderTab: String = "documents") {
        // Only the exact lowercase pdf goes to the in-app viewer, which gets the path, the name
        // and senderTab as extras.
        if (item.extension == "pdf") {
            context.startActivity(Intent(context, PdfViewerActivity::class.java)
                    .putExtra("fileKey", item.path).putExtra("fileName", item.name).putExtra("senderTab", senderTab))
        } else {
            // The read grant lets the receiving app open the content URI from getUri.
            val intent = Intent(Intent.ACTION_VIEW).setDataAndType(getUri(context, item), getType(item))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            try {
                context.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // When no app handles the type, a toast shows instead of the exception escaping.
                Toast.makeText(context, R.string.files_no_app, Toast.LENGTH_SHORT).show()
            }
        }
    }

    fun share(context: Context, item: FileManagerItem) {
        val intent = Intent(Intent.ACTION_SEND).setType(getType(item))
                .putExtra(Intent.EXTRA_STREAM, getUri(context, item)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The chooser lets the user pick the target app each time.
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.files_share)))
    }

    /** Asks a new name and renames the file in its folder; [done] gets the renamed file. */
    fun rename(context: Context, item: FileManagerItem, done: (FileManagerItem) -> Unit) {
        // Runs when OK is pressed; askName has already trimmed the name and dropped a blank one.
        askName(context, R.string.files_rename, item.name) { name ->
            val target = File(File(item.path).parentFile, name)
            // An existing target or a failed renameTo means done is never called, so nothing is
            // overwritten. The new item keeps the old duration; e.g. /x/a.mp4 renamed to b.mp4
            // becomes /x/b.mp4.
            if (!target.exists() && File(item.path).renameTo(target)) done(FileManagerItem(target, item.duration))
        }
    }

    /** A dialog with a text field; [done] gets the non-blank text entered. */
    fun askName(context: Context, title: Int, text: String, done: (String) -> Unit) {
        // The field starts with the given text, e.g. the current file name.
        val input = EditText(context).apply { setText(text) }
        AlertDialog.Builder(context).setTitle(title).setView(input)
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    input.text.toString().trim().takeIf { it.isNotEmpty() }?.let(done)
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
    }

    /**
     * The authority has to match a FileProvider declared for the app, or getUriForFile throws.
     */
    private fun getUri(context: Context, item: FileManagerItem) =
            FileProvider.getUriForFile(context, "com.example.savefromNew.provider", File(item.path))

    companion object {
        // Lowercase names without the dot; getGalleryTabType, getIcon and findFiles lowercase the
        // extension before the lookup.
        val VIDEO_EXTENSIONS = setOf("mp4", "3gp", "3gpp", "webm", "mkv", "avi", "mov")
        val AUDIO_EXTENSIONS = setOf("mp3", "m4a", "aac", "wav", "ogg", "flac")
        val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "gif", "bmp", "webp")
        val DOCUMENT_EXTENSIONS = setOf("pdf", "doc", "docx", "txt", "xls", "xlsx", "ppt", "pptx", "zip")
    }
}
