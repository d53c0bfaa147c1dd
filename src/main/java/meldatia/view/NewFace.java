/*
 * Base FragmentActivity that adds shared behaviour on top of the fragment back stack. A listener
 * finishes the activity once the stack empties, resumes the newly exposed fragment after a pop,
 * and pops again past entries marked in ignoredBackStackIds. Back presses on an empty stack first
 * ask the topmost Component fragment whether leaving is allowed, and can require a second press
 * within three seconds. It also keeps named observables for fragments, routes activity results and
 * saved state to listeners keyed by request code, builds the options menu from menuEntries, and
 * toggles AppState.active and the message receiver across resume and pause.
 */
package meldatia.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import core.api.ActivityResultListener;
import core.api.MenuEntry;
import core.state.AppState;

import meldatia.dialog.DialogFactory;
import meldatia.service.MessageReceiver;
import meldatia.view.fragment.Component;
import meldatia.view.fragment.NamedObservable;
import meldatia.view.fragment.ObserverHost;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.ConcurrentHashMap;

public class NewFace extends FragmentActivity implements ObserverHost
{
	/**
	 * Listeners keyed by request code; every reader checks for null, so the map may stay unset.
	 */
	protected ConcurrentHashMap<Integer, ActivityResultListener> resultListeners;
	protected ConcurrentHashMap<String, NamedObservable> observables;
	/**
	 * When true, leaving from an empty back stack needs two presses within 3000 ms, timed by
	 * lastBackPressTime.
	 */
	protected boolean doubleBackToExit;
	protected long lastBackPressTime;
	protected Bundle savedState;
	protected ArrayList<MenuEntry> menuEntries;
	protected MessageReceiver messageReceiver = null;
	protected Boolean listenerRegistered = false;
	/**
	 * Back stack counts whose entries the listener pops again automatically once popPending is
	 * set; onBackPressed clears the count it is popping.
	 */
	protected HashSet<Integer> ignoredBackStackIds = new HashSet<Integer>();
	private boolean popPending = false;
	private boolean skipNextPop = false;
	/**
	 * Count seen by the previous listener call, used to tell a shrinking stack from a growing one.
	 */
	private int lastBackStackCount = 0;
	private FragmentManager.OnBackStackChangedListener backStackListener;

	protected DialogFactory dialogFactory;

	private FragmentManager.OnBackStackChangedListener createBackStackListener()
	{
		return new FragmentManager.OnBackStackChangedListener()
		{
			@Override
			public void onBackStackChanged()
			{
				FragmentManager fm = getSupportFragmentManager();
				if (fm != null)
				{
					int currentBackStackCount = fm.getBackStackEntryCount();
					// An empty stack finishes the activity, so the last pop closes it unless
					// skipNextPop is set.
					if (currentBackStackCount == 0)
					{
						if (skipNextPop == false)
						{
							finish();
						}
					}
					else
					{
						if (ignoredBackStackIds.contains(getSupportFragmentManager().getBackStackEntryCount())
								&& popPending)
						{
							// pop frag

							FragmentTransaction trans = fm.beginTransaction();

							// Treats the fragment at the list position equal to the back stack
							// count as the top one; for example, with 2 entries it removes
							// getFragments().get(2).
							Fragment currentFragment = fm.getFragments().get(
									getSupportFragmentManager().getBackStackEntryCount());
							trans.remove(currentFragment);
							trans.commit();
							getSupportFragmentManager().popBackStack();
							// The id removed is the count read after popBackStack is scheduled,
							// not the count that matched above.
							ignoredBackStackIds.remove(getSupportFragmentManager().getBackStackEntryCount());
						}
						else
						{
							popPending = true;
							if (skipNextPop == false)
							{
								// Resumes the fragment exposed or added at the new count; with 3
								// entries that is getFragments().get(3).
								Fragment frag = fm.getFragments().get(currentBackStackCount);
								if (frag != null)
									frag.onResume();
							}
							else
							{
								// resume the top fragment only when the stack shrank
								if (lastBackStackCount > currentBackStackCount)
								{
									Fragment frag = fm.getFragments().get(currentBackStackCount);
									if (frag != null)
										frag.onResume();
								}
							}
							skipNextPop = false;
						}

					}
					// Recorded even when the fragment manager is unchanged, so the next call
					// compares against this count.
					lastBackStackCount = currentBackStackCount;
				}
			}
		};
	}

	/**
	 * Scans from the end of the fragment list and returns the position of the last Component, or
	 * -1 when none exists or the list is null.
	 */
	protected int indexOfComponent()
	{
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getFragments() != null)
		{
			int fi = fm.getFragments().size() - 1;
			for (; fi >= 0; fi--)
			{
				if (fm.getFragments().get(fi) != null && fm.getFragments().get(fi) instanceof Component)
					return fi;
			}
		}
		return -1;
	}

	public void registerBackStackListener()
	{
		// The flag stops a second registration; the listener instance is created once and reused.
		if (!listenerRegistered)
		{
			listenerRegistered = true;
			if (backStackListener == null)
				backStackListener = createBackStackListener();
			getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);
		}
	}

	@Override
	public void addObserver(String id, Observer observer)
	{
		// The first observer for an id creates its NamedObservable; later ones join the same
		// instance.
		if (observables.containsKey(id))
		{
			observables.get(id).addObserver(observer);
		}
		else
		{
			NamedObservable observable = new NamedObservable(id);
			observable.addObserver(observer);
			observables.put(id, observable);
		}
	}

	@Override
	public void removeObserver(String id, Observer observer)
	{
		// An unknown id is ignored, and an emptied observable stays in the map.
		if (observables.containsKey(id))
		{
			NamedObservable observable = observables.get(id);
			observable.deleteObserver(observer);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// Only a listener registered under this exact request code receives the result.
		if (resultListeners != null && resultListeners.containsKey(requestCode))
		{
			resultListeners.get(requestCode).onActivityResult(requestCode, resultCode, intent);
		}
	}

	@Override
	public void onBackPressed()
	{
		int currentCount = getSupportFragmentManager().getBackStackEntryCount();
		if (currentCount == 0)
		{
			int indexOfComponent = indexOfComponent();
			if (indexOfComponent > -1)
			{
				List<Fragment> fragments = getSupportFragmentManager().getFragments();
				Fragment componentFrag = fragments.get(indexOfComponent);

				if (componentFrag instanceof Component)
				{
					// A Component that refuses leaves the press fully consumed, so neither the
					// exit toast nor the default action runs.
					if (!((Component) componentFrag).allowBack())
						return;
				}
			}

			if (doubleBackToExit)
			{
				// lastBackPressTime starts at 0, so the first press always shows the toast;
				// presses at 0 ms and 2000 ms exit, while 0 ms and 3500 ms show it twice.
				if (System.currentTimeMillis() - lastBackPressTime > 3000)
				{
					lastBackPressTime = System.currentTimeMillis();
					Toast.makeText(this, getExitMessage(), Toast.LENGTH_SHORT).show();
					return;
				}
			}
			super.onBackPressed();
		}
		else
		{
			if (ignoredBackStackIds.contains(currentCount))
				ignoredBackStackIds.remove(currentCount);

			// With one entry the pop runs immediately, so the listener sees a count of 0 during
			// this call and finishes the activity unless skipNextPop is set.
			if (currentCount == 1)
			{
				getSupportFragmentManager().popBackStackImmediate();
			}
			else
			{
				getSupportFragmentManager().popBackStack();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null)
			savedState = savedInstanceState;
		// The map is created before the listener is registered, so fragments can add observers
		// from here on.
		if (observables == null)
			observables = new ConcurrentHashMap<String, NamedObservable>();
		registerBackStackListener();
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Log.d("meldatia", "dialog id=" + id);
		// The id is only logged; the factory builds the dialog from this activity, so
		// dialogFactory must be set before a dialog is shown.
		return dialogFactory.createDialog(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		if (menuEntries != null)
			for (int i = 0; i < menuEntries.size(); i++)
			{
				String menuTag = menuEntries.get(i).getTitle();
				if (menuTag.contains(","))
				{
					String[] split = menuEntries.get(i).getTitle().split(",");
					// Each entry's list index serves as item id and order. A title such as
					// "Open,42" becomes the label "Open" with icon resource 42, and the text after
					// the comma must parse as an integer.
					menu.add(0, i, i, split[0]);
					menu.getItem(i).setIcon(Integer.valueOf(split[1]));
				}
				else
					menu.add(0, i, i, menuEntries.get(i).getTitle());
			}
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		AppState.active = true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try
		{
			// Ids outside menuEntries are ignored, and any exception from an entry is printed and
			// swallowed; the item always counts as handled.
			if (item.getItemId() < menuEntries.size())

				menuEntries.get(item.getItemId()).execute();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		AppState.active = false;
		if (messageReceiver != null)
			unregisterReceiver(messageReceiver);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
		// A state kept from onCreate wins; restored state goes to every result listener.
		if (savedState == null && savedInstanceState != null)
			savedState = savedInstanceState;
		if (savedInstanceState != null)
			{
				if (resultListeners != null)
					for (ActivityResultListener i : resultListeners.values())
					{
						i.onRestoreInstanceState(savedInstanceState);
					}
			}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AppState.active = true;
		if (messageReceiver != null)
			messageReceiver.register(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		if (resultListeners != null)
			for (ActivityResultListener i : resultListeners.values())
			{
				// Listeners write into outState before the superclass adds its own entries.
				i.onSaveInstanceState(outState);
			}
		super.onSaveInstanceState(outState);
		// Keeps the bundle as savedState only when it holds at least one entry.
		if (outState != null && !outState.isEmpty())
			savedState = outState;
	}

	/**
	 * Toast text for the first back press when doubleBackToExit is on; subclasses can override it.
	 */
	protected String getExitMessage()
	{
		return "再按一次返回鍵離開";
	}

}
