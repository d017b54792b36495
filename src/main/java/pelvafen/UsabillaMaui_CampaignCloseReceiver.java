/*
 * Java peer of a managed broadcast receiver: the static block registers the class with the Mono
 * runtime, the constructor activates the managed counterpart, and onReceive hands each broadcast
 * to native n_onReceive. monodroidAddReference and monodroidClearReferences keep Java objects
 * referenced from this peer in refList until they are released.
 */
package pelvafen;

public class UsabillaMaui_CampaignCloseReceiver
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("CSTech.Oney.App.MyAccounts.Droid.Services.Usabilla.UsabillaMaui+CampaignCloseReceiver, MesComptes", UsabillaMaui_CampaignCloseReceiver.class, __md_methods);
	}


	public UsabillaMaui_CampaignCloseReceiver ()
	{
		super ();
		// Activation runs only when this exact class is instantiated, not a subclass.
		if (getClass () == UsabillaMaui_CampaignCloseReceiver.class)
			mono.android.TypeManager.Activate ("CSTech.Oney.App.MyAccounts.Droid.Services.Usabilla.UsabillaMaui+CampaignCloseReceiver, MesComptes", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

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
