// Stand-in for the device's "AndroidKeyStore", which the JVM that hosts Robolectric lacks: an
// in-memory JCA KeyStore plus an AES KeyGenerator that reads alias and size from the
// KeyGenParameterSpec it is given. RegistroAlmacen (a surefire JUnit listener) registers it before
// any Application starts, so the real Prefs runs unchanged.
package stubs.keystore

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import org.junit.runner.notification.RunListener

/** Claves del almacén, compartidas por todas sus instancias mientras dure la JVM. */
private val claves = ConcurrentHashMap<String, Key>()

class AlmacenAndroid : Provider("AndroidKeyStore", "1.0", "Almacén de claves en memoria") {
    init {
        put("KeyStore.AndroidKeyStore", Almacen::class.java.name)
        put("KeyGenerator.AES", GeneradorAes::class.java.name)
    }

    class Almacen : KeyStoreSpi() {
        /**
         * The key is a plain SecretKeySpec whose bytes getEncoded returns, unlike Android Keystore
         * keys, which expose no key material.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = claves[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Returns the time of the call, unlike Android, which gives the date the entry was
         * created.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (claves.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            claves[alias] = key
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) {
            claves[alias] = SecretKeySpec(key, "AES")
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("Solo claves")
        override fun engineDeleteEntry(alias: String) { claves.remove(alias) }
        override fun engineAliases() = Collections.enumeration(claves.keys.toList())
        override fun engineContainsAlias(alias: String) = claves.containsKey(alias)
        override fun engineSize() = claves.size
        override fun engineIsKeyEntry(alias: String) = claves.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class GeneradorAes : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var azar = SecureRandom()

        override fun engineInit(random: SecureRandom?) { random?.let { azar = it } }
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize; engineInit(random) }

        /** The spec is android.security.keystore.KeyGenParameterSpec from Robolectric's sandbox. */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Only alias and size are read from the spec. Purposes, block modes, padding and
            // authentication settings are ignored, unlike Android, which enforces them when the
            // key is used.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            (params.javaClass.getMethod("getKeySize").invoke(params) as Int).let { if (it > 0) bits = it }
            engineInit(random)
        }

        override fun engineGenerateKey(): SecretKey {
            val clave = SecretKeySpec(ByteArray(bits / 8).also(azar::nextBytes), "AES")
            alias?.let { claves[it] = clave }
            return clave
        }
    }
}

/** Registra [AlmacenAndroid] al empezar la ejecución de los tests. */
class RegistroAlmacen : RunListener() {
    init {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AlmacenAndroid())
    }
}
