/*
 * Starts a program through a custom class loader. main needs at least three arguments. It builds a
 * LauncherLoader over the jar directory in args[0], with the logging level from args[2]. It then
 * runs the static main(String[]) of the class named in args[1] on a new thread in its own thread
 * group, passing the remaining arguments. It waits for that thread and returns the loader. Load
 * and invocation failures are reported on standard error rather than thrown.
 */
package at.obviTor.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/*
 * Launcher "main" program.  This program accepts the following arguments:
 *
 *		<jar dir> <class> <logging level> <args>*
 */

public class Launcher implements Runnable {
	/**
	 * Number of leading arguments the launcher consumes: the jar directory, the class name and the
	 * logging level.
	 */
	static final int numArgs = 3;

	private ClassLoader cl;
	private Object[] args;
	private String className;
	/**
	 * Cached String[] class, filled on first use by invokeMain.
	 */
	static Class stringArrayClass; 

	Launcher(ClassLoader cl, String className, Object[] args) {
		this.cl = cl;
		this.className = className;
		this.args = args;
	}

	void invokeMain(Class c) {
		Class[] argClasses = new Class[1];
		
		argClasses[0] = stringArrayClass != null ? stringArrayClass :
				(stringArrayClass = classForName("[Ljava.lang.String;"));
		Method m = null;
		try {
			m = c.getMethod("main", argClasses);
		} catch (NoSuchMethodException e) {
			System.err.println("No main method in " + c.getName());
			return;
		}
		try {
			// args is a one-element array whose element is the String[], so invoke passes it as
			// main's single parameter.
			m.invoke(null, args);
		} catch (Exception e) {
			// Unwraps exceptions thrown inside main so the real cause is reported.
			Throwable te = e instanceof InvocationTargetException ?
				((InvocationTargetException)e).getTargetException() :
				e;
			System.err.println("Procedure exited with exception " + te);
			te.printStackTrace();
		}
	}

	public void run() {
		try {
			invokeMain(cl.loadClass(className));
		} catch(ClassNotFoundException e) {
			System.err.println("Can't load " + className);
		}
	}

	// Strips the launcher's own arguments, leaving those for the launched main method.
	static Object[] getArgs(String args[])
	{
		// With five arguments, newArgs gets length 2 and holds args[3] and args[4]. With exactly
		// three arguments it is empty.
		String[] newArgs = new String[args.length-numArgs];
		for(int i=numArgs; i< args.length; i++)
		{
			newArgs[i-numArgs]=args[i];
		}

		Object[] ret = new Object[1];
		ret[0] = newArgs;

		return ret;
	}


	public static ClassLoader main(String args[]) throws ClassNotFoundException {
		// Too few arguments prints usage and returns null instead of throwing.
		if (args.length < numArgs) {
			System.err.println("usage: Launcher JarDirectory classfile LoggingLevel");
			return(null);
		}

		Class launcherClass = Class.forName("at.obviTor.util.Launcher");

		// A non-numeric logging level throws NumberFormatException here. The loader's parent is
		// the loader that loaded Launcher.
		LauncherLoader ll = new LauncherLoader(args[0], launcherClass.getClassLoader(), Integer.parseInt(args[2]));
	    ThreadGroup tg = new ThreadGroup("Launcher ThreadGroup");
		Thread t = new Thread(tg, new Launcher(ll, args[1], getArgs(args)));
		t.start();
		try {
			// Blocks until the launched main returns, so the loader is returned only afterwards,
			// unless the wait is interrupted.
			t.join();
		} catch (InterruptedException e) {
			System.err.println("Thread was interrrupted");
		}
		return(ll);
	}

	static Class classForName(String s) {
		try {
			return Class.forName(s);
		} catch (ClassNotFoundException e) {
			// Converts the checked exception into an Error so callers need no try block.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
