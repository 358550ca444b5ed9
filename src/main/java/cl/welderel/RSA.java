/*
 * Generates RSA key pairs and encrypts or decrypts text with them, taking the key file paths and
 * key size from a config.properties file. The path-based constructors set PATH and then call
 * cargarConfig, which resolves both key file names and RSA_KEY_BITS under a caller-given prefix;
 * the int constructor sets only the key size. The generarKeys methods create a pair and either
 * write it to files (Base64 .key files plus XML files) or store it in the byte-array fields
 * returned by the getters. The encrypt and decrypt methods reload the Base64 key file on every
 * call and apply PKCS#1-padded RSA, and the PorBloques variants split long input into cipher-sized
 * blocks. Failures are logged and give null results or leave fields unchanged rather than
 * throwing.
 */
package cl.welderel;

import cl.welderel.admcmr.data.ADMGFRSACrypt;
import cl.welderel.admcmr.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.Security;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Properties;

import org.apache.commons.codec.binary.Base64;
import org.bouncycastle.crypto.AsymmetricBlockCipher;
import org.bouncycastle.crypto.encodings.PKCS1Encoding;
import org.bouncycastle.crypto.engines.RSAEngine;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class RSA
{

	/**
	 * Directory prefix joined with no separator to the properties file name and to each key file
	 * name; it stays empty when the system property in the env constructor is unset, so those
	 * files are then resolved against the working directory.
	 */
	private String PATH = "";

	/**
	 * Full key file paths set by cargarConfig; they stay null for an instance built with the int
	 * constructor.
	 */
	private String PUBLIC_KEY_FILE = null;
	private String PRIVATE_KEY_FILE = null;
	/**
	 * Key size passed to KeyPairGenerator.initialize; it stays 0 if cargarConfig fails before
	 * parsing it.
	 */
	private int RSA_KEY_BITS = 0;
	private final String properties = "config.properties";

	// algorithm RSA
	private final String RSA = "RSA";
	/**
	 * Base64 of the X.509 public and PKCS#8 private encodings, filled only by
	 * generarKeysToByteArray.
	 */
	private byte[] publicKey = null;
	private byte[] privateKey = null;

	/**
	 * UTF-8 bytes of the public and private RSAKeyValue XML, filled only by generarKeyBytes via
	 * generarKeysToByteArray.
	 */
	private byte[] publicXML = null;
	private byte[] privateXML = null;

	 /**
	  *
	  * Constructor RSA para datos desde archivo propertie que está en el path recibido
	  *
	  * @param prefix
	  * @param path
	  */

	public RSA(String prefix, String path)
	{
		// Guarantees exactly one trailing separator, so "/etc/keys" becomes "/etc/keys/" and the
		// config is read from "/etc/keys/config.properties".
		if (!path.endsWith(File.separator))
		{
			PATH = new StringBuffer().append(path).append(File.separator).toString();
		}
		else
		{
			PATH = path;
		}
		cargarConfig (prefix);
	}

	  /**
	  *
	  * Constructor RSA para datos desde archivo properties que está en la ruta indicada por la propiedad de sistema env
	  *
	  * @param prefix
	  * @param env
	  */

	public RSA(String prefix, String env, boolean bd)
	{
		// The system property holds a base directory; when it is absent PATH is left as "" even if
		// a database suffix was fetched.
		String varEnv = System.getProperty(env);
		String KEY_FILES_PATH = "";

		if (bd)
		{
			try
			{
				// The database value is appended directly to the property value, so any separator
				// between them must already be part of one of the two strings; on failure it stays
				// "" and only the property value is used.
				KEY_FILES_PATH = ADMGFRSACrypt.getConfigParam("KEY_FILES_PATH");
			}
			catch (Exception e)
			{
				Log.error(new StringBuffer().append("RSA(prefix,env,bd): ").append(e.getMessage()).toString());
				e.printStackTrace();
			}
		}
		if (varEnv != null)
		{
			PATH = new StringBuffer().append(varEnv).append(KEY_FILES_PATH).toString();
		}
		cargarConfig (prefix);
	}

	public RSA(int RSA_KEY_BITS)
	{
		// Key file paths stay null here, so only generarKeysToByteArray, which uses no file paths,
		// can work with this instance.
		this.RSA_KEY_BITS = RSA_KEY_BITS;
	}

	 /**
	  *
	  * Funcion interna que cargar los parámetros de RSA desde el archivo propertie
	  *
	  * @param prefix
	  */
	private final void cargarConfig(String prefix)
	{
		// Properties are looked up as prefix plus a fixed suffix, e.g. prefix "app" reads
		// "app.PUBLIC_KEY_FILE", "app.PRIVATE_KEY_FILE" and "app.RSA_KEY_BITS".
		Properties prop = new Properties();
		InputStream input = null;

		try
		{
			input = new FileInputStream(new StringBuffer().append(PATH).append(properties).toString());
			prop.load(input);
			// Fields are assigned in order, so an exception part way through, such as parseInt on
			// a missing key size, leaves the earlier paths set and RSA_KEY_BITS at its previous
			// value.
			PUBLIC_KEY_FILE = new StringBuffer().append(PATH).append(prop.getProperty(new StringBuffer().append(prefix).append(".PUBLIC_KEY_FILE").toString())).toString();
			PRIVATE_KEY_FILE = new StringBuffer().append(PATH).append(prop.getProperty(new StringBuffer().append(prefix).append(".PRIVATE_KEY_FILE").toString())).toString();
			RSA_KEY_BITS = Integer.parseInt(prop.getProperty(new StringBuffer().append(prefix).append(".RSA_KEY_BITS").toString()));
		}
		catch (Exception ex)
		{
			Log.error(new StringBuffer().append("cargarConfig: ").append(ex.getMessage()).toString());
			ex.printStackTrace();
		}
		finally
		{
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (IOException e)
				{
					Log.error(new StringBuffer().append("cargarConfig: ").append(e.getMessage()).toString());
				}
			}
		}
	}

	public byte[] getPublicKey()
	{
		return publicKey;
	}

	public byte[] getPrivateKey()
	{
		return privateKey;
	}

	public byte[] getPrivateXML()
	{
		return privateXML;
	}

	public byte[] getPublicXML()
	{
		return publicXML;
	}

	/**
	 * Writes the key pair as two RSAKeyValue XML documents: the public one holds only Modulus and
	 * Exponent, the private one adds the CRT values P, Q, DP, DQ, InverseQ and the private
	 * exponent D.
	 */
	private void generarXmlKeyToFile(RSAPrivateCrtKey privKey)
	{
		try
		{
			BigInteger n = privKey.getModulus();
			BigInteger e = privKey.getPublicExponent();
			BigInteger d = privKey.getPrivateExponent();
			BigInteger p = privKey.getPrimeP();
			BigInteger q = privKey.getPrimeQ();
			BigInteger dp = privKey.getPrimeExponentP();
			BigInteger dq = privKey.getPrimeExponentQ();
			BigInteger inverseQ = privKey.getCrtCoefficient();

			StringBuffer publica = new StringBuffer();
			publica.append("<RSAKeyValue>\n");
			write(publica, "Modulus", n);
			write(publica, "Exponent", e);
			publica.append("</RSAKeyValue>");

			StringBuffer privada = new StringBuffer();
			privada.append("<RSAKeyValue>\n");
			write(privada, "Modulus", n);
			write(privada, "Exponent", e);
			write(privada, "P", p);
			write(privada, "Q", q);
			write(privada, "DP", dp);
			write(privada, "DQ", dq);
			write(privada, "InverseQ", inverseQ);
			write(privada, "D", d);
			privada.append("</RSAKeyValue>");

			// XML file names come from the key file names by replacing ".key" with ".xml", e.g.
			// "pub.key" becomes "pub.xml"; a name without ".key" maps to the same path, and the
			// later .key write in generarKeysToFile then replaces that file.
			saveXmlKeys(PUBLIC_KEY_FILE.replace(".key", ".xml"), publica.toString().trim());
			saveXmlKeys(PRIVATE_KEY_FILE.replace(".key", ".xml"), privada.toString().trim());
		}
		catch (Exception e)
		{
			Log.error(new StringBuffer().append("generarXmlKeyToFile: ").append(e.getMessage()).toString());
			e.printStackTrace();
		}
	}

	/**
	 * Builds the same two XML documents as generarXmlKeyToFile, but keeps them in memory as UTF-8
	 * bytes instead of writing files.
	 */
	private void generarXmlKeyBytes(RSAPrivateCrtKey privKey)
	{
		try
		{
			BigInteger n = privKey.getModulus();
			BigInteger e = privKey.getPublicExponent();
			BigInteger d = privKey.getPrivateExponent();
			BigInteger p = privKey.getPrimeP();
			BigInteger q = privKey.getPrimeQ();
			BigInteger dp = privKey.getPrimeExponentP();
			BigInteger dq = privKey.getPrimeExponentQ();
			BigInteger inverseQ = privKey.getCrtCoefficient();

			StringBuffer publica = new StringBuffer();
			publica.append("<RSAKeyValue>\n");
			write(publica, "Modulus", n);
			write(publica, "Exponent", e);
			publica.append("</RSAKeyValue>");

			StringBuffer privada = new StringBuffer();
			privada.append("<RSAKeyValue>\n");
			write(privada, "Modulus", n);
			write(privada, "Exponent", e);
			write(privada, "P", p);
			write(privada, "Q", q);
			write(privada, "DP", dp);
			write(privada, "DQ", dq);
			write(privada, "InverseQ", inverseQ);
			write(privada, "D", d);
			privada.append("</RSAKeyValue>");
			this.publicXML = publica.toString().getBytes("UTF-8");
			this.privateXML = privada.toString().getBytes("UTF-8");
		}
		catch (Exception e)
		{
			Log.error(new StringBuffer().append("generarXmlKeyBytes: ").append(e.getMessage()).toString());
			e.printStackTrace();
		}
	}

	/**
	 * Base64 text of the integer value, decoded from the ASCII bytes the codec returns.
	 */
	private String encode(BigInteger bigInt) throws UnsupportedEncodingException
	{
		return new String(Base64.encodeInteger(bigInt), "ASCII");
	}

	/**
	 * Appends one tab-indented element per line; if encoding fails the error is only logged, so
	 * the opening tag may already be in the buffer.
	 */
	private void write(StringBuffer builder, String tag, BigInteger bigInt)
	{

		try
		{
			builder.append("\t<");
			builder.append(tag);
			builder.append(">");
			builder.append(encode(bigInt));
			builder.append("</");
			builder.append(tag);
			builder.append(">\n");
		}
		catch (Exception e)
		{
			Log.error(new StringBuffer().append("write: ").append(e.getMessage()).toString());
		}
	}

	public void generarKeysToFile()
	{
		try
		{
			// RSA_KEY_BITS must have been loaded; with 0 the initialize call throws, the error is
			// logged and no file is written.
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(RSA);
			keyPairGenerator.initialize(RSA_KEY_BITS);
			KeyPair keyPair = keyPairGenerator.generateKeyPair();

			Key pubKey = keyPair.getPublic();
			RSAPrivateCrtKey privKey = (RSAPrivateCrtKey) keyPair.getPrivate();

			// genera archivos xml de las llaves
			generarXmlKeyToFile(privKey);

			// salva las llaves en Base64 en archivos (.key)
			BufferedWriter out = new BufferedWriter(new FileWriter(PUBLIC_KEY_FILE));
			try
			{
				// These Base64 strings of the standard encodings are what encryptData and
				// decryptData later decode and parse with PublicKeyFactory and PrivateKeyFactory.
				out.write(Base64.encodeBase64String(pubKey.getEncoded()));
			}
			finally
			{
				out.close();
			}
			out = new BufferedWriter(new FileWriter(PRIVATE_KEY_FILE));
			try
			{
				out.write(Base64.encodeBase64String(privKey.getEncoded()));
			}
			finally
			{
				out.close();
			}
		}
		catch (Exception e)
		{
			Log.error(new StringBuffer().append("generarKeysToFile: ").append(e.getMessage()).toString());
			e.printStackTrace();
		}
	}

	public void generarKeysToByteArray()
	{
		try
		{
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(RSA);
			keyPairGenerator.initialize(RSA_KEY_BITS);
			KeyPair keyPair = keyPairGenerator.generateKeyPair();

			PublicKey pubKey = keyPair.getPublic();
			RSAPrivateCrtKey privKey = (RSAPrivateCrtKey) keyPair.getPrivate();

			// genera el xml de las llaves en bytes
			generarXmlKeyBytes(privKey);

			// salva las llaves en Base64
			publicKey = Base64.encodeBase64(pubKey.getEncoded());
			// Both fields are assigned only after generation succeeds, so a failure keeps whatever
			// pair an earlier call stored.
			privateKey = Base64.encodeBase64(privKey.getEncoded());
		}
		catch (Exception e)
		{
			Log.error(new StringBuffer().append("generarKeysToByteArray: ").append(e.getMessage()).toString());
			e.printStackTrace();
		}
	}

	/**
	 * Write errors are logged and swallowed here; only a failing close propagates its IOException,
	 * which generarXmlKeyToFile catches.
	 */
	private void saveXmlKeys(String fileName, String content) throws IOException
	{
		BufferedWriter bw = null;
		try
		{
			bw = new BufferedWriter(new FileWriter(fileName));
			bw.write(content);
			bw.flush();
		}
		catch (Exception e)
		{
			Log.error(new StringBuffer().append("saveXmlKeys: ").append(e.getMessage()).toString());
			e.printStackTrace();
		}
		finally
		{
			if (bw != null)
			{
				bw.close();
			}
		}
	}

	/**
	 * Reads and parses the public key file on every call and encrypts the whole input as one
	 * PKCS#1 block; input longer than the cipher's input block size makes processBlock throw, and
	 * null is returned.
	 */
	public String encryptData(String data)
	{
		String encryptedData = null;
		try
		{
			Log.info("encryptData()");
			Log.info(new StringBuffer().append("Llave Publica: ").append(PUBLIC_KEY_FILE).toString());
			Security.addProvider(new BouncyCastleProvider());
			String key = readFileAsString(PUBLIC_KEY_FILE);
			AsymmetricKeyParameter pubKey = PublicKeyFactory.createKey(Base64.decodeBase64(key));
			AsymmetricBlockCipher cipher = new RSAEngine();
			cipher = new PKCS1Encoding(cipher);
			cipher.init(true, pubKey);
			// Uses the platform default charset, matching new String in the decrypt methods, so
			// both sides must run with the same default.
			byte[] dataToEncrypt = data.getBytes();
			byte[] encryptedBytes = cipher.processBlock(dataToEncrypt, 0, dataToEncrypt.length);
			encryptedData = new String(Base64.encodeBase64(encryptedBytes), "ASCII");
		}
		catch (Exception e)
		{
			Log.error(new StringBuffer().append("encryptData: ").append(e.getMessage()).toString());
		}

		return encryptedData;
	}

	/**
	 * Inverse of encryptData: Base64-decodes the ciphertext, decrypts it as one block with the
	 * private key from file, and returns null on any failure.
	 */
	public String decryptData(String data)
	{
		String outputData = null;
		try
		{
			Log.info(new StringBuffer().append("decryptData(").append(data).append(")").toString());
			Log.info(new StringBuffer().append("Llave Privada: ").append(PRIVATE_KEY_FILE).toString());
			Security.addProvider(new BouncyCastleProvider());
			String key = readFileAsString(PRIVATE_KEY_FILE);
			AsymmetricKeyParameter privKey = PrivateKeyFactory.createKey(Base64.decodeBase64(key));
			AsymmetricBlockCipher cipher = new RSAEngine();
			cipher = new PKCS1Encoding(cipher);
			cipher.init(false, privKey);
			byte[] messageBytes = Base64.decodeBase64(data);
			byte[] decryptedBytes = cipher.processBlock(messageBytes, 0, messageBytes.length);
			outputData = new String(decryptedBytes);
		}
		catch (Exception e)
		{
			Log.error(new StringBuffer().append("decryptData: ").append(e.getMessage()).toString());
			e.printStackTrace();
		}
		return outputData;
	}

	/**
	 * Encrypts text of any length by cutting it into input-block-sized chunks, encrypting each one
	 * and Base64-encoding the concatenated cipher blocks as one string.
	 */
	public String encryptarPorBloques(String data)
	{
		String encryptedData = null;
		try
		{
			Security.addProvider(new BouncyCastleProvider());
			String key = readFileAsString(PUBLIC_KEY_FILE);
			AsymmetricKeyParameter pubKey = PublicKeyFactory.createKey(Base64.decodeBase64(key));
			AsymmetricBlockCipher cipher = new RSAEngine();
			cipher = new PKCS1Encoding(cipher);
			cipher.init(true, pubKey);
			byte[] dataToEncrypt = data.getBytes();
			byte[] encryptedBlocks = null;

			// Input exactly one block long takes the direct path, since only lengths strictly
			// above the block size are split.
			if (dataToEncrypt.length > cipher.getInputBlockSize())
			{ // Necesito encryptar por bloques
				int start = 0;
				int chunkSize = cipher.getInputBlockSize();
				// Example: 250 bytes with a block size of 100 gives ceil(2.5) = 3 chunks, covering
				// bytes 0-99, 100-199 and a last chunk of 50 bytes at 200.
				int numChunks = (int) Math.ceil(dataToEncrypt.length / (double) chunkSize);
				encryptedBlocks = cipher.processBlock(dataToEncrypt, start, chunkSize);
				start += chunkSize;

				for (int i = 1; i < numChunks; i++)
				{
					if (i + 1 == numChunks)
					{
						// The last chunk takes whatever remains, which equals chunkSize when the
						// length is an exact multiple, e.g. 200 bytes gives two full chunks.
						int chSize = dataToEncrypt.length - start;
						byte[] chunk = cipher.processBlock(dataToEncrypt, start, chSize);
						encryptedBlocks = appendArray(encryptedBlocks, chunk);
						start += chSize;
					}
					else
					{
						byte[] chunk = cipher.processBlock(dataToEncrypt, start, chunkSize);
						encryptedBlocks = appendArray(encryptedBlocks, chunk);
						start += chunkSize;
					}
				}
				encryptedData = new String(Base64.encodeBase64(encryptedBlocks), "ASCII");
			}
			else
			{ // Puedo encryptar directamente
				encryptedData = encryptData(data);
			}
		}
		catch (Exception e)
		{
			Log.error(new StringBuffer().append("encryptarPorBloques: ").append(e.getMessage()).toString());
			e.printStackTrace();
		}
		return encryptedData;
	}

	/**
	 * Reverses encryptarPorBloques by splitting the decoded bytes into chunks of the decrypting
	 * cipher's input block size and joining the decrypted plaintext pieces.
	 */
	public String desencriptarPorBloques(String data)
	{
		String outputData = null;
		try
		{
			Security.addProvider(new BouncyCastleProvider());
			String key = readFileAsString(PRIVATE_KEY_FILE);
			AsymmetricKeyParameter privKey = PrivateKeyFactory.createKey(Base64.decodeBase64(key));
			AsymmetricBlockCipher cipher = new RSAEngine();
			cipher = new PKCS1Encoding(cipher);
			cipher.init(false, privKey);
			byte[] messageBytes = Base64.decodeBase64(data);
			byte[] decryptedBlocks = null;

			if (messageBytes.length > cipher.getInputBlockSize())
			{ // Necesito desencriptar por bloques
				int start = 0;
				int chunkSize = cipher.getInputBlockSize();
				int numChunks = (int) Math.ceil(messageBytes.length / (double) chunkSize);
				// The first block is decrypted before the loop so decryptedBlocks is non-null when
				// appendArray first runs.
				decryptedBlocks = cipher.processBlock(messageBytes, start, chunkSize);
				start += chunkSize;
				for (int i = 1; i < numChunks; i++)
				{
					if (i + 1 == numChunks)
					{
						int chSize = messageBytes.length - start;
						byte[] chunk = cipher.processBlock(messageBytes, start, chSize);
						decryptedBlocks = appendArray(decryptedBlocks, chunk);
						start += chSize;
					}
					else
					{
						byte[] chunk = cipher.processBlock(messageBytes, start, chunkSize);
						decryptedBlocks = appendArray(decryptedBlocks, chunk);
						start += chunkSize;
					}
				}
				outputData = new String(decryptedBlocks);
			}
			else
			{ // Puedo desencriptar directamente
				outputData = decryptData(data);
			}
		}
		catch (Exception e)
		{
			Log.error(new StringBuffer().append("desencriptarPorBloques: ").append(e.getMessage()).toString());
			e.printStackTrace();
		}
		return outputData;
	}

	/**
	 * Returns the whole file as one string, read with the platform default charset through a
	 * 1024-char buffer; the reader is closed even if a read fails.
	 */
	private String readFileAsString(String filePath) throws java.io.IOException
	{
		StringBuffer fileData = new StringBuffer();
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		char[] buf = new char[1024];
		int numRead = 0;
		try
		{
			while ((numRead = reader.read(buf)) != -1)
			{
				fileData.append(String.valueOf(buf, 0, numRead));
				buf = new char[1024];
			}
		}
		finally
		{
			reader.close();
		}
		return fileData.toString();
	}

	/**
	 * Returns a new array holding ini followed by end, e.g. lengths 3 and 2 give a 5-byte array;
	 * both arguments must be non-null.
	 */
	private byte[] appendArray(byte[] ini, byte[] end)
	{
		byte[] toReturn = new byte[ini.length + end.length];
		for (int i = 0; i < ini.length; i++)
		{
			toReturn[i] = ini[i];
		}
		for (int i = 0; i < end.length; i++)
		{
			toReturn[i + ini.length] = end[i];
		}
		return toReturn;
	}

}
