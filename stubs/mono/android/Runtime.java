// Stand-in for the .NET for Android runtime (a host program no registry serves): binds the wrappers' n_*
// methods through libmonostub.so (src/main/c/monostub.c) and records each call.
package mono.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Java side of the .NET for Android runtime. register() binds each n_* native
 * of a callable wrapper to a trampoline in libmonostub.so that calls dispatch(): the call is
 * recorded in {@link #calls}; for a base-class entry (3 fields) the Java base method runs too.
 */
public final class Runtime {
  public record Call(String type, String method, List<Object> args) {}

  public static final List<Call> calls = Collections.synchronizedList(new ArrayList<>());

  private record Target(String type, String method, MethodType sig, MethodHandle base) {}

  private static final Map<String, Target> targets = new ConcurrentHashMap<>();

  static {
    // A native library belongs to one class loader, and each Robolectric sandbox loads this
    // class again: load a private copy of the library.
    try (InputStream in = Runtime.class.getResourceAsStream("libmonostub.so")) {
      Path copy = Files.createTempFile("monostub", ".so");
      Files.copy(in, copy, StandardCopyOption.REPLACE_EXISTING);
      try {
        System.load(copy.toString());
      } finally {
        Files.delete(copy);
      }
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  private static native void bind(Class<?> c, String name, String sig, boolean objectResult);

  private static native Object ref(long handle);

  public static void register(String managedType, Class<?> c, String methods) {
    for (String line : methods.split("\n")) {
      String[] f = line.split(":"); // n_name : signature : handler [: interface type]
      if (f.length < 3) continue;
      MethodType sig = MethodType.fromMethodDescriptorString(f[1], c.getClassLoader());
      List<Class<?>> types = new ArrayList<>(sig.parameterList());
      types.add(sig.returnType());
      // the trampolines take at most 4 integer/pointer arguments (float and double use other registers)
      if (types.size() > 5 || types.contains(float.class) || types.contains(double.class)) continue;
      String name = f[0].substring(2);
      MethodHandle base = null;
      if (f.length == 3) { // base-class handler: the managed default calls the Java base method
        try {
          MethodHandles.Lookup l = MethodHandles.privateLookupIn(c, MethodHandles.lookup());
          base = l.findSpecial(c.getSuperclass(), name, sig, c); // i.e. super.name(...)
          if (Modifier.isAbstract(l.revealDirect(base).getModifiers())) base = null;
        } catch (ReflectiveOperationException e) {
          // no such base method: only record
        }
      }
      targets.put(c.getName() + "." + f[0] + f[1], new Target(managedType, name, sig, base));
      bind(c, f[0], f[1], !sig.returnType().isPrimitive());
    }
  }

  private static Object dispatch(Object self, long a, long b, long c, long d) throws Throwable {
    // the n_* method being served is the nearest native frame (the C trampoline is not a Java frame)
    StackWalker.StackFrame f = StackWalker.getInstance()
        .walk(s -> s.filter(StackWalker.StackFrame::isNativeMethod).findFirst()).get();
    Target t = targets.get(f.getClassName() + "." + f.getMethodName() + f.getDescriptor());
    long[] raw = {a, b, c, d};
    Object[] args = new Object[t.sig.parameterCount()];
    for (int i = 0; i < args.length; i++) args[i] = arg(t.sig.parameterType(i), raw[i]);
    calls.add(new Call(t.type, t.method, Arrays.asList(args)));
    return t.base == null ? null : t.base.bindTo(self).invokeWithArguments(args);
  }

  private static long dispatchJ(Object self, long a, long b, long c, long d) throws Throwable {
    Object r = dispatch(self, a, b, c, d);
    return r instanceof Number n ? n.longValue()
        : r instanceof Boolean z ? (z ? 1 : 0)
        : r instanceof Character ch ? ch : 0;
  }

  private static Object arg(Class<?> type, long v) { // bits above a narrow argument are junk
    return switch (type.descriptorString()) {
      case "Z" -> (v & 0xff) != 0;
      case "B" -> (byte) v;
      case "C" -> (char) v;
      case "S" -> (short) v;
      case "I" -> (int) v;
      case "J" -> v;
      default -> ref(v);
    };
  }
}
