/*
 * Checks RSA key generation and encryption with JUnit, each test working in its own fresh
 * temporary folder. The helpers write a config.properties for prefix "test" with 2048-bit keys,
 * build an RSA on that folder and generate key files. modulus and xmlModulus pull the modulus out
 * of the Base64 X.509 key and out of the XML, so the two formats can be compared. Database tests
 * point admcmr.db.url at an in-memory H2 database built from /schema.sql, and cerrar then closes
 * it and clears both properties.
 */
package cl.welderel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.Arrays;
import java.util.Scanner;

import org.apache.commons.codec.binary.Base64;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RSATest
{

	/**
	 * The database tests pass the name of this system property, not its value, to RSA.
	 */
	private static final String ENV = "rsa.test.env";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Connection db = null;

	@After
	public void cerrar() throws Exception
	{
		if (db != null)
		{
			db.close();
		}
		System.clearProperty(ENV);
		// Cleared so that a later test in the same JVM sees no stale URL or folder.
		System.clearProperty("admcmr.db.url");
	}

	private File config(File folder) throws Exception
	{
		folder.mkdirs();
		FileWriter out = new FileWriter(new File(folder, "config.properties"));
		// A 2048-bit modulus gives 256-byte ciphertext blocks, which byBlocks counts on.
		out.write("test.PUBLIC_KEY_FILE=public.key\ntest.PRIVATE_KEY_FILE=private.key\ntest.RSA_KEY_BITS=2048\n");
		out.close();
		return folder;
	}

	private RSA keysIn(File folder) throws Exception
	{
		RSA rsa = new RSA("test", config(folder).getPath());
		rsa.generarKeysToFile();
		return rsa;
	}

	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	private static BigInteger modulus(byte[] base64X509) throws Exception
	{
		X509EncodedKeySpec spec = new X509EncodedKeySpec(Base64.decodeBase64(base64X509));
		return ((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(spec)).getModulus();
	}

	private static BigInteger xmlModulus(String xml)
	{
		// Adding 9 skips the characters of "<Modulus>". The text between the tags is decoded as a
		// positive Base64 integer.
		String value = xml.substring(xml.indexOf("<Modulus>") + 9, xml.indexOf("</Modulus>"));
		return Base64.decodeInteger(value.getBytes());
	}

	@Test
	public void keysToFiles() throws Exception
	{
		File folder = tmp.getRoot();
		keysIn(folder);
		String publicXml = read(new File(folder, "public.xml"));
		String privateXml = read(new File(folder, "private.xml"));
		assertEquals(modulus(read(new File(folder, "public.key")).getBytes()), xmlModulus(publicXml));
		assertTrue(new File(folder, "private.key").length() > 0);
		// Checks the tag order. A missing tag gives indexOf -1, which is never greater than last,
		// so the test fails.
		int last = -1;
		for (String tag : new String[] { "Modulus", "Exponent", "P", "Q", "DP", "DQ", "InverseQ", "D" })
		{
			int at = privateXml.indexOf("<" + tag + ">");
			assertTrue(tag, at > last);
			last = at;
		}
	}

	@Test
	public void noConfigWritesNothing()
	{
		new RSA("test", tmp.getRoot().getPath()).generarKeysToFile();
		// With no config.properties present, nothing is written to the folder.
		assertEquals(0, tmp.getRoot().list().length);
	}

	@Test
	public void keysInMemory() throws Exception
	{
		RSA rsa = new RSA(2048);
		rsa.generarKeysToByteArray();
		assertEquals(modulus(rsa.getPublicKey()), xmlModulus(new String(rsa.getPublicXML(), "UTF-8")));
		assertTrue(new String(rsa.getPrivateXML(), "UTF-8").contains("<InverseQ>"));
		assertTrue(rsa.getPrivateKey().length > 0);
	}

	@Test
	public void oneBlock() throws Exception
	{
		RSA rsa = keysIn(tmp.getRoot());
		// The multibyte characters check the UTF-8 round trip.
		String text = "Contraseña: añejo €uro";
		assertEquals(text, rsa.decryptData(rsa.encryptData(text)));
		// 246 ASCII bytes is one more than the 245 these tests treat as one block's limit, so the
		// result is null.
		assertNull(rsa.encryptData(new String(new char[246]).replace('\0', 'x')));
	}

	@Test
	public void byBlocks() throws Exception
	{
		RSA rsa = keysIn(tmp.getRoot());
		StringBuffer text = new StringBuffer();
		// "ñandú " is 8 UTF-8 bytes, so the loop stops at 62 copies (496 bytes), which needs 3
		// blocks of 245.
		while (text.toString().getBytes("UTF-8").length <= 2 * 245)
		{
			text.append("ñandú ");
		}
		String encrypted = rsa.encryptarPorBloques(text.toString());
		assertEquals(3 * 256, Base64.decodeBase64(encrypted).length);
		assertEquals(text.toString(), rsa.desencriptarPorBloques(encrypted));
		assertEquals("corto", rsa.desencriptarPorBloques(rsa.encryptarPorBloques("corto")));
	}

	private void database(String name, String keyFilesPath) throws Exception
	{
		System.setProperty("admcmr.db.url", "jdbc:h2:mem:" + name);
		// This connection stays open until cerrar, because an H2 mem database is dropped when its
		// last connection closes.
		db = DriverManager.getConnection(System.getProperty("admcmr.db.url"));
		InputStream schema = getClass().getResourceAsStream("/schema.sql");
		// The "\A" delimiter makes the whole script one token.
		db.createStatement().execute(new Scanner(schema, "UTF-8").useDelimiter("\\A").next());
		schema.close();
		if (keyFilesPath != null)
		{
			PreparedStatement ps = db.prepareStatement("INSERT INTO CONFIG_PARAM (NOMBRE, VALOR) VALUES ('KEY_FILES_PATH', ?)");
			ps.setString(1, keyFilesPath);
			ps.executeUpdate();
		}
		// keyFilesPathFromDatabase expects the key files in the KEY_FILES_PATH subfolder under
		// this path.
		System.setProperty(ENV, tmp.getRoot().getPath() + File.separator);
	}

	@Test
	public void keyFilesPathFromDatabase() throws Exception
	{
		database("withRow", "keys/");
		File keys = config(new File(tmp.getRoot(), "keys"));
		new RSA("test", ENV, true).generarKeysToFile();
		String[] names = keys.list();
		// Sorted because File.list gives no fixed order.
		Arrays.sort(names);
		assertArrayEquals(new String[] { "config.properties", "private.key", "private.xml", "public.key", "public.xml" }, names);
	}

	@Test
	public void noRowReadsPropertyFolder() throws Exception
	{
		// With no KEY_FILES_PATH row, the files are expected directly in the property's folder.
		database("noRow", null);
		config(tmp.getRoot());
		new RSA("test", ENV, true).generarKeysToFile();
		assertTrue(new File(tmp.getRoot(), "public.key").isFile());
		assertTrue(new File(tmp.getRoot(), "private.xml").isFile());
	}

}
