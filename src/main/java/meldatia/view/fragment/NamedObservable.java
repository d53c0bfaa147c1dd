/*
 * An Observable that carries a fixed name, visible to subclasses.
 */
package meldatia.view.fragment;

import java.util.Observable;

public class NamedObservable extends Observable
{

	protected final String name;

	public NamedObservable(String name)
	{
		this.name = name;
	}

}
