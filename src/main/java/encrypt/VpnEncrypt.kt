package encrypt

object VpnEncrypt {

    // secretKey is not used; decoding is delegated to AES256.
    @JvmStatic
    fun aesData(v: String, secretKey: String = ""): String {
        return AES256.decrypt(v)
    }
}
