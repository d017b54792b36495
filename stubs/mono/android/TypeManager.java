// Stand-in for the .NET for Android runtime: Activate is where the real runtime creates the managed peer;
// here there is no managed side, so it does nothing.
package mono.android;

public final class TypeManager {
  public static void Activate(String typeName, String sig, Object instance, Object[] parameterList) {}
}
