/*
 * Builds the fixture jars once before all tests, then runs the launcher executable as a child
 * process and checks its exit code, stdout and stderr. Every child run goes through run, which
 * leaves its results in shared static fields; tool wraps run for build steps that must succeed,
 * and launch puts the launcher path in front of the arguments.
 */
package at.obviTor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the built target/launcher, the stand-in host, as a user would, on jars made from
 * src/test/fixture/App.java: signed with the root key, with another key, and unsigned.
 */
public class LauncherTest {
	/**
	 * T is relative, so the tests expect the project root as working directory; BIN picks the
	 * tools of the JDK running the tests.
	 */
	static final String T = "target/fixture/", BIN = System.getProperty("java.home") + "/bin/";
	/**
	 * Overwritten by every run, so each check must follow its own launch before the next one.
	 */
	static String out, err;
	static int status;

	static void run(String... cmd) throws Exception {
		// Stderr goes to a file rather than a pipe, so the child can't block on a full stderr
		// buffer while stdout is read to its end.
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectError(new File(T + "err"));
		pb.environment().put("BDC_ROOT_KEY", T + "root.der");
		Process p = pb.start();
		out = new String(p.getInputStream().readAllBytes());
		status = p.waitFor();
		// The file is read only after waitFor, so it holds the whole stderr of the finished
		// process.
		err = Files.readString(new File(T + "err").toPath());
	}

	static void tool(String... cmd) throws Exception {
		run(cmd);
		// Passing err as the message makes a failed build step show its tool's own output.
		assertEquals(err, 0, status);
	}

	static void launch(String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = "target/launcher";
		System.arraycopy(args, 0, cmd, 1, args.length);
		run(cmd);
	}

	@BeforeClass
	public static void makeJars() throws Exception {
		for (String d : new String[] { "root", "other", "unsigned" })
			new File(T + d).mkdirs();
		tool(BIN + "javac", "-d", T + "classes", "src/test/fixture/App.java");
		tool(BIN + "jar", "cf", T + "unsigned/app.jar", "-C", T + "classes", ".");
		for (String k : new String[] { "root", "other" }) {
			// keytool refuses an alias that already exists, so a keystore left by an earlier run
			// is deleted first.
			new File(T + k + ".ks").delete();
			tool(BIN + "keytool", "-genkeypair", "-keyalg", "DSA", "-alias", k, "-dname", "CN=" + k,
					"-keystore", T + k + ".ks", "-storepass", "secret");
			tool(BIN + "jarsigner", "-keystore", T + k + ".ks", "-storepass", "secret",
					"-signedjar", T + k + "/app.jar", T + "unsigned/app.jar", k);
		}
		tool(BIN + "keytool", "-exportcert", "-alias", "root", "-keystore", T + "root.ks",
				"-storepass", "secret", "-file", T + "root.cer");
		// Two steps turn the exported certificate into the DER public key named in BDC_ROOT_KEY;
		// openssl must be on the PATH.
		tool("openssl", "x509", "-inform", "DER", "-in", T + "root.cer", "-pubkey", "-noout", "-out", T + "root.pem");
		tool("openssl", "pkey", "-pubin", "-in", T + "root.pem", "-outform", "DER", "-out", T + "root.der");
	}

	@Test
	public void signedClassRunsWithItsArgumentsAndPrintsThroughTheHost() throws Exception {
		launch(T + "root", "App", "0", "a", "b");
		assertEquals(err, 0, status);
		assertEquals("App ran in Launcher ThreadGroup with a,b\n", out);
		assertEquals("App error stream\n", err);
	}

	@Test
	public void errorsAreReportedAsWorded() throws Exception {
		// Without the level argument the launcher prints its usage and exits with 1.
		launch(T + "root", "App");
		assertTrue(err, err.startsWith("usage: Launcher JarDirectory classfile LoggingLevel"));
		assertEquals(1, status);
		launch("target/none", "App", "0");
		assertTrue(err, err.contains("IllegalArgumentException: target/none/"));
		assertEquals(1, status);
		launch(T + "root", "App", "x");
		assertTrue(err, err.contains("NumberFormatException"));
		launch(T + "root", "Missing", "0");
		assertEquals("Can't load Missing\n", err);
		launch(T + "root", "App$NoMain", "0");
		assertEquals("No main method in App$NoMain\n", err);
		launch(T + "root", "App", "0", "boom");
		assertTrue(err, err.startsWith("Procedure exited with exception java.lang.IllegalStateException: boom\n"
				+ "java.lang.IllegalStateException: boom\n\tat App.main("));
	}

	@Test
	public void levelsChooseTheLoadMessages() throws Exception {
		launch(T + "root", "App", "1");
		assertTrue(out, out.startsWith("LauncherLoader: " + T + "root\nfindClass: App\nApp ran"));
		launch(T + "root", "App", "2");
		assertTrue(out, out.contains("findClass: App\nCertificate: [") && out.contains("App ran"));
	}

	@Test
	public void classesNotSignedByTheRootKeyAreRejected() throws Exception {
		// An unsigned jar and one signed with an unrelated key must both fail the same way, with
		// App never running.
		for (String dir : new String[] { "unsigned", "other" }) {
			launch(T + dir, "App", "0");
			assertTrue(err, err.endsWith("Can't load App\n"));
			assertFalse(out, out.contains("App ran"));
		}
	}
}
