/*
 * Keeps a username, token and device id encrypted on the device so that only a strong biometric
 * check can unlock them. save encrypts the JSON payload with a fresh AES-256 GCM key and wraps
 * that key with the public half of an RSA pair held in the Android Keystore. The wrapped key, the
 * IV and the ciphertext go to private SharedPreferences as Base64. Reading back takes two steps:
 * createDecryptCipher returns an RSA cipher over the auth-bound private key, and that cipher must
 * be authorised before it is passed to decrypt. clear removes both the stored fields and the key
 * pair.
 */
package pl.fenrator.myfundpl20;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class BiometricCredentialStore {

	private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
	private static final String KEY_ALIAS = "fenrator_biometric_login_key_v1";
	private static final String PREFS = "fenrator.biometric.credentials";
	private static final String FIELD_ENCRYPTED_KEY = "encrypted_key";
	private static final String FIELD_IV = "iv";
	private static final String FIELD_PAYLOAD = "payload";
	private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
	private static final String AES_TRANSFORMATION = "AES/GCM/NoPadding";

	/**
	 * Checks the same BIOMETRIC_STRONG class that the key pair demands, so a true result means the
	 * private key can be unlocked here.
	 */
	boolean isAvailable(Context context) {
		return BiometricManager.from(context)
				.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
				== BiometricManager.BIOMETRIC_SUCCESS;
	}

	/**
	 * All three fields are needed for decrypt, so a partly written set counts as no credentials.
	 */
	boolean hasCredentials(Context context) {
		SharedPreferences preferences = preferences(context);
		return preferences.contains(FIELD_ENCRYPTED_KEY)
				&& preferences.contains(FIELD_IV)
				&& preferences.contains(FIELD_PAYLOAD);
	}

	/**
	 * Each call makes a new data key and overwrites the previous fields, while the RSA pair is
	 * reused if it already exists.
	 */
	void save(Context context, String username, String biometricToken, String deviceId) throws Exception {
		KeyPair keyPair = getOrCreateKeyPair();
		KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES);
		keyGenerator.init(256, new SecureRandom());
		SecretKey dataKey = keyGenerator.generateKey();
		Cipher aesCipher = Cipher.getInstance(AES_TRANSFORMATION);
		// No IV is passed, so the cipher picks a random one; it is read back with getIV() and
		// stored beside the ciphertext.
		aesCipher.init(Cipher.ENCRYPT_MODE, dataKey);
		JSONObject payload = new JSONObject();
		payload.put("username", username);
		payload.put("biometricToken", biometricToken);
		payload.put("deviceId", deviceId);
		byte[] encryptedPayload = aesCipher.doFinal(payload.toString().getBytes(StandardCharsets.UTF_8));
		// Rebuilds the public key from its X.509 encoding, so encryption runs on a plain RSA
		// public key object rather than the Keystore entry; only the private key needs
		// authentication.
		PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyPair.getPublic().getEncoded()));
		Cipher rsaCipher = Cipher.getInstance(RSA_TRANSFORMATION);
		rsaCipher.init(Cipher.ENCRYPT_MODE, publicKey);
		// The RSA-2048 PKCS#1 block wraps the 32 raw bytes of the AES key.
		byte[] encryptedKey = rsaCipher.doFinal(dataKey.getEncoded());
		preferences(context).edit()
				.putString(FIELD_ENCRYPTED_KEY, encode(encryptedKey))
				.putString(FIELD_IV, encode(aesCipher.getIV()))
				.putString(FIELD_PAYLOAD, encode(encryptedPayload))
				.apply();
	}

	/**
	 * The cipher is initialised with the auth-bound private key; the caller must authorise it
	 * before decrypt calls doFinal on it.
	 */
	Cipher createDecryptCipher() throws Exception {
		KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
		keyStore.load(null);
		PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEY_ALIAS, null);
		if (privateKey == null) {
			// Raised when the key pair was never made or has been deleted by clear.
			throw new IllegalStateException("Brak klucza logowania biometrycznego");
		}
		Cipher cipher = Cipher.getInstance(RSA_TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, privateKey);
		return cipher;
	}

	/**
	 * Call only after hasCredentials is true; a cipher that is not authorised, or a key
	 * invalidated by a new enrollment, makes the RSA doFinal fail.
	 */
	Credentials decrypt(Context context, Cipher unlockedRsa) throws Exception {
		SharedPreferences preferences = preferences(context);
		byte[] encryptedKey = decode(preferences.getString(FIELD_ENCRYPTED_KEY, ""));
		byte[] keyBytes = unlockedRsa.doFinal(encryptedKey);
		SecretKey dataKey = new SecretKeySpec(keyBytes, KeyProperties.KEY_ALGORITHM_AES);
		Cipher aesCipher = Cipher.getInstance(AES_TRANSFORMATION);
		aesCipher.init(
				Cipher.DECRYPT_MODE,
				dataKey,
				new GCMParameterSpec(128, decode(preferences.getString(FIELD_IV, "")))
		);
		// GCM checks the tag here, so a changed payload, IV or data key throws instead of
		// returning bytes.
		byte[] decryptedPayload = aesCipher.doFinal(decode(preferences.getString(FIELD_PAYLOAD, "")));
		JSONObject payload = new JSONObject(new String(decryptedPayload, StandardCharsets.UTF_8));
		return new Credentials(
				payload.getString("username"),
				payload.getString("biometricToken"),
				payload.getString("deviceId")
		);
	}

	void clear(Context context) {
		// Preferences are cleared first, so hasCredentials is false even if deleting the key then
		// fails.
		preferences(context).edit().clear().apply();
		try {
			KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
			keyStore.load(null);
			keyStore.deleteEntry(KEY_ALIAS);
		} catch (Exception ignored) {
			// Błąd usuwania klucza jest pomijany; preferencje są już wyczyszczone.
		}
	}

	private KeyPair getOrCreateKeyPair() throws Exception {
		KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
		keyStore.load(null);
		if (keyStore.containsAlias(KEY_ALIAS)) {
			// Reuses the existing pair so that the key wrapped by save can later be unwrapped by
			// createDecryptCipher.
			PublicKey publicKey = keyStore.getCertificate(KEY_ALIAS).getPublicKey();
			PrivateKey privateKey = (PrivateKey) keyStore.getKey(KEY_ALIAS, null);
			return new KeyPair(publicKey, privateKey);
		}
		KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, ANDROID_KEYSTORE);
		KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
				KEY_ALIAS,
				KeyProperties.PURPOSE_DECRYPT | KeyProperties.PURPOSE_ENCRYPT
		)
				.setKeySize(2048)
				.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
				.setUserAuthenticationRequired(true);
		// From API 30 a timeout of 0 requires a strong biometric check for every use of the key;
		// older versions get the same per-use rule from a validity of -1.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
		} else {
			builder.setUserAuthenticationValidityDurationSeconds(-1);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// A new biometric enrollment makes the key unusable, and with it every payload wrapped
			// by that key.
			builder.setInvalidatedByBiometricEnrollment(true);
		}
		generator.initialize(builder.build());
		return generator.generateKeyPair();
	}

	private SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private String encode(byte[] bytes) {
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	private byte[] decode(String value) {
		return Base64.decode(value, Base64.NO_WRAP);
	}

	static final class Credentials {
		final String username;
		final String biometricToken;
		final String deviceId;

		Credentials(String username, String biometricToken, String deviceId) {
			this.username = username;
			this.biometricToken = biometricToken;
			this.deviceId = deviceId;
		}
	}
}
