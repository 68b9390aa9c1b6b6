package results

/** What a waiting caller holds until its result is delivered. */
typealias PendingResult = kotlin.coroutines.Continuation<Any?>
