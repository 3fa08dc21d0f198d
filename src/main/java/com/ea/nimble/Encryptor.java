/*
 * Encrypts and decrypts object streams with a password-derived key, prefixing each file with a
 * four-byte version marker that selects the format on read. Writing always produces the V2 layout;
 * reading checks for the V2 marker, then the V1 marker, and otherwise falls back to the legacy PBE
 * format, rewinding the stream with mark()/reset() between attempts. All key derivations use the
 * same round count and key length, and all pull their password from the application environment.
 */
package com.ea.nimble;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

class Encryptor {
	/**
	 * Shared by every format, the legacy one included; changing either value makes previously
	 * written files undecryptable.
	 */
	private static int ENCRYPTION_KEY_ROUND = 997;
	private static int ENCRYPTION_KEY_LENGTH = 256;
	/**
	 * Each marker is exactly four bytes and is written raw, before any object stream header, so it
	 * can be compared byte for byte on read.
	 */
	private static final byte[] ENCRYPTOR_VERSION_1 = { 'N', 'E', 'V', '1' };  // Nimble Encryptor Version 1
	private static final byte[] ENCRYPTOR_VERSION_2 = { 'N', 'E', 'V', '2' };  // Nimble Encryptor Version 2

    /**
     * The V1 salt comes from the file's own header, so the key can only be derived after
     * decryptV1InputStream has parsed that header.
     */
    private SecretKey getKeyV1(byte[] salt) throws GeneralSecurityException {
        try {
        	String password = ApplicationEnvironment.getComponent().getApplicationBundleId();
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, ENCRYPTION_KEY_ROUND, ENCRYPTION_KEY_LENGTH);
            SecretKey tmp = factory.generateSecret(keySpec);
            SecretKey key = new SecretKeySpec(tmp.getEncoded(), "AES");
            return key;
        } catch (GeneralSecurityException e) {
            Log.Helper.LOGFS(null, "Can't initialize Encryptor: " + e.toString());
            throw e;
        }
    }

    /**
     * The key depends only on the device's Android ID and the bundle ID, so a V2 file can only be
     * decrypted where both values match those at write time.
     */
    private SecretKey getKeyV2() throws GeneralSecurityException {
        try {
        	IApplicationEnvironment appEnv = ApplicationEnvironment.getComponent();
        	String password = appEnv.getAndroidId();
            byte[] salt = Utility.SHA256Hash(appEnv.getApplicationBundleId());
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, ENCRYPTION_KEY_ROUND, ENCRYPTION_KEY_LENGTH);
            SecretKey tmp = factory.generateSecret(keySpec);
            return new SecretKeySpec(tmp.getEncoded(), "AES");
        } catch (GeneralSecurityException e) {
            Log.Helper.LOGFS(null, "Can't initialize Encryptor: " + e.toString());
            throw e;
        }
    }

    /**
     * The V2 layout is the marker, then an object stream holding the IV length and the IV, then a
     * separate object stream over the AES-CBC cipher stream.
     */
    public ObjectOutputStream encryptOutputStream(OutputStream outputStream) throws IOException, GeneralSecurityException {
    	SecretKey key = getKeyV2();
    	Cipher encryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
    	encryptor.init(Cipher.ENCRYPT_MODE, key);

        outputStream.write(ENCRYPTOR_VERSION_2, 0, ENCRYPTOR_VERSION_2.length);

        // Because init got no IV, the provider chose one; it is read back here and stored so the
        // reader can rebuild the same cipher.
        byte[] iv = encryptor.getParameters().getParameterSpec(IvParameterSpec.class).getIV();
        ObjectOutputStream headerOut = new ObjectOutputStream(outputStream);
        headerOut.writeInt(iv.length);
        headerOut.write(iv, 0, iv.length);
        // The flush pushes the buffered header bytes into outputStream before the cipher stream
        // starts writing after them.
        headerOut.flush();

    	return new ObjectOutputStream(new CipherOutputStream(outputStream, encryptor));
    }

    public ObjectInputStream decryptInputStream(InputStream inputStream) throws IOException, GeneralSecurityException {

		// A stream without mark support only gets this warning, but the fallback paths below
		// depend on reset() returning to the marked position.
		if (!inputStream.markSupported()) {
			Log.Helper.LOGWS("Encryptor", "decryptInputStream() : InputStream doesn't support stream mark()");
		}

        int bytesNeeded = ENCRYPTOR_VERSION_2.length;
        inputStream.mark(bytesNeeded);
        byte[] bytesRead = new byte[bytesNeeded];
        int bytesReadCount = inputStream.read(bytesRead, 0, bytesNeeded);
        // For backward compatibility with files encrypted using Encryptor V1.
        if (!(bytesReadCount >= bytesNeeded && Arrays.equals(ENCRYPTOR_VERSION_2, bytesRead))) {
            // Rewinding puts the same four bytes back so the V1 check can read them again.
            inputStream.reset();
            return decryptV1InputStream(inputStream);
        }

        // The IV length is read from the file rather than assumed, mirroring what
        // encryptOutputStream wrote.
        ObjectInputStream headerIn = new ObjectInputStream(inputStream);
        int ivLength = headerIn.readInt();
        byte[] iv = new byte[ivLength];
        headerIn.read(iv, 0, ivLength);

    	SecretKey key = getKeyV2();
    	Cipher decryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
    	decryptor.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

    	return new ObjectInputStream(new CipherInputStream(inputStream, decryptor));
    }

    private ObjectInputStream decryptV1InputStream(InputStream inputStream) throws IOException, GeneralSecurityException {
        int bytesNeeded = ENCRYPTOR_VERSION_1.length;
        inputStream.mark(bytesNeeded);
        byte[] bytesRead = new byte[bytesNeeded];
        int bytesReadCount = inputStream.read(bytesRead, 0, bytesNeeded);
        // For backward compatibility with files encrypted using the legacy encryption.
        if (!(bytesReadCount >= bytesNeeded && Arrays.equals(ENCRYPTOR_VERSION_1, bytesRead))) {
            inputStream.reset();
            return decryptLegacyInputStream(inputStream);
        }

        // V1 headers carry the salt before the IV, each prefixed by its length.
        ObjectInputStream headerIn = new ObjectInputStream(inputStream);
        int saltLength = headerIn.readInt();
        byte[] salt = new byte[saltLength];
        headerIn.read(salt, 0, saltLength);
        int ivLength = headerIn.readInt();
        byte[] iv = new byte[ivLength];
        headerIn.read(iv, 0, ivLength);

    	SecretKey key = getKeyV1(salt);
    	Cipher decryptor = Cipher.getInstance("AES/CBC/PKCS5Padding");
    	decryptor.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));

    	return new ObjectInputStream(new CipherInputStream(inputStream, decryptor));
    }

    /**
     * The legacy format has no header, so the whole remaining stream is ciphertext.
     */
    private ObjectInputStream decryptLegacyInputStream(InputStream inputStream) throws IOException, GeneralSecurityException {
        IApplicationEnvironment appEnv = ApplicationEnvironment.getComponent();
    	String password = appEnv.getApplicationBundleId();
        String mac = "02:00:00:00:00:00";
        byte[] macBytes = mac.getBytes();
        byte[] salt = new byte[8];
        // The loop skips every third byte of the string; tracing jj gives indices 0, 1, 3, 4, 6,
        // 7, 9, 10, so the colons at 2, 5 and 8 are dropped and the salt is the first eight hex
        // digit characters.
        for (int ii = 0, jj = 0; ii < salt.length; jj++) {
            if ((jj + 1) % 3 == 0) {
                jj++;
            }
            // This algorithm is used only for compatibility checking. Do not fix it.
            salt[ii++] = macBytes[jj];
        }

        // The same salt and round count go into both the key spec and the cipher parameters,
        // because PBEWithMD5AndDES derives its key and IV from them.
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        KeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, ENCRYPTION_KEY_ROUND, ENCRYPTION_KEY_LENGTH);
        SecretKey key = factory.generateSecret(keySpec);
        PBEParameterSpec parameterSpec = new PBEParameterSpec(salt, ENCRYPTION_KEY_ROUND);
        Cipher decryptor = Cipher.getInstance("PBEWithMD5AndDES");
        decryptor.init(Cipher.DECRYPT_MODE, key, parameterSpec);

    	return new ObjectInputStream(new CipherInputStream(inputStream, decryptor));
    }
}
