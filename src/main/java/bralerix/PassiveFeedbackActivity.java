/*
 * Bridges an Android activity that also receives Usabilla form-load callbacks to a managed .NET
 * peer type. The static block registers the class with the runtime before any instance exists, and
 * each constructor activates the managed peer. Every lifecycle and form callback is passed
 * unchanged to a native method implemented on the managed side. The reference list keeps objects
 * handed over by the runtime reachable from this instance until they are cleared.
 */
package bralerix;

public class PassiveFeedbackActivity
	extends androidx.appcompat.app.AppCompatActivity
	implements
		mono.android.IGCUserPeer,
		com.usabilla.sdk.ubform.UsabillaFormCallback
{
	public static final String __md_methods;
	static {
		// Each entry holds a native name, a JNI signature and a managed handler getter. The three
		// form callbacks add a managed invoker type after a fourth colon because they come from an
		// interface rather than the superclass.
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"n_onStart:()V:GetOnStartHandler\n" +
			"n_onStop:()V:GetOnStopHandler\n" +
			"n_onDestroy:()V:GetOnDestroyHandler\n" +
			"n_formLoadFail:()V:GetFormLoadFailHandler:UsabillaAndroid.IUsabillaFormCallbackInvoker, UsabillaSdkAndroid\n" +
			"n_formLoadSuccess:(Lcom/usabilla/sdk/ubform/sdk/form/FormClient;)V:GetFormLoadSuccess_Lcom_usabilla_sdk_ubform_sdk_form_FormClient_Handler:UsabillaAndroid.IUsabillaFormCallbackInvoker, UsabillaSdkAndroid\n" +
			"n_mainButtonTextUpdated:(Ljava/lang/String;)V:GetMainButtonTextUpdated_Ljava_lang_String_Handler:UsabillaAndroid.IUsabillaFormCallbackInvoker, UsabillaSdkAndroid\n" +
			"";
		mono.android.Runtime.register ("MesComptes.Platforms.Android.PassiveFeedbackActivity, MesComptes", PassiveFeedbackActivity.class, __md_methods);
	}


	public PassiveFeedbackActivity ()
	{
		super ();
		// Because of the class check, a subclass skips activation here, so only an exact instance
		// of this class activates this managed type.
		if (getClass () == PassiveFeedbackActivity.class) {
			mono.android.TypeManager.Activate ("MesComptes.Platforms.Android.PassiveFeedbackActivity, MesComptes", "", this, new java.lang.Object[] {  });
		}
	}


	public PassiveFeedbackActivity (int contentLayoutId)
	{
		super (contentLayoutId);
		if (getClass () == PassiveFeedbackActivity.class) {
			// The second argument lists the managed parameter types, here one 32-bit integer
			// matching contentLayoutId; the empty string in the other constructor means no
			// parameters.
			mono.android.TypeManager.Activate ("MesComptes.Platforms.Android.PassiveFeedbackActivity, MesComptes", "System.Int32, System.Private.CoreLib", this, new java.lang.Object[] { contentLayoutId });
		}
	}


	@Override
	public void onCreate (android.os.Bundle savedInstanceState)
	{
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);


	@Override
	public void onStart ()
	{
		n_onStart ();
	}

	private native void n_onStart ();


	@Override
	public void onStop ()
	{
		n_onStop ();
	}

	private native void n_onStop ();


	@Override
	public void onDestroy ()
	{
		n_onDestroy ();
	}

	private native void n_onDestroy ();


	@Override
	public void formLoadFail ()
	{
		n_formLoadFail ();
	}

	private native void n_formLoadFail ();


	@Override
	public void formLoadSuccess (com.usabilla.sdk.ubform.sdk.form.FormClient client)
	{
		n_formLoadSuccess (client);
	}

	private native void n_formLoadSuccess (com.usabilla.sdk.ubform.sdk.form.FormClient client);


	@Override
	public void mainButtonTextUpdated (java.lang.String text)
	{
		n_mainButtonTextUpdated (text);
	}

	private native void n_mainButtonTextUpdated (java.lang.String text);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created lazily, so an instance that never receives a reference allocates
		// none; duplicates are kept as added.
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
