package core.state;

/**
 * Static, so it starts over at false whenever the process restarts.
 */
public class AppState
{

	// True while a screen of the app is in the foreground.
	public static boolean active = false;

}
