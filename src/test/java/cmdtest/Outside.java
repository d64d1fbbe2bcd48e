package cmdtest;

/** A class outside the platform's packages, which the command tool must not run. */
public class Outside {
	public static boolean ran;

	public void run() {
		ran = true;
	}
}
