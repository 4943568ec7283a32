package e.a.e.network;

import e.g.a.a0;

import java.io.IOException;

/** Skips the value when reading and writes null. */
public final class IgnoredAdapter<T> extends e.g.a.r<T> {
   @Override
   public T a(e.g.a.w reader) throws IOException {
      // Skipping leaves the reader positioned at the next value.
      reader.E();
      return null;
   }

   @Override
   public void f(a0 writer, T value) throws IOException {
      writer.j();
   }
}
