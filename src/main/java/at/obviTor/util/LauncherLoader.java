/*
 * A URLClassLoader that only accepts classes whose signers verify against a root key supplied
 * natively. The constructor checks that the jar path is a directory and then calls the native
 * addPath, failing if it returns true. findClass defines a class through URLClassLoader. It then
 * rejects the class with ClassNotFoundException if checkSigners returns true or if native
 * registration for it returns true.
 */
package at.obviTor.util;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.cert.Certificate;

import sun.security.provider.DSAPublicKey;

public class LauncherLoader extends URLClassLoader {

	private File fileBase;
	/**
	 * Above 0 prints loader and findClass messages. Above 1 also prints each signer certificate.
	 */
	private int printLoadMessages = 0 ;

	/**
	 * @param fullPath			the directory containing the jars
	 * @param parent		the parent classloader
	 * @param printLoadMessages switches console output on or off (messages are only printed if it is > 0)
	 * @throws java.lang.RuntimeException
	 */
	LauncherLoader(String fullPath, ClassLoader parent, int printLoadMessages) throws RuntimeException
	{
		// Starts with no URLs.
		super(new URL[0], parent);

		this.printLoadMessages=printLoadMessages;

		if (printLoadMessages>0)
		{
			System.out.println("LauncherLoader: "+fullPath);
		}

		try {
			// A trailing slash is appended before the directory check.
			if (! fullPath.endsWith("/")) fullPath += "/";

			fileBase = new File(fullPath);
			if(!fileBase.isDirectory()) {
				throw new IllegalArgumentException(
						fullPath);
			}
		} catch(Exception e) {
			// Any failure, including the non-directory case above, becomes an
			// IllegalArgumentException carrying the path.
			throw new IllegalArgumentException(
					fullPath);
		}
		// A true result from addPath signals failure.
		if (this.addPath())
			throw new RuntimeException("Cannot construct Classpath.");
	}

	private native boolean addPath();
  
	private native boolean registerNatives(String className,Class clazz);
	private native PublicKey getRootKey();

	private boolean checkSigners(Object[] signers) 
	{
		boolean validCert = false;
		boolean invalidCert = false;

		if(signers != null) 
		{
			for(int j = 0; j < signers.length; j++) 
			{
				try {
					// The root key is fetched and rewrapped for each signer. An
					// InvalidKeyException skips that signer without counting it as valid or
					// invalid.
					PublicKey key = new DSAPublicKey(getRootKey().getEncoded());
					
					// Signers that are not Certificates are ignored.
					if(signers[j] instanceof Certificate) 
					{
						Certificate cert = (Certificate) signers[j];
						try 
						{
							if (printLoadMessages > 1)
							{
								System.out.println("Certificate: "+cert.toString());
							}
							cert.verify(key, "SUN");
							validCert = true;
						} 
						catch (GeneralSecurityException e) 
						{
							e.printStackTrace();
							invalidCert = true;
						}
					}
				} 
				catch (InvalidKeyException e1) 
				{
					e1.printStackTrace();
				}
			}
		}

		// Returns true, meaning reject, when no certificate verified or any failed. Null signers
		// give true. One valid and one failing certificate also gives true.
		return !validCert || invalidCert;
	}
  
	protected Class findClass(String name) throws ClassNotFoundException 
	{
		if (printLoadMessages > 0)
		{
			System.out.println("findClass: "+name);
		}

		// A class already loaded by this loader is returned without being checked again.
		Class retClass = super.findLoadedClass(name);
		if (retClass == null) 
		{
			retClass = super.findClass(name);
			
			if (retClass != null) 
			{
				// the class is rejected when its signers fail the root key check or native registration
				// reports a failure
				if (checkSigners(retClass.getSigners()) || registerNatives(name, retClass))
				{
					throw new ClassNotFoundException(name);
				}
			}
		}

		return retClass;
	}
}
