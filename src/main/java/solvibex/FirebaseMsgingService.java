/*
 * Hooks a Firebase Cloud Messaging service so that token refreshes and incoming messages are
 * passed to managed code by native methods. The static block registers the class when it loads,
 * and the no-argument constructor activates the managed service peer.
 */
package solvibex;

public class FirebaseMsgingService
	extends com.google.firebase.messaging.FirebaseMessagingService
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// There are two entries, one per overridden service method, and neither carries an invoker
		// type since both methods come from the superclass.
		__md_methods = 
			"n_onNewToken:(Ljava/lang/String;)V:GetOnNewToken_Ljava_lang_String_Handler\n" +
			"n_onMessageReceived:(Lcom/google/firebase/messaging/RemoteMessage;)V:GetOnMessageReceived_Lcom_google_firebase_messaging_RemoteMessage_Handler\n" +
			"";
		mono.android.Runtime.register ("CSTech.Oney.App.MyAccounts.Droid.Services.Firebase.FirebaseMsgingService, MesComptes", FirebaseMsgingService.class, __md_methods);
	}


	public FirebaseMsgingService ()
	{
		super ();
		if (getClass () == FirebaseMsgingService.class) {
			mono.android.TypeManager.Activate ("CSTech.Oney.App.MyAccounts.Droid.Services.Firebase.FirebaseMsgingService, MesComptes", "", this, new java.lang.Object[] {  });
		}
	}


	@Override
	public void onNewToken (java.lang.String token)
	{
		n_onNewToken (token);
	}

	private native void n_onNewToken (java.lang.String token);


	@Override
	public void onMessageReceived (com.google.firebase.messaging.RemoteMessage message)
	{
		n_onMessageReceived (message);
	}

	private native void n_onMessageReceived (com.google.firebase.messaging.RemoteMessage message);

	/**
	 * The list is created on first use by monodroidAddReference and is only emptied, never
	 * released, by monodroidClearReferences.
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
