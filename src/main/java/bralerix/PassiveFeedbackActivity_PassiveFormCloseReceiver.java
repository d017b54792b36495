/*
 * Adapts a broadcast receiver that is nested in the feedback activity on the managed side, so
 * Android can deliver broadcasts to it. onReceive passes the context and intent straight to native
 * code. Registration in the static block runs before construction, and the second constructor
 * hands the owning activity to the managed peer.
 */
package bralerix;

public class PassiveFeedbackActivity_PassiveFormCloseReceiver
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("MesComptes.Platforms.Android.PassiveFeedbackActivity+PassiveFormCloseReceiver, MesComptes", PassiveFeedbackActivity_PassiveFormCloseReceiver.class, __md_methods);
	}


	public PassiveFeedbackActivity_PassiveFormCloseReceiver ()
	{
		super ();
		if (getClass () == PassiveFeedbackActivity_PassiveFormCloseReceiver.class) {
			mono.android.TypeManager.Activate ("MesComptes.Platforms.Android.PassiveFeedbackActivity+PassiveFormCloseReceiver, MesComptes", "", this, new java.lang.Object[] {  });
		}
	}


	public PassiveFeedbackActivity_PassiveFormCloseReceiver (bralerix.PassiveFeedbackActivity activity)
	{
		super ();
		if (getClass () == PassiveFeedbackActivity_PassiveFormCloseReceiver.class) {
			// Activation passes the activity as the single constructor argument, typed as the
			// managed activity peer named in the signature string.
			mono.android.TypeManager.Activate ("MesComptes.Platforms.Android.PassiveFeedbackActivity+PassiveFormCloseReceiver, MesComptes", "MesComptes.Platforms.Android.PassiveFeedbackActivity, MesComptes", this, new java.lang.Object[] { activity });
		}
	}


	@Override
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

	/**
	 * Holds references added by the runtime; clearing empties the list but keeps it allocated.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
