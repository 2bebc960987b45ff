package app.brineria.android.data.store

/**
 * Encrypts the stored auth session. [decrypt] gives null for text it cannot open (wrong key,
 * damaged data), so a broken session reads as signed out.
 */
interface SessionCipher {
    fun encrypt(plainText: String): String
    fun decrypt(cipherText: String): String?
}
