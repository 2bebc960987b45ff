/*
 * Stand-in for the device's Android keystore (the "AndroidKeyStore" JCA provider): Robolectric has
 * none. It keeps the secret keys it generates in memory for the life of the process and hands the
 * key generation and all encryption on to the JDK's AES.
 */
package app.brineria.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Registers the stand-in "AndroidKeyStore" provider: a KeyStore that holds the generated secret
 * keys in memory, and an AES KeyGenerator that takes a [KeyGenParameterSpec] and stores the key
 * under its alias. KeystoreCipher then runs unchanged.
 *
 * Call [install] before the app first reads or writes its session (the run and every test that
 * builds an AppContainer or a SessionStore with KeystoreCipher do). It does nothing where a real
 * "AndroidKeyStore" provider is present, and replaces a stand-in left by an earlier Robolectric
 * sandbox (whose KeyGenParameterSpec class is another one).
 */
object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    internal class Entry(val key: SecretKey, val created: Date = Date())

    internal val keys = ConcurrentHashMap<String, Entry>()

    fun install() {
        val present = Security.getProvider(NAME)
        if (present is StandInProvider) return
        if (present != null) {
            if (present.javaClass.name != StandInProvider::class.java.name) return
            Security.removeProvider(NAME)
        }
        Security.addProvider(StandInProvider())
    }
}

@Suppress("DEPRECATION")
class StandInProvider : Provider(AndroidKeyStoreStandIn.NAME, 1.0, "Stand-in for the Android keystore (in memory)") {
    init {
        put("KeyStore.${AndroidKeyStoreStandIn.NAME}", StandInKeyStoreSpi::class.java.name)
        put("KeyGenerator.AES", StandInAesKeyGeneratorSpi::class.java.name)
    }
}

/** The key store: secret keys by alias, no certificates; nothing to load or store. */
class StandInKeyStoreSpi : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreStandIn.keys

    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineStore(stream: OutputStream?, password: CharArray?): Unit =
        throw UnsupportedOperationException("The Android keystore cannot be exported")
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]?.key
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = AndroidKeyStoreStandIn.Entry(key as? SecretKey ?: throw KeyStoreException("Only secret keys"))
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?): Unit =
        throw KeyStoreException("Only secret keys")
    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
    override fun engineSize() = keys.size
    override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
    override fun engineGetCreationDate(alias: String): Date? = keys[alias]?.created
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineSetCertificateEntry(alias: String, cert: Certificate): Unit =
        throw KeyStoreException("Only secret keys")
    override fun engineIsCertificateEntry(alias: String) = false
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
}

/** AES key generation from a [KeyGenParameterSpec]: the JDK makes the key, the store keeps it. */
class StandInAesKeyGeneratorSpi : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null

    override fun engineInit(random: SecureRandom?): Unit =
        throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
    override fun engineInit(keysize: Int, random: SecureRandom?): Unit =
        throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
        spec = params as? KeyGenParameterSpec
            ?: throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
    }

    override fun engineGenerateKey(): SecretKey {
        val spec = checkNotNull(spec) { "KeyGenerator not initialized" }
        // The JDK's own AES generator, never this provider again.
        val jdk = Security.getProviders("KeyGenerator.AES").first { it.name != AndroidKeyStoreStandIn.NAME }
        val key = KeyGenerator.getInstance("AES", jdk)
            .apply { init(if (spec.keySize > 0) spec.keySize else 256) }
            .generateKey()
        AndroidKeyStoreStandIn.keys[spec.keystoreAlias] = AndroidKeyStoreStandIn.Entry(key)
        return key
    }
}
