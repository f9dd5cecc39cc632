/*
 * Holds the terminal's server, token, name and site in one encrypted preference file, and every
 * accessor goes through the store that init creates. A non-blank token is what counts as linked,
 * and unlinking removes the token, name and site but keeps the server.
 */
package es.selnono.fichajes.terminal

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/** Preferencias cifradas del terminal (servidor, token, sede). */
object Prefs {
    /**
     * Set only by init, and any accessor used before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sp: SharedPreferences

    fun init(ctx: Context) {
        val key = MasterKey.Builder(ctx)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build()
        sp = EncryptedSharedPreferences.create(
            ctx, "fichajes_terminal", key,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    /**
     * A missing value reads as an empty string, and writes strip every trailing slash, so "a//" is
     * stored as "a".
     */
    var servidor: String
        get() = sp.getString("servidor", "")!!
        set(v) = sp.edit().putString("servidor", v.trimEnd('/')).apply()

    /**
     * Writes use apply, so they reach disk asynchronously but later reads see them at once.
     */
    var token: String?
        get() = sp.getString("token", null)
        set(v) = sp.edit().putString("token", v).apply()

    var nombreTerminal: String?
        get() = sp.getString("nombre", null)
        set(v) = sp.edit().putString("nombre", v).apply()

    var sede: String?
        get() = sp.getString("sede", null)
        set(v) = sp.edit().putString("sede", v).apply()

    val vinculado get() = !token.isNullOrBlank()

    fun desvincular() = sp.edit().remove("token").remove("nombre").remove("sede").apply()
}
