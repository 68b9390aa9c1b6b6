package sources

import java.io.ByteArrayInputStream

/** An InputStream over the source's data. */
open class DataSourceStream(data: ByteArray) : ByteArrayInputStream(data)
