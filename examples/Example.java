import cl.welderel.RSA;

/**
 * Makes a key pair in the folder given, from its config.properties (prefix "example"), then
 * encrypts the text given by blocks and decrypts it again.
 */
public class Example
{

	public static void main(String[] args)
	{
		// args[0] is the folder with config.properties; args[1] is the text to encrypt.
		RSA rsa = new RSA("example", args[0]);
		rsa.generarKeysToFile();
		String encrypted = rsa.encryptarPorBloques(args[1]);
		System.out.println(encrypted);
		System.out.println(rsa.desencriptarPorBloques(encrypted));
	}

}
