/*
 * Checks the installed services package against a minimum version, and describes service features
 * with their versions.
 */
package services

import android.content.Context
import android.content.pm.PackageManager

/** Whether the services package is installed at a version: 0 yes, 1 missing, 2 too old. */
class ServiceAvailability {
    fun availabilityFor(context: Context?, minVersion: Int): Int = try {
        // A null context throws NullPointerException, and longVersionCode needs API level 28 or
        // higher.
        val info = context!!.packageManager.getPackageInfo("com.google.android.gms", 0)
        // For example, installed version 220000 with minimum 210000 gives 0, and with minimum
        // 230000 gives 2.
        if (info.longVersionCode >= minVersion) 0 else 2
    } catch (e: PackageManager.NameNotFoundException) {
        // Only a missing package gives 1.
        1
    }

    companion object {
        @JvmField
        val shared = ServiceAvailability()
    }
}

/** A named feature that a service offers at a version. */
class ServiceFeature(@JvmField val name: String, private val version: Long) {
    fun version() = version
}
