package streamcontrol

import java.util.concurrent.CancellationException

/** Ends a collection early; owner is the collector that raised it. */
class AbortException(@JvmField val owner: Any?) : CancellationException("Stream aborted")
