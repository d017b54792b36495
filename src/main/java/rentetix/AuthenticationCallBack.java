/*
 * Extends the AndroidX fingerprint authentication callback so that each of its four outcomes
 * (success, unrecoverable error, failed match and help hint) reaches managed code through a
 * matching native method. Codes and texts from the framework pass through without checks or
 * translation. Registration runs in the static block and activation in the constructor. The
 * reference list keeps objects supplied by the runtime reachable from this instance.
 */
package rentetix;

public class AuthenticationCallBack
	extends androidx.core.hardware.fingerprint.FingerprintManagerCompat.AuthenticationCallback
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// No invoker type follows these entries, since all four methods override the superclass
		// rather than implement an interface.
		__md_methods = 
			"n_onAuthenticationSucceeded:(Landroidx/core/hardware/fingerprint/FingerprintManagerCompat$AuthenticationResult;)V:GetOnAuthenticationSucceeded_Landroidx_core_hardware_fingerprint_FingerprintManagerCompat_AuthenticationResult_Handler\n" +
			"n_onAuthenticationError:(ILjava/lang/CharSequence;)V:GetOnAuthenticationError_ILjava_lang_CharSequence_Handler\n" +
			"n_onAuthenticationFailed:()V:GetOnAuthenticationFailedHandler\n" +
			"n_onAuthenticationHelp:(ILjava/lang/CharSequence;)V:GetOnAuthenticationHelp_ILjava_lang_CharSequence_Handler\n" +
			"";
		mono.android.Runtime.register ("MesComptes.Platforms.Android.Services.Security.AuthenticationCallBack, MesComptes", AuthenticationCallBack.class, __md_methods);
	}


	public AuthenticationCallBack ()
	{
		super ();
		// Only an exact instance of this class activates this managed type; a subclass is left to
		// its own activation.
		if (getClass () == AuthenticationCallBack.class) {
			mono.android.TypeManager.Activate ("MesComptes.Platforms.Android.Services.Security.AuthenticationCallBack, MesComptes", "", this, new java.lang.Object[] {  });
		}
	}


	@Override
	public void onAuthenticationSucceeded (androidx.core.hardware.fingerprint.FingerprintManagerCompat.AuthenticationResult result)
	{
		n_onAuthenticationSucceeded (result);
	}

	private native void n_onAuthenticationSucceeded (androidx.core.hardware.fingerprint.FingerprintManagerCompat.AuthenticationResult result);


	/**
	 * Both the error and help callbacks pass an int code and a CharSequence, matching the
	 * (ILjava/lang/CharSequence;)V signature registered above.
	 */
	@Override
	public void onAuthenticationError (int errorCode, java.lang.CharSequence errorText)
	{
		n_onAuthenticationError (errorCode, errorText);
	}

	private native void n_onAuthenticationError (int errorCode, java.lang.CharSequence errorText);


	@Override
	public void onAuthenticationFailed ()
	{
		n_onAuthenticationFailed ();
	}

	private native void n_onAuthenticationFailed ();


	@Override
	public void onAuthenticationHelp (int helpCode, java.lang.CharSequence helpText)
	{
		n_onAuthenticationHelp (helpCode, helpText);
	}

	private native void n_onAuthenticationHelp (int helpCode, java.lang.CharSequence helpText);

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
