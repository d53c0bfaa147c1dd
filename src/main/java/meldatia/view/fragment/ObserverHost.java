/*
 * Adds and removes observers, each under a string id.
 */
package meldatia.view.fragment;

import java.util.Observer;

public interface ObserverHost
{

	void addObserver(String id, Observer observer);

	void removeObserver(String id, Observer observer);

}
