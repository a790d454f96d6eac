/*
 * Decrypts protected content for one device. DRM_VerifyPIN loads the private key from the PKCS#12
 * file into m_pKey, and DRM_DecryptWholeFile needs that key, so VerifyPIN must succeed first or
 * decryption returns DRM_ERR_PIN. Decryption runs RSA over the whole RO file to get the content
 * key, then AES over the CO file, and writes the plaintext in one piece. DRM_GetCertID reads the
 * certificate file by itself and needs no PIN. Expected failures come back as the negative
 * constants.
 */
package com.quatetix.DRMAgent;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 数字版权管理：用设备证书(DeviceCert, DER格式X.509)和设备密钥(DeviceKey, PKCS#12, 以PIN保护)解密内容。
 * 受保护内容的格式（服务器按此打包内容并签发RO）：
 * RO文件是该内容16字节的AES内容密钥，用DeviceCert的公钥以RSA/ECB/PKCS1Padding加密；
 * CO文件(.dcf)是16字节的IV，后接用内容密钥以AES/CBC/PKCS5Padding加密的内容。
 */
public class DRMAgent {

	public static final int DRM_SUCCESS = 0;
	public static final int DRM_ERR_FILE = -1; // 文件不存在或无法读写
	public static final int DRM_ERR_PIN = -2; // PIN错误或尚未验证
	public static final int DRM_ERR_RO = -3; // RO不属于本设备
	public static final int DRM_ERR_CO = -4; // 内容损坏

	private String m_sCertPath;
	private String m_sKeyPath;
	/**
	 * Null until DRM_VerifyPIN finds a private key; each VerifyPIN call clears it first, so a
	 * failed call also drops a key from an earlier success.
	 */
	private PrivateKey m_pKey = null;

	public DRMAgent(String certPath, String keyPath) {
		m_sCertPath = certPath;
		m_sKeyPath = keyPath;
	}

	/**
	 * 用PIN打开设备密钥，成功返回0
	 */
	public int DRM_VerifyPIN(byte[] pin) {
		m_pKey = null;
		// The PIN bytes become chars through the platform default charset and serve as both the
		// store password and the key password.
		char[] pass = new String(pin).toCharArray();
		try {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(m_sKeyPath);
			try {
				ks.load(in, pass);
			} finally {
				in.close();
			}
			// Takes the first alias whose entry is a private key; other entries are skipped, and a
			// store with no private key falls through to DRM_ERR_PIN.
			Enumeration<String> aliases = ks.aliases();
			while (aliases.hasMoreElements()) {
				Key key = ks.getKey(aliases.nextElement(), pass);
				if (key instanceof PrivateKey) {
					m_pKey = (PrivateKey) key;
					return DRM_SUCCESS;
				}
			}
		} catch (FileNotFoundException e) {
			return DRM_ERR_FILE;
		} catch (Exception e) {
			// A wrong PIN makes the PKCS#12 load fail with an exception, which ends here and
			// returns DRM_ERR_PIN.
			e.printStackTrace();
		}
		return DRM_ERR_PIN;
	}

	/**
	 * 设备证书的序列号(十六进制)，读取失败返回null
	 */
	public String DRM_GetCertID() {
		try {
			InputStream in = new FileInputStream(m_sCertPath);
			try {
				X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
						.generateCertificate(in);
				// Serial in lower-case hex without leading zeros, e.g. serial 4660 gives "1234".
				return cert.getSerialNumber().toString(16);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 用RO中的内容密钥把CO解密到outFile，成功返回0；失败返回负的错误码且不留下输出文件
	 */
	public int DRM_DecryptWholeFile(String coFile, String roFile, String outFile) {
		if (m_pKey == null) {
			return DRM_ERR_PIN;
		}
		byte[] ro = readFile(roFile);
		byte[] co = readFile(coFile);
		if (ro == null || co == null) {
			return DRM_ERR_FILE;
		}
		byte[] contentKey;
		try {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.DECRYPT_MODE, m_pKey);
			contentKey = rsa.doFinal(ro);
		} catch (GeneralSecurityException e) {
			return DRM_ERR_RO;
		}
		// A key that decrypts but is not 16 bytes cannot be the AES-128 content key, so it is also
		// treated as an RO for another device.
		if (contentKey.length != 16) {
			return DRM_ERR_RO;
		}
		byte[] plain;
		try {
			// The first 16 bytes are the IV; e.g. a 48-byte CO gives 16 bytes of IV and 32 of
			// ciphertext, which decrypt to 16 to 31 bytes once the padding is removed.
			if (co.length < 16) {
				return DRM_ERR_CO;
			}
			Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(contentKey, "AES"),
					new IvParameterSpec(co, 0, 16));
			plain = aes.doFinal(co, 16, co.length - 16);
		} catch (GeneralSecurityException e) {
			return DRM_ERR_CO;
		}
		File out = new File(outFile);
		try {
			FileOutputStream os = new FileOutputStream(out);
			try {
				// The whole plaintext is held in memory and written in a single call.
				os.write(plain);
			} finally {
				os.close();
			}
		} catch (IOException e) {
			out.delete();
			return DRM_ERR_FILE;
		}
		return DRM_SUCCESS;
	}

	private static byte[] readFile(String sFile) {
		File file = new File(sFile);
		try {
			DataInputStream in = new DataInputStream(new FileInputStream(file));
			try {
				// The buffer is sized from the file length and readFully fills it exactly; a
				// missing or unreadable file gives null, which the caller reports as DRM_ERR_FILE.
				byte[] buffer = new byte[(int) file.length()];
				in.readFully(buffer);
				return buffer;
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
