/*
 * Receives the result of a device-DNA collection from a security SDK. It forwards both the
 * collected JSON object and the SDK error object to a managed callback through one native method.
 * The class is registered with the runtime when first loaded, and the no-argument constructor
 * activates its managed peer.
 */
package norletor;

public class CSArgusMobileClientCallback
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.ca.paysec.argus.android.ddna.ArgusMobileClientCallback
{
	public static final String __md_methods;
	static {
		// The handler entry ends with the managed invoker type because finishDeviceDNACollection
		// implements an interface method rather than overriding a superclass method.
		__md_methods = 
			"n_finishDeviceDNACollection:(Lorg/json/JSONObject;Lcom/ca/paysec/argus/android/ddna/ArgusMobileSDKError;)V:GetFinishDeviceDNACollection_Lorg_json_JSONObject_Lcom_ca_paysec_argus_android_ddna_ArgusMobileSDKError_Handler:Com.CA.Paysec.Argus.Android.Ddna.IArgusMobileClientCallbackInvoker, CASDKDeviceDNA.Android\n" +
			"";
		mono.android.Runtime.register ("CSTech.Oney.App.MyAccounts.Droid.Services.Security.CSArgusMobileClientCallback, MesComptes", CSArgusMobileClientCallback.class, __md_methods);
	}


	public CSArgusMobileClientCallback ()
	{
		super ();
		if (getClass () == CSArgusMobileClientCallback.class) {
			mono.android.TypeManager.Activate ("CSTech.Oney.App.MyAccounts.Droid.Services.Security.CSArgusMobileClientCallback, MesComptes", "", this, new java.lang.Object[] {  });
		}
	}


	@Override
	public void finishDeviceDNACollection (org.json.JSONObject deviceDna, com.ca.paysec.argus.android.ddna.ArgusMobileSDKError error)
	{
		n_finishDeviceDNACollection (deviceDna, error);
	}

	private native void n_finishDeviceDNACollection (org.json.JSONObject deviceDna, com.ca.paysec.argus.android.ddna.ArgusMobileSDKError error);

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
