package kd.bos.script;

/**
 * Marks a place where work is still planned; does nothing at run time.
 */
public final class Todo {

	private Todo() {
	}

	public static void todo(String what) {
	}
}
