package adapters

/** Gives the view models of a store, made by a factory. */
typealias ModelProvider = androidx.lifecycle.ViewModelProvider
