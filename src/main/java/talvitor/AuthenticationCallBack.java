/*
 * Relays FingerprintManager authentication callbacks to a managed implementation through the Mono
 * runtime. The static block registers four native method entries in __md_methods, and the
 * no-argument constructor activates the managed peer. Each of the four callback overrides then
 * passes its arguments unchanged to the matching native n_ method. refList holds references added
 * by the runtime until monodroidClearReferences empties it.
 */
package talvitor;

public class AuthenticationCallBack
	extends android.hardware.fingerprint.FingerprintManager.AuthenticationCallback
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		// Each entry is a native method name, its JNI signature and a handler name, separated by
		// colons and ending in a newline, with one entry per native method declared below.
		__md_methods = 
			"n_onAuthenticationSucceeded:(Landroid/hardware/fingerprint/FingerprintManager$AuthenticationResult;)V:GetOnAuthenticationSucceeded_Landroid_hardware_fingerprint_FingerprintManager_AuthenticationResult_Handler\n" +
			"n_onAuthenticationHelp:(ILjava/lang/CharSequence;)V:GetOnAuthenticationHelp_ILjava_lang_CharSequence_Handler\n" +
			"n_onAuthenticationError:(ILjava/lang/CharSequence;)V:GetOnAuthenticationError_ILjava_lang_CharSequence_Handler\n" +
			"n_onAuthenticationFailed:()V:GetOnAuthenticationFailedHandler\n" +
			"";
		mono.android.Runtime.register ("CSTech.Oney.App.MyAccounts.Services.Data.AuthenticationCallBack, MesComptes", AuthenticationCallBack.class, __md_methods);
	}


	public AuthenticationCallBack ()
	{
		super ();
		// Managed activation happens only for this exact class, so a subclass instance skips it.
		if (getClass () == AuthenticationCallBack.class)
			mono.android.TypeManager.Activate ("CSTech.Oney.App.MyAccounts.Services.Data.AuthenticationCallBack, MesComptes", "", this, new java.lang.Object[] {  });
	}


	@Override
	public void onAuthenticationSucceeded (android.hardware.fingerprint.FingerprintManager.AuthenticationResult result)
	{
		n_onAuthenticationSucceeded (result);
	}

	private native void n_onAuthenticationSucceeded (android.hardware.fingerprint.FingerprintManager.AuthenticationResult result);


	@Override
	public void onAuthenticationHelp (int helpCode, java.lang.CharSequence helpString)
	{
		n_onAuthenticationHelp (helpCode, helpString);
	}

	private native void n_onAuthenticationHelp (int helpCode, java.lang.CharSequence helpString);


	@Override
	public void onAuthenticationError (int errorCode, java.lang.CharSequence errString)
	{
		n_onAuthenticationError (errorCode, errString);
	}

	private native void n_onAuthenticationError (int errorCode, java.lang.CharSequence errString);


	@Override
	public void onAuthenticationFailed ()
	{
		n_onAuthenticationFailed ();
	}

	private native void n_onAuthenticationFailed ();

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first added reference; clearing keeps the list object but
		// drops its entries.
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
