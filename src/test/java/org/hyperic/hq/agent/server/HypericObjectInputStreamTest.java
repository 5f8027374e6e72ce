/*
 * Serializes objects with a plain ObjectOutputStream and reads them back through
 * HypericObjectInputStream to check which classes it accepts and how it refuses the rest.
 */
package org.hyperic.hq.agent.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class HypericObjectInputStreamTest {

  private static Object roundTrip(Object o) throws IOException, ClassNotFoundException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Closing the output stream before reading flushes all the serialized bytes into the buffer.
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(o);
    }
    try (ObjectInputStream in = new HypericObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      return in.readObject();
    }
  }

  @Test
  void readsJavaUtilObjects() throws Exception {
    ArrayList<String> list = new ArrayList<>(List.of("a", "b"));
    assertEquals(list, roundTrip(list));
  }

  @Test
  void refusesOtherPackagesAndPrimitiveArrays() {
    // java.io.File lies outside java.util, so the stream rejects it with ClassNotFoundException.
    assertThrows(ClassNotFoundException.class, () -> roundTrip(new File("x")));
    // An empty int array is refused with ClassNotFoundException, but a non-empty one fails as a
    // corrupt stream, so the expected exception depends on the array's contents.
    assertThrows(ClassNotFoundException.class, () -> roundTrip(new int[0]));
    assertThrows(StreamCorruptedException.class, () -> roundTrip(new int[] {1}));
  }
}
