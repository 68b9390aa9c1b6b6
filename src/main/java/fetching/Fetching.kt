/*
 * Runs as a Callable: it casts the owner's target to SettingsFetcher and returns that fetch's JSON
 * result, which is null on failure.
 */
package fetching

import app.net.install.InstallerHelper
import com.google.android.gms.internal.firebase_auth_api.x1_2
import settings.SettingsFetcher
import java.util.concurrent.Callable

/** Background work for an InstallerHelper; kind 5 fetches the settings for its request. */
class FetchTask(private val owner: InstallerHelper, kind: Int) : Callable<Any?> {
    /**
     * Both casts throw ClassCastException when the owner holds other types.
     */
    override fun call(): Any? = (owner.target as SettingsFetcher).fetch((owner.delegate as x1_2).c)
}
