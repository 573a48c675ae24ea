// Stands in for Android's media provider, the host service behind MediaStore (authority "media"),
// as far as MediaPublisher uses it. A ContentProvider that keeps each row's columns in memory and
// its file at <primary external storage>/<relative_path><display_name>. It serves insert into a
// volume's "file" and "video/media" collections (relative_path normalised to end in "/", a taken
// name becomes "name (1).ext"), update and delete by row uri or by "column=? AND column=?"
// selections, query, and openFile on a row. As MediaStore does by default, rows with
// is_pending=1 are left out of a collection's query, update and delete; a row's own uri reaches it.
package standin.media

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

class MediaProvider : ContentProvider() {
    private class Row(val id: Long, val collection: String, val values: ContentValues)

    private val rows = LinkedHashMap<Long, Row>()
    private var nextId = 1L

    private val root: File get() = Environment.getExternalStorageDirectory()

    override fun onCreate(): Boolean = true

    /** The collection a uri names ("file", "video", …) and the row id at its end, if any. */
    private fun parse(uri: Uri): Pair<String, Long?> {
        val s = uri.pathSegments
        require(uri.authority == "media" && s.size >= 2) { "Unknown URI: $uri" }
        val collection = s[1]
        val id = s.last().toLongOrNull()
        val base = if (collection == "file") 2 else 3
        require(s.size == base || (s.size == base + 1 && id != null)) { "Unknown URI: $uri" }
        return collection to (if (s.size == base + 1) id else null)
    }

    private fun file(r: Row) = File(r.values.getAsString(DATA))

    private fun matching(uri: Uri, selection: String?, args: Array<out String>?): List<Row> {
        val (collection, id) = parse(uri)
        if (id != null) return listOfNotNull(rows[id])
        val terms = selection?.takeIf { it.isNotBlank() }?.split(Regex("\\s+AND\\s+", RegexOption.IGNORE_CASE))
            ?.map { t ->
                val m = Regex("^\\s*(\\w+)\\s*=\\s*\\?\\s*$").find(t)
                    ?: throw IllegalArgumentException("Unsupported selection: $selection")
                m.groupValues[1]
            } ?: emptyList()
        require(terms.size == (args?.size ?: 0)) { "Selection needs ${terms.size} arguments" }
        return rows.values.filter { r ->
            (collection == "file" || r.collection == collection) &&
                r.values.getAsInteger(IS_PENDING) != 1 &&
                terms.withIndex().all { (i, col) -> r.values.getAsString(col) == args!![i] }
        }
    }

    @Synchronized
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val (collection, id) = parse(uri)
        require(id == null) { "Insert needs a collection: $uri" }
        val v = ContentValues(values ?: ContentValues())
        val name = requireNotNull(v.getAsString(DISPLAY_NAME)) { "_display_name is required" }
        val rel = (v.getAsString(RELATIVE_PATH) ?: "").trim('/').let { if (it.isEmpty()) "" else "$it/" }
        var unique = name
        var n = 1
        while (rows.values.any { it.values.getAsString(RELATIVE_PATH) == rel && it.values.getAsString(DISPLAY_NAME) == unique }) {
            unique = name.substringBeforeLast('.') + " (${n++})" + (if ('.' in name) "." + name.substringAfterLast('.') else "")
        }
        val rowId = nextId++
        v.put(ID, rowId)
        v.put(DISPLAY_NAME, unique)
        v.put(RELATIVE_PATH, rel)
        v.put(IS_PENDING, v.getAsInteger(IS_PENDING) ?: 0)
        v.put(DATA, File(root, rel + unique).path)
        rows[rowId] = Row(rowId, collection, v)
        return ContentUris.withAppendedId(uri, rowId)
    }

    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val hit = matching(uri, selection, args)
        hit.forEach { r -> values?.keySet()?.forEach { k -> if (k != ID && k != DATA) r.values.putObject(k, values.get(k)) } }
        return hit.size
    }

    @Synchronized
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val hit = matching(uri, selection, args)
        hit.forEach { r -> rows.remove(r.id); file(r).delete() }
        return hit.size
    }

    @Synchronized
    override fun query(
        uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sortOrder: String?,
    ): Cursor {
        val cols = projection ?: arrayOf(ID, DISPLAY_NAME, RELATIVE_PATH, MIME_TYPE, IS_PENDING, SIZE, DATA)
        val cursor = MatrixCursor(cols)
        matching(uri, selection, args).forEach { r ->
            cursor.addRow(cols.map { c -> if (c == SIZE) file(r).length() else r.values.get(c) })
        }
        return cursor
    }

    @Synchronized
    override fun getType(uri: Uri): String? = parse(uri).second?.let { rows[it]?.values?.getAsString(MIME_TYPE) }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val r = synchronized(this) { parse(uri).second?.let { rows[it] } }
            ?: throw FileNotFoundException("No media row for $uri")
        val f = file(r).also { it.parentFile?.mkdirs() }
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
    }

    companion object {
        const val ID = "_id"
        const val DISPLAY_NAME = "_display_name"
        const val RELATIVE_PATH = "relative_path"
        const val MIME_TYPE = "mime_type"
        const val IS_PENDING = "is_pending"
        const val SIZE = "_size"
        const val DATA = "_data"
    }
}
