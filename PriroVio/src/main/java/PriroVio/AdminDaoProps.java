/*
 * Stores one JSON entry per tenant id in a Properties file at the given path. The client id,
 * client secret and refresh token are AES-encrypted and Base64-encoded; the other fields are kept
 * as plain text. Each public method first loads the AES key from a Preferences node named after
 * this class, or creates and saves one, so all methods share the same key. The methods are
 * synchronized because they reassign the shared fields prefs, secretKey, aesCipher and config.
 * updateAdmin expects the entry that initialInsert wrote, and selectAdmin returns null for an
 * unknown tenant or an unreadable file.
 */
package PriroVio;

import com.adobe.sign.partner.context.Dependencies;

import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/**
 * The admin store kept in a property file: each tenant's entry is JSON, with the client
 * credentials and refresh token AES-encrypted under the key kept in java.util.prefs.
 */
public class AdminDaoProps implements AdminDao {

	/**
	 * Holds the file's entries in memory; initialInsert writes out whatever it holds, which is the
	 * load from the constructor or the latest reload in updateAdmin or selectAdmin.
	 */
	private Properties config;
	private String property;
	private Preferences prefs;
	private SecretKey secretKey;
	private Cipher aesCipher;
	
	/**
	 * Loads the file at once, so entries that already exist are present before the first
	 * initialInsert.
	 */
	public AdminDaoProps(String property) {
		this.setDataSource(property);

	}
	
	/**
	 * Delegates to the single-argument constructor.
	 */
	public AdminDaoProps(Dependencies deps, String property) {
		this(property);
	}
	
	/**
	 * If the file cannot be opened, for example on first start, the IOException is ignored and
	 * config stays empty.
	 */
	public void setDataSource( String property) {
		this.property = property;
		this.config = new Properties();
		try {
			checkProperty();
		} catch (IOException e1) {
		}		
	}
	
	private void checkProperty() throws IOException{
		try (InputStream input = new FileInputStream(property)) {
	    config.load(input);
		}
	}
	
	/*{
	 * 	"tenantID":
	 * 		{
	 * 		"CLIENTID": "clientID",
	 * 		"CLIENTSECRET" : "clientSecret",
	 * 		"REFRESHTOKEN" : "refreshToken",
	 * 		"APIPOINT" : "apiPoint",
	 * 		"WEBPOINT" : "webPoint",
	 * 		"REDIRECT_URI" : "redirectUri"
	 * 		}
	 * }
	 * */
	@Override
	public synchronized void initialInsert(String redirect_URI, String tenantID) {
		// The key is kept under the name "KEY" in the user Preferences node named after this
		// class.
		String ID = "KEY";
		prefs = Preferences.userRoot().node(this.getClass().getName());
		// get returns null when no key has been saved yet, which leads to generating a new one
		// below.
		String encodedKey = prefs.get(ID, null);
		try {
			// "AES" with no mode or padding uses the provider's default transformation; a new
			// Cipher is created on each call.
			aesCipher = Cipher.getInstance("AES");
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e1) {

		}
		
		if(encodedKey !=null) {
			// Rebuilds the saved key from its Base64 text, so values encrypted earlier can still
			// be decrypted.
			byte[] decodedKey = Base64.getDecoder().decode(encodedKey);
			this.secretKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
		}else {
			try {
				KeyGenerator keyGen = KeyGenerator.getInstance("AES");
				// A new 128-bit key is generated and saved; if the key ever changed, values
				// already stored could no longer be decrypted.
				keyGen.init(128);
				this.secretKey = keyGen.generateKey();
				encodedKey = Base64.getEncoder().encodeToString(this.secretKey.getEncoded());
				prefs.put(ID, encodedKey);
				// flush pushes the new key to the backing store, so later calls and restarts find
				// the same key.
				prefs.flush();
			} catch (NoSuchAlgorithmException | BackingStoreException e) {

			}
		}	
	
		// New tenants start with these placeholder credentials, which updateAdmin replaces later.
		String clientID = "YOUR_CLIENT_ID";
		String clientSecret = "YOUR_CLIENT_SECRET";
		
		String clientIDEncr = null;
		String clientSecretEncr = null;
		
		try {
			aesCipher.init(Cipher.ENCRYPT_MODE, this.secretKey);
		} catch (InvalidKeyException e) {
		
		}
		
		

		try {
			byte[] byteDataToEncrypt = clientID.getBytes();
			// doFinal returns the cipher to its initialized state, so the same init also encrypts
			// the secret below.
			byte[] byteCipherclID = aesCipher.doFinal(byteDataToEncrypt);
			 clientIDEncr = Base64.getEncoder().encodeToString(byteCipherclID);
				
			byteDataToEncrypt = clientSecret.getBytes();
			byte[] byteCipherclSecret = aesCipher.doFinal(byteDataToEncrypt);
			clientSecretEncr = Base64.getEncoder().encodeToString(byteCipherclSecret);
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			
		}
		

		// The fields that arrive after the OAuth exchange are written as JSON null.
		Map obj=new HashMap();
		obj.put("CLIENTID",clientIDEncr);
		obj.put("CLIENTSECRET",clientSecretEncr);
		obj.put("REDIRECT_URI",redirect_URI);
		obj.put("APIPOINT",null);
		obj.put("WEBPOINT",null);
		obj.put("REFRESHTOKEN",null);
		obj.put("STATE",null);
		String jsonText = JSONValue.toJSONString(obj);
	
		// setProperty replaces any earlier entry for this tenant, and all other entries held in
		// config are written back with it.
		config.setProperty(tenantID, jsonText);
		
		// FileWriter truncates the file, and store rewrites every entry held in config.
		try (FileWriter writer = new FileWriter(property)) {
			config.store(writer, "Properties");
		} catch (IOException e) {

		}
	}
	
	
	
	
	@Override
	public synchronized void updateAdmin(Admin admin, String tenantID) {
		
		String ID = "KEY";
		prefs = Preferences.userRoot().node(this.getClass().getName());
		
		try {
			aesCipher = Cipher.getInstance("AES");
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e1) {

		}
		String encodedKey = prefs.get(ID, null);
		
		
		if(encodedKey !=null) {
			byte[] decodedKey = Base64.getDecoder().decode(encodedKey);
			this.secretKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
		}else {
			try {
				KeyGenerator keyGen = KeyGenerator.getInstance("AES");
				keyGen.init(128);
				this.secretKey = keyGen.generateKey();
				encodedKey = Base64.getEncoder().encodeToString(this.secretKey.getEncoded());
				prefs.put(ID, encodedKey);
				prefs.flush();
			} catch (NoSuchAlgorithmException | BackingStoreException e) {

			}
		}
		
		
		String refreshTokenEncr = null;
		String clientIDEncr = null;
		String clientSecretEncr = null;
		
		try {
			aesCipher.init(Cipher.ENCRYPT_MODE, this.secretKey);
		} catch (InvalidKeyException e) {

		}
		
		
		try {
			
			// A null refresh token is stored as JSON null, which selectAdmin then leaves unset.
			if(admin.get_refreshToken() != null) {
				byte[] byteDataToEncrypt = admin.get_refreshToken().getBytes();
				byte[] byteCipherrefresh = aesCipher.doFinal(byteDataToEncrypt);
				refreshTokenEncr = Base64.getEncoder().encodeToString(byteCipherrefresh);
			}else {
				refreshTokenEncr = null;
			}
			
			// The client id and secret must be non-null here, since getBytes is called on them
			// directly.
			byte[] byteDataToEncrypt = admin.get_clientId().getBytes();
			byte[] byteCipherclID = aesCipher.doFinal(byteDataToEncrypt);
			 clientIDEncr = Base64.getEncoder().encodeToString(byteCipherclID);
			
			byteDataToEncrypt = admin.get_clientSecret().getBytes();
			byte[] byteCipherclSecret = aesCipher.doFinal(byteDataToEncrypt);
			clientSecretEncr = Base64.getEncoder().encodeToString(byteCipherclSecret);
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			
		}	
			
		try (FileReader reader=new FileReader(property)) {
			// The file is reloaded first so that entries written since the last load are kept when
			// it is rewritten.
			config = new Properties();
			config.load(reader);
			
			String jsonText = config.getProperty(tenantID);
			Object obj = JSONValue.parse(jsonText);
			// The tenant's entry must already exist, as written by initialInsert.
			JSONObject jsonObject = (JSONObject) obj;
			// replace changes only keys already present in the entry, while put adds STATE even
			// when the entry lacks that key.
			jsonObject.replace("CLIENTID", clientIDEncr);
			jsonObject.replace("CLIENTSECRET", clientSecretEncr);
			jsonObject.replace("APIPOINT", admin.get_api_point());
			jsonObject.replace("WEBPOINT", admin.get_web_point());
			jsonObject.replace("REFRESHTOKEN", refreshTokenEncr);
			jsonObject.put("STATE", admin.get_state());
			jsonText = jsonObject.toJSONString();
			// Swaps in the new JSON text for the tenant before the whole file is rewritten.
			config.replace(tenantID, jsonText);
			try (FileWriter writer = new FileWriter(property)) {
				config.store(writer, "Properties");
			}
		} catch (IOException e) {
			// An I/O failure here is rethrown as an unchecked IllegalStateException.
			throw new IllegalStateException(e);
		}
		
	}
	
	
	@Override
	public synchronized Admin selectAdmin(String tenantID) {
		Admin admin = new Admin();
		
		String ID = "KEY";
		prefs = Preferences.userRoot().node(this.getClass().getName());
		String encodedKey = prefs.get(ID, null);
		
		try {
			aesCipher = Cipher.getInstance("AES");
		} catch (NoSuchAlgorithmException | NoSuchPaddingException e1) {

		}
		
		
		if(encodedKey !=null) {
			byte[] decodedKey = Base64.getDecoder().decode(encodedKey);
			this.secretKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
		}else {
			try {
				KeyGenerator keyGen = KeyGenerator.getInstance("AES");
				keyGen.init(128);
				this.secretKey = keyGen.generateKey();
				encodedKey = Base64.getEncoder().encodeToString(this.secretKey.getEncoded());
				prefs.put(ID, encodedKey);
				prefs.flush();
			} catch (NoSuchAlgorithmException | BackingStoreException e) {

			}
		}
		
		
		
		
		try {
			// Uses decrypt mode with the same key that initialInsert and updateAdmin used to
			// encrypt.
			aesCipher.init(Cipher.DECRYPT_MODE, this.secretKey,aesCipher.getParameters());
		} catch (InvalidAlgorithmParameterException | InvalidKeyException e2) {

		}
		
		try (FileReader reader=new FileReader(property)) {
			config = new Properties();
			config.load(reader);

			String jsonText = config.getProperty(tenantID);
			// An unknown tenant gives null, which callers treat as not connected.
			if (jsonText == null) {
				return null;
			}
			Object obj = JSONValue.parse(jsonText);
			JSONObject jsonObject = (JSONObject) obj;
			
			// CLIENTID, CLIENTSECRET and REDIRECT_URI must be present, since toString is called on
			// each of them without a null check.
			admin.set_clientId(new String(aesCipher.doFinal(Base64.getDecoder().decode(jsonObject.get("CLIENTID").toString()))));
			admin.set_clientSecret(new String(aesCipher.doFinal(Base64.getDecoder().decode(jsonObject.get("CLIENTSECRET").toString()))));
			admin.set_redirect_uri(jsonObject.get("REDIRECT_URI").toString());

			// A missing or null APIPOINT, WEBPOINT, REFRESHTOKEN or STATE leaves that Admin field
			// at its default.
			if( jsonObject.get("APIPOINT") != null) {
				admin.set_api_point(jsonObject.get("APIPOINT").toString());
			}
			
			if( jsonObject.get("WEBPOINT") != null) {
				admin.set_web_point(jsonObject.get("WEBPOINT").toString());
			}
			
			if( jsonObject.get("REFRESHTOKEN") != null) {
				admin.set_refreshToken(new String(aesCipher.doFinal(Base64.getDecoder().decode((jsonObject.get("REFRESHTOKEN").toString())))));
			}
			
			if( jsonObject.get("STATE") != null) {
				admin.set_state(jsonObject.get("STATE").toString());
			}
			
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			// A decryption failure, such as a changed key, becomes an IllegalStateException, which
			// the servlet catches and shows as an error.
			throw new IllegalStateException(e);
		} catch (IOException e) {
			// An unreadable file gives null, the same result as an unknown tenant.
			return null;
		}
	
		return admin;			
	}
}
