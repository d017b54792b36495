/*
 * Relays foreground-state changes from a Java listener to a .NET peer object. Loading the class
 * registers the native method with the Mono runtime, and construction activates the managed
 * counterpart. foregroundStateChanged then hands its flag to that native method. refList and its
 * two methods let the runtime hold and release Java objects on the peer's behalf.
 */
package mono.com.dorbevex.android.internal.lifecycle.foreground;

public class ForegroundStateMonitor_ForegroundStateListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dorbevex.android.internal.lifecycle.foreground.ForegroundStateMonitor.ForegroundStateListener
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_foregroundStateChanged:(Z)V:GetForegroundStateChanged_ZHandler:Com.Dorbevex.Android.Internal.Lifecycle.Foreground.ForegroundStateMonitor/IForegroundStateListenerInvoker, NorleNorSDK.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Dorbevex.Android.Internal.Lifecycle.Foreground.ForegroundStateMonitor+IForegroundStateListenerImplementor, NorleNorSDK.Android", ForegroundStateMonitor_ForegroundStateListenerImplementor.class, __md_methods);
	}


	public ForegroundStateMonitor_ForegroundStateListenerImplementor ()
	{
		super ();
		// Subclasses skip this, so activation happens only for an exact instance of this class.
		if (getClass () == ForegroundStateMonitor_ForegroundStateListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Dorbevex.Android.Internal.Lifecycle.Foreground.ForegroundStateMonitor+IForegroundStateListenerImplementor, NorleNorSDK.Android", "", this, new java.lang.Object[] {  });
	}


	public void foregroundStateChanged (boolean p0)
	{
		n_foregroundStateChanged (p0);
	}

	private native void n_foregroundStateChanged (boolean p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created lazily on the first reference, and clearing empties it without
		// discarding it.
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
