package kd.bos.util.io;

import java.io.PrintStream;

/**
 * The console streams that platform tools print to.
 */
public final class IO {

	public static final PrintStream out = System.out;

	private IO() {
	}
}
