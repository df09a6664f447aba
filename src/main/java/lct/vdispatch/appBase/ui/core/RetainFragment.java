package lct.vdispatch.appBase.ui.core;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * Headless fragment that holds one value across configuration changes, found by tag in a
 * FragmentManager.
 */
public class RetainFragment<T> extends Fragment
{
	private T mValue;

	public static <T> RetainFragment<T> findOrCreate( FragmentManager fm, String tag )
	{
		// Unchecked cast: another fragment class under this tag throws here, and another T fails
		// only where the value is used.
		RetainFragment<T> retainFragment = (RetainFragment<T>)fm.findFragmentByTag( tag );
		// If the Fragment is non-null, then it is currently being
		// retained across a configuration change.
		if (retainFragment == null) {
			retainFragment = new RetainFragment<>();
			// commit runs later, so findFragmentByTag cannot see this fragment until then. Callers
			// should keep the returned instance.
			fm.beginTransaction()
				.add( retainFragment, tag )
				.commit();
		}
		return retainFragment;
	}

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		// retain this fragment
		setRetainInstance( true );
	}


	// public
	public void setValue( T value )
	{
		mValue = value;
	}

	public T getValue()
	{
		return mValue;
	}
}
