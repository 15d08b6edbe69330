/*
 * Encrypts and decrypts device IDs with an RSA key pair kept in a key store under a fixed alias.
 * init must succeed before the other methods: it loads the key store, then reuses the existing
 * entry or generates a new pair. encryptDeviceId uses the entry certificate's public key with RSA
 * PKCS#1 padding and Base64-encodes the result, and decryptDeviceId reverses this with the private
 * key. Key store and cipher failures are wrapped in Ncg2KeyStoreException, while init and
 * createKeyPair report failure as false.
 */
package com.privofen.ncg2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

@SuppressLint("NewApi")
class DeviceIdEncryptorWithDefaultKeyStore extends DeviceIdEncryptor {
	private KeyStore mKeyStore;
	private Context mContext;

	/**
	 * Provider name; createKeyPair takes the Android key store generator path only when this
	 * equals "AndroidKeyStore".
	 */
	private String mKeyStoreProvider = "AndroidKeyStore";
	/**
	 * Alias under which the key pair is looked up, generated and stored.
	 */
	private String mKeyAliaseForDeviceId = "Inka_NCG_Device_ID";

	/**
	 * Returns null instead of throwing when the provider is unavailable, which init treats as
	 * failure.
	 */
	KeyStore createKeyStore(String keyStoreProvider) {
		try {
			return KeyStore.getInstance(keyStoreProvider);
		} catch (KeyStoreException e) {
			e.printStackTrace();
			return null;
		}
	}

	boolean init(Context context) {
		mContext = context;

		KeyStore keyStore = null;
		try {
			keyStore = createKeyStore(mKeyStoreProvider);
			if (keyStore == null)
				return false;

			// The key store must be loaded, here with no parameters, before its entries can be
			// read.
			keyStore.load(null);
			// Assigned before isKeyAvaliable runs, because that method reads this field.
			mKeyStore = keyStore;

			// An existing entry is kept as is; only a missing one triggers key generation.
			if (isKeyAvaliable()) {
			} else {
				boolean isKeyPairCreated = createKeyPair();
				if (!isKeyPairCreated) {
					return false;
				}
			}

			return true;

		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Reached only after an exception, whose stack trace has been printed.
		return false;
	}

	@Override
	boolean isKeyAvaliable() {
		// Any lookup failure counts as no key, so init will try to create one.
		KeyStore.Entry cert = null;
		try {
			// Use Alias only. Call Android KeyStore API.
			cert = mKeyStore.getEntry(mKeyAliaseForDeviceId, null);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		} catch (UnrecoverableEntryException e) {
			e.printStackTrace();
			return false;
		} catch (KeyStoreException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return cert != null;
	}

	@Override
	String encryptDeviceId(String rawDeviceID) throws Ncg2KeyStoreException {
		String encryptedID = "";
		try {
			// Get public key and encrypt device ID
			KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)
					mKeyStore.getEntry(mKeyAliaseForDeviceId, null);
			// The cast expects a private key entry; a missing entry or another type ends in an
			// exception that is wrapped below.
			PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();

			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);

			// Bytes use the platform default charset, matching the new String call in
			// decryptDeviceId.
			byte[] encryptedData = cipher.doFinal(rawDeviceID.getBytes());
			// decryptDeviceId uses the same Base64 class and flag to undo this step.
			encryptedID = Base64.encodeToString(encryptedData, 0);
		} catch (NoSuchAlgorithmException e) {
			throw new Ncg2KeyStoreException(e);
		} catch (UnrecoverableEntryException e) {
			throw new Ncg2KeyStoreException(e);
		} catch (KeyStoreException e) {
			throw new Ncg2KeyStoreException(e);
		} catch (NoSuchPaddingException e) {
			throw new Ncg2KeyStoreException(e);
		} catch (InvalidKeyException e) {
			throw new Ncg2KeyStoreException(e);
		} catch (IllegalBlockSizeException e) {
			throw new Ncg2KeyStoreException(e);
		} catch (BadPaddingException e) {
			throw new Ncg2KeyStoreException(e);
		} catch (Exception e) {
			throw new Ncg2KeyStoreException(e);
		}

		return encryptedID;
	}

	@Override
	String decryptDeviceId(String encryptedDeviceID) throws Ncg2Exception {

		String decryptedID = "";
		try {
			Log.d("DeviceIdEncryptor", "[decryptDeviceId] deviceID : " + encryptedDeviceID);
			KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry)
					mKeyStore.getEntry(mKeyAliaseForDeviceId, null);
			PrivateKey privateKey = privateKeyEntry.getPrivateKey();

			byte[] decoded = Base64.decode(encryptedDeviceID, 0);
			Log.d("DeviceIdEncryptor", "[decryptDeviceId] decoded : " + decoded.length);

			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, privateKey);

			// Fails with BadPaddingException when the data was not produced with the matching
			// public key; wrapped like the other errors.
			byte[] decryptedData = cipher.doFinal(decoded);
			Log.d("DeviceIdEncryptor", "[decryptDeviceId] decryptedData : " + decoded.length);

			decryptedID = new String(decryptedData);
			Log.d("DeviceIdEncryptor", "[decryptDeviceId] decryptedString length : " + decryptedID.length());

		} catch (NoSuchAlgorithmException e) {
			throw new Ncg2KeyStoreException(e);
		} catch (UnrecoverableEntryException e) {
			throw new Ncg2KeyStoreException(e);
		} catch (KeyStoreException e) {
			throw new Ncg2KeyStoreException(e);
		} catch (NoSuchPaddingException e) {
			throw new Ncg2KeyStoreException(e);
		} catch (InvalidKeyException e) {
			throw new Ncg2KeyStoreException(e);
		} catch (IllegalBlockSizeException e) {
			throw new Ncg2KeyStoreException(e);
		} catch (BadPaddingException e) {
			throw new Ncg2KeyStoreException(e);
		} catch (Exception e) {
			throw new Ncg2KeyStoreException(e);
		}

		return decryptedID;
	}

	boolean createKeyPair() {
		try {
			// The generated certificate is valid from now until ten years later.
			Calendar start = Calendar.getInstance();
			Date startDate = start.getTime();
			Calendar end = Calendar.getInstance();
			end.add(Calendar.YEAR, 10);
			Date endDate = end.getTime();

			int compareResult = mKeyStoreProvider.compareTo("AndroidKeyStore");
			// A compareTo result of 0 means an exact match with the Android provider name.
			if (compareResult == 0) {
				KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", mKeyStoreProvider);

				// This generator creates and stores the pair itself under the alias, so the
				// returned KeyPair is not kept.
				KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(mContext)
						.setAlias(mKeyAliaseForDeviceId)
						.setStartDate(startDate)
						.setEndDate(endDate)
						.setSerialNumber(BigInteger.valueOf(1))
						.setSubject(new X500Principal("CN=test1")).build();
				kpg.initialize(spec);
				kpg.generateKeyPair();

			} else {
				// Other providers get a software RSA pair stored with a fixed embedded
				// certificate, because setKeyEntry needs a certificate chain for a private key.
				KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
				kpg.initialize(1024);
				KeyPair kp = kpg.generateKeyPair();

				String dummyCert = "-----BEGIN CERTIFICATE-----\n" +
						"MIICZTCCAdICBQL3AAC2MA0GCSqGSIb3DQEBAgUAMF8xCzAJBgNVBAYTAlVTMSAw\n" +
						"HgYDVQQKExdSU0EgRGF0YSBTZWN1cml0eSwgSW5jLjEuMCwGA1UECxMlU2VjdXJl\n" +
						"IFNlcnZlciBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTAeFw05NzAyMjAwMDAwMDBa\n" +
						"Fw05ODAyMjAyMzU5NTlaMIGWMQswCQYDVQQGEwJVUzETMBEGA1UECBMKQ2FsaWZv\n" +
						"cm5pYTESMBAGA1UEBxMJUGFsbyBBbHRvMR8wHQYDVQQKExZTdW4gTWljcm9zeXN0\n" +
						"ZW1zLCBJbmMuMSEwHwYDVQQLExhUZXN0IGFuZCBFdmFsdWF0aW9uIE9ubHkxGjAY\n" +
						"BgNVBAMTEWFyZ29uLmVuZy5zdW4uY29tMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCB\n" +
						"iQKBgQCofmdY+PiUWN01FOzEewf+GaG+lFf132UpzATmYJkA4AEA/juW7jSi+LJk\n" +
						"wJKi5GO4RyZoyimAL/5yIWDV6l1KlvxyKslr0REhMBaD/3Z3EsLTTEf5gVrQS6sT\n" +
						"WMoSZAyzB39kFfsB6oUXNtV8+UKKxSxKbxvhQn267PeCz5VX2QIDAQABMA0GCSqG\n" +
						"SIb3DQEBAgUAA34AXl3at6luiV/7I9MN5CXYoPJYI8Bcdc1hBagJvTMcmlqL2uOZ\n" +
						"H9T5hNMEL9Tk6aI7yZPXcw/xI2K6pOR/FrMp0UwJmdxX7ljV6ZtUZf7pY492UqwC\n" +
						"1777XQ9UEZyrKJvF5ntleeO0ayBqLGVKCWzWZX9YsXCpv47FNLZbupE=\n" +
						"-----END CERTIFICATE-----\n";
				ByteArrayInputStream certStream = new ByteArrayInputStream(dummyCert.getBytes());

				Certificate cert = CertificateFactory
						.getInstance("X.509")
						.generateCertificate(certStream);

				// No password is set; the one-element chain holds the parsed certificate.
				mKeyStore.setKeyEntry(mKeyAliaseForDeviceId, kp.getPrivate(), null, new Certificate[]{cert});
			}
		} catch (NoSuchAlgorithmException e) {
			// Any failure yields false, so init reports that no usable key exists.
			return false;
		} catch (InvalidAlgorithmParameterException e) {
			return false;
		} catch (NoSuchProviderException e) {
			return false;
		} catch (CertificateException e) {
			return false;
		} catch (KeyStoreException e) {
			return false;
		} catch (Exception e) {
			return false;
		}

		return true;
	}
}
