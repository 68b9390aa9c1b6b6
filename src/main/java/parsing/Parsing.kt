/*
 * A parser reads from a DataSourceStream and may fail with IOException, which includes
 * FormatException for malformed input.
 */
package parsing

import android.net.Uri
import sources.DataSourceStream
import java.io.IOException

/** Parses a manifest read from a data source. */
interface ManifestParser {
    @Throws(IOException::class)
    fun parse(uri: Uri, input: DataSourceStream): Any?
}
