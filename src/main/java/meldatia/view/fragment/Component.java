package meldatia.view.fragment;

/**
 * A fragment that may keep its activity from being left by the back key.
 */
public interface Component
{

	/**
	 * True lets the back key leave the activity as usual.
	 */
	boolean allowBack();

}
