/*
 * Java-side peer that routes HTTP listener callbacks into managed .NET code: the static block
 * registers two native method bindings with the Mono runtime, the constructor activates the
 * matching managed object, and each callback hands its response to a native method. A list holds
 * references added by the runtime.
 */
package mono.com.usabilla.sdk.ubform.net.http;

public class UsabillaHttpListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.usabilla.sdk.ubform.net.http.UsabillaHttpListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each line gives a native method, its JNI signature, a handler getter and the managed
		// type, joined by colons.
		__md_methods = 
			"n_onFailure:(Lcom/usabilla/sdk/ubform/net/http/UsabillaHttpResponse;)V:GetOnFailure_Lcom_usabilla_sdk_ubform_net_http_UsabillaHttpResponse_Handler:Com.Usabilla.Sdk.Ubform.Net.Http.IUsabillaHttpListenerInvoker, UsabillaSdkAndroid\n" +
			"n_onSuccess:(Lcom/usabilla/sdk/ubform/net/http/UsabillaHttpResponse;)V:GetOnSuccess_Lcom_usabilla_sdk_ubform_net_http_UsabillaHttpResponse_Handler:Com.Usabilla.Sdk.Ubform.Net.Http.IUsabillaHttpListenerInvoker, UsabillaSdkAndroid\n" +
			"";
		mono.android.Runtime.register ("Com.Usabilla.Sdk.Ubform.Net.Http.IUsabillaHttpListenerImplementor, UsabillaSdkAndroid", UsabillaHttpListenerImplementor.class, __md_methods);
	}


	public UsabillaHttpListenerImplementor ()
	{
		super ();
		// Only an exact instance, not a subclass, activates the managed type here, with an empty
		// signature and no arguments.
		if (getClass () == UsabillaHttpListenerImplementor.class) {
			mono.android.TypeManager.Activate ("Com.Usabilla.Sdk.Ubform.Net.Http.IUsabillaHttpListenerImplementor, UsabillaSdkAndroid", "", this, new java.lang.Object[] {  });
		}
	}


	public void onFailure (com.usabilla.sdk.ubform.net.http.UsabillaHttpResponse response)
	{
		n_onFailure (response);
	}

	private native void n_onFailure (com.usabilla.sdk.ubform.net.http.UsabillaHttpResponse response);


	public void onSuccess (com.usabilla.sdk.ubform.net.http.UsabillaHttpResponse response)
	{
		n_onSuccess (response);
	}

	private native void n_onSuccess (com.usabilla.sdk.ubform.net.http.UsabillaHttpResponse response);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first add, and clearing keeps it allocated.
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
