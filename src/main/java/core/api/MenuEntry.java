package core.api;

/**
 * An options-menu entry; a title of the form "text,resId" gives the item an icon.
 */
public interface MenuEntry
{

	String getTitle();

	/**
	 * The entry's action, run when its menu item is chosen.
	 */
	void execute();

}
