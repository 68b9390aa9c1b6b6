// Stand-in for the lifecycle library's obfuscated names of LifecycleOwner and ViewModelStore.
package androidx.lifecycle

typealias u = LifecycleOwner

typealias e1_2 = ViewModelStore
