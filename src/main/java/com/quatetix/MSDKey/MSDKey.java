/*
 * Wraps a native key library behind static methods that pick a key or certificate path and a media
 * type for each call. The paths and the current media type are static fields shared by every
 * caller. The constructor and any successful PrepareUserCert or GetUserEncKey call set the media
 * type, and GetCertFileName and GetCertType read it. Signing and private-key decryption use the
 * device key path, while certificate operations choose the device or SD key cert path from their
 * type argument. The wrappers that return bytes copy native output out of a 128-byte scratch array
 * only when the caller's array is large enough.
 */
package com.quatetix.MSDKey;

/**
 * Static facade over the QuatetixSDKey native library. All state is static, so every instance and
 * every caller shares the same paths and media type.
 */
public class MSDKey
{
    /**
     * Negative status codes returned by the wrappers. SDERR_BUFFER_SMALL is produced in Java when
     * a caller's output array is shorter than the native result.
     */
    static final int	SDERR_WRITE_CERT = -8;
    static final int	SDERR_CHANGE_PIN = -4;
    static final int	SDERR_SIGN = -11;
    static final int	SDERR_NO_CERT = -9;	
    static final int	SDERR_VERIFY_SIGN = -12;	
    static final int	SDERR_NOKEY = -1;	//get key file fail
    static final int	SDERR_SD_PIN_ERR = -2;
    static final int	SDERR_NEED_PIN = -13;	// need input pin
    static final int	SDERR_PUBLIC_CRYPT = -10;	//public crypt fatal 
    static final int	SDERR_PRIVATE_CRYPT = -5;	//private crypt fatal
    static final int	SDERR_PARAM_WRONG = -6;	//parameter wrong
    static final int	SDERR_BUFFER_SMALL = -14;	//buffer too small
    static final int	SDERR_EXPORT_CERT = -7;	//export cert
    static final int	SDERR_PFX_PARSE = -2;	//pfx parse fail
    static final int	SDERR_SD_LOCKED = -3;

    /**
     * A value of 0 selects the device cert path, and any other value selects the SD key cert path.
     */
    private static int m_nMediaType;	// internal or external
    private static String m_sDevKeyFileName = "/proc/DeviceKey";
    private static String m_sDevCertFileName = "/proc/DeviceCert";
    private static String m_sSDKeyCertFileName = "/.ebook/DeviceCert";

    static
    {
        // Runs once when the class is first used, and every native method below needs it.
        System.loadLibrary("QuatetixSDKey");
    }

    /**
     * Probes for an SD key. A nonzero OpenSDKey result sets media type 0, while zero sets 1 and
     * closes the key again. Each construction overwrites the shared media type.
     */
    public MSDKey()
    {
        int rv=OpenSDKey();
        if (rv != 0)
        {
            m_nMediaType = 0;
        }
        else
        {
            m_nMediaType = 1;
            CloseSDKey();
        }
    }

    protected void finalize()
    {
    }

    public static int VerifyUserPIN(byte[] pbPIN, int nType)
    {
        return VerifyPIN(m_sDevKeyFileName, pbPIN, nType);
    }

    public static int ChangeUserPIN(byte[] pbOld, byte[] pbNew, int nType)
    {
        return ChangePIN(m_sDevKeyFileName, pbOld, pbNew, nType);
    }

    /**
     * The media type is updated only when the native call returns a key. A null result leaves the
     * media type as it was and is passed back to the caller.
     */
    public static byte[] GetUserEncKey(byte[] pbPIN, byte[] pbEncoded, int nType)
    {
        byte []pbEncKey = GetEncodeKey(m_sDevKeyFileName, pbPIN, pbEncoded, nType);
        if (pbEncKey == null)
            pbEncKey = null;
        else
            m_nMediaType = nType;
        return pbEncKey;
    }

    /**
     * Type 0 writes the cert to the device cert path and any other type writes it to the SD key
     * cert path. The media type follows nType only when the result is 0.
     */
    public static int PrepareUserCert(byte[] pbPIN, int nType)
    {
        int rv;
        if (nType == 0)
            rv = GetUserCert(m_sDevKeyFileName, m_sDevCertFileName, pbPIN, nType);
        else
            rv = GetUserCert(m_sDevKeyFileName, m_sSDKeyCertFileName, pbPIN, nType);
        if (rv == 0)
            m_nMediaType = nType;
        return rv;
    }

    public static String GetKeyFileName()
    {
        return m_sDevKeyFileName;
    }

    public static String GetCertFileName()
    {
        return (m_nMediaType == 0) ? m_sDevCertFileName : m_sSDKeyCertFileName;
    } 

    public static int GetCertType()
    {
        return m_nMediaType;
    }

    /**
     * The native call fills the 128-byte scratch array, and a positive result is the byte count.
     * For example, a result of 128 with a 64-byte signature array gives SDERR_BUFFER_SMALL and
     * leaves the signature array untouched. Zero or negative results pass through unchanged.
     */
    public static int Crypto_SignData(int nCertType, byte[] data2Sign, int data2SignLength, byte[] signature)
    {
        byte[] sign = new byte[128];
        int nRet = SignData(m_sDevKeyFileName, data2Sign, data2SignLength, sign, nCertType);
        if (nRet>0)
        {
            if (signature.length < nRet)
                nRet = SDERR_BUFFER_SMALL;
            else
                System.arraycopy(sign, 0, signature, 0, nRet);
        }
        return nRet;
    }

    public static int Crypto_VerifySignature(int nCertType, byte[] data2Sign, int data2SignLength,
                                             byte[] signature, int signatureLength)
    {
        // The cert file is chosen by nCertType, as in Crypto_EncryptDataByCertificate.
        return VerifySign((nCertType == 0) ? m_sDevCertFileName : m_sSDKeyCertFileName, data2Sign, data2SignLength,
                          signature, signatureLength, nCertType);
    }

    /**
     * Follows the same copy rule as Crypto_SignData, but reads the cert file chosen by nCertType
     * instead of the key path.
     */
    public static int Crypto_EncryptDataByCertificate(int nCertType, byte[] data, int dataLength, byte[] encryptedData)
    {
        byte[] encdata = new byte[128];
        String sCert;
        if (nCertType == 0)
            sCert = m_sDevCertFileName;
        else
            sCert = m_sSDKeyCertFileName;
        int nRet = EncData(sCert, data, dataLength, encdata, nCertType);
        if (nRet>0)
        {
            if (encryptedData.length < nRet)
            {
                nRet = SDERR_BUFFER_SMALL;
            }
            else
                System.arraycopy(encdata, 0, encryptedData, 0, nRet);
        }
        return nRet;
    }

    /**
     * Always uses the device key path, and nCertType is only forwarded to the native call.
     */
    public static int Crypto_DecryptDataByPrivateKey(int nCertType, byte[] encryptedData, int encryptedDataLength, byte[] decryptedData)
    {
        byte[] decdata = new byte[128];
        int nRet = DecData(m_sDevKeyFileName, encryptedData, encryptedDataLength, decdata, nCertType);
        if (nRet>0)
        {
            if (decryptedData.length < nRet)
                nRet = SDERR_BUFFER_SMALL;
            else
                System.arraycopy(decdata, 0, decryptedData, 0, nRet);
        }
        return nRet;
    }

    /**
     * The HMAC key goes straight to the native call, with no path or media type involved. Output
     * follows the same 128-byte scratch and SDERR_BUFFER_SMALL rule.
     */
    public static int Crypto_HAMCBySKey(byte[] SKey, byte[] data, int dataLength, byte[] hmacData)
    {
        byte[] hmac = new byte[128];
        int rv = HMACSHA(SKey, data, dataLength, hmac);
        if (rv>0)
        {
            if (hmacData.length < rv)
                rv = SDERR_BUFFER_SMALL;
            else
                System.arraycopy(hmac, 0, hmacData, 0, rv);
        }
        return rv;
    }

    /**
     * Replaces both device paths for all later calls in the process, always returns 0 and does not
     * check the paths. Each wrapper reads the fields when it runs, so set the paths before
     * PrepareUserCert or signing.
     */
    public static int setDeviceCertPath(String cert, String key)
    {
        m_sDevCertFileName = cert;
        m_sDevKeyFileName = key;
        return 0;
    }

    public static int setSDKeyCertPath(String cert)
    {
        m_sSDKeyCertFileName = cert;
        return 0;
    }

	// native function
    private native int OpenSDKey();
    /**
     * Unlike the static natives, this is an instance method, so only the constructor reaches it.
     */
    private native int CloseSDKey();
    private static native int VerifyPIN(String keyFileName, byte[] pin, int mediaType);
    private static native int ChangePIN(String keyFileName, byte[] oldPIN, byte[] newPIN, int mediaType);
    private static native int GetUserCert(String keyFileName, String certFileName, byte[] pin, int mediaType);
    private static native byte[] GetEncodeKey(String keyFileName, byte[] pin, byte[] encoded, int mediaType);
    private static native int SignData(String keyFileName, byte[] data2Sign, int data2SignLength, byte[] signature, int mediaType);
    private static native int VerifySign(String certFileName, byte[] data2Sign, int data2SignLength,
                                         byte[] signature, int signatureLength, int mediaType);
    private static native int EncData(String certFileName, byte[] data, int dataLength, byte[] encryptedData, int mediaType);
    private static native int DecData(String keyFileName, byte[] encryptedData, int encryptedDataLength, byte[] decryptedData, int mediaType);		
    private static native int HMACSHA(byte[] key, byte[] data, int dataLength, byte[] hmac);

    public static native byte[] getFileHash (String filePath, int filePathLength);
}
