/*
 * Relays the location-log permission flag from a Java configuration listener to a .NET peer
 * object. The static block registers the native method with the Mono runtime. The constructor
 * binds each instance to its managed counterpart, and the callback passes the flag straight
 * through.
 */
package mono.com.dorbevex.android.internal;

public class Configuration_ConfigurationChangeListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.dorbevex.android.internal.Configuration.ConfigurationChangeListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Entries end in a newline and give the native method, its JNI signature (boolean to
		// void), the handler and the managed invoker type.
		__md_methods = 
			"n_onCanCollectLocationLogsChanged:(Z)V:GetOnCanCollectLocationLogsChanged_ZHandler:Com.Dorbevex.Android.Internal.Configuration/IConfigurationChangeListenerInvoker, NorleNorSDK.Android\n" +
			"";
		mono.android.Runtime.register ("Com.Dorbevex.Android.Internal.Configuration+IConfigurationChangeListenerImplementor, NorleNorSDK.Android", Configuration_ConfigurationChangeListenerImplementor.class, __md_methods);
	}


	public Configuration_ConfigurationChangeListenerImplementor ()
	{
		super ();
		// Only an exact instance of this class activates its managed peer here; subclasses skip
		// this step.
		if (getClass () == Configuration_ConfigurationChangeListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Dorbevex.Android.Internal.Configuration+IConfigurationChangeListenerImplementor, NorleNorSDK.Android", "", this, new java.lang.Object[] {  });
	}


	public void onCanCollectLocationLogsChanged (boolean p0)
	{
		n_onCanCollectLocationLogsChanged (p0);
	}

	private native void n_onCanCollectLocationLogsChanged (boolean p0);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first added reference, so clearing it before any add does
		// nothing.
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
