package com.sec.pcw.device.util;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides interfaces for encryption and decryption.
 */
public class AESCrypto {
	
	/** The algorithm which is used to do encryption and decryption. */
	private static final String algorithm = "AES/CBC/PKCS5Padding";  
	  
	/** The Initialization Vector(IV) which is used for encryption and decryption. */
	private static final byte[] iv = new byte[] {
		0x3e, (byte)0xb5, 0x01, 0x45, (byte)0xe4, (byte)0xf8,
		0x75, 0x3f, 0x08, (byte)0x9d, (byte)0x9f, 0x57, 0x3b, 0x63, (byte)0xef, 0x4b 
	};
			   
	/**
	 * <b>decryptAES</b> - This method is used to decrypt.
	 *
	 * @param key - The key for decryption.
	 * @param params - The parameters for decryption
	 * @return - decrypted parameters as string
	 * @throws Exception - when error occurred
	 */
	public static String decryptAES(String key, String params) throws Exception {
        try
        {
        	Log.d("AESCrypto", "decryptAES begin");        	
        	byte[] encryptedInputBytes = Base64.decode(params.getBytes("UTF-8"));	
        	
        	SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), algorithm);
        	IvParameterSpec ivParams = new IvParameterSpec(iv);
        	Cipher cipher = Cipher.getInstance(algorithm);
        	cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParams);

            byte[] decryptedInputBytes = cipher.doFinal(encryptedInputBytes);            
            String decryptedParams = new String(decryptedInputBytes, "UTF-8");
            Log.d("AESCrypto", "decryptAES end");
            return decryptedParams;
        } catch (Exception ex) {
        	ex.printStackTrace();
            throw ex;
        }
	}
	
	/**
	 * <b>encryptAES</b> - Encrypt the parameters for the given key. 
	 *
	 * @param key - The key used for encryption
	 * @param params - The parameters to be encrypted
	 * @return - The encryption result
	 * @throws Exception - when error occurrs 
	 */
	public static String encryptAES(String key, String params) throws Exception {
        try
        {	
        	Log.d("AESCrypto", "encryptAES begin");
        	SecretKeySpec keySpec = new SecretKeySpec(key.getBytes("UTF-8"), algorithm);
        	IvParameterSpec ivParams = new IvParameterSpec(iv);
        	Cipher cipher = Cipher.getInstance(algorithm);
        	cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParams);
        	byte[] encryptedInputBytes = cipher.doFinal(params.getBytes("UTF-8"));
        	
        	String encryptedParams = new String(Base64.encode(encryptedInputBytes), "UTF-8");

        	Log.d("AESCrypto", "encryptAES end");
            return encryptedParams;
        } catch (Exception ex) {
        	ex.printStackTrace();
            throw ex;
        }
	}
	
	public static String generateContentKey(Context context) throws Exception {
		try {
			String seedText = "CONTENT_ENCRYPT_KEY_SEED_TEXT";
			TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);	  
			String deviceId = telephonyManager.getDeviceId();
			String seedTextwithDeviceId = seedText + deviceId;
			
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			md5.update(seedTextwithDeviceId.getBytes("UTF-8"));
			
			String outputText = new String(Base64.encode(md5.digest()), "UTF-8");
			return outputText;
		} catch (Exception ex) {
			ex.printStackTrace();
			throw ex;
		}
	}
}
