// Stand-in for the .NET for Android runtime (a host program no registry serves): the interface every
// callable wrapper implements.
package mono.android;

public interface IGCUserPeer {
  void monodroidAddReference(Object obj);

  void monodroidClearReferences();
}
