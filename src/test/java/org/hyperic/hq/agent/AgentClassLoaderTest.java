/*
 * Checks that AgentClassLoader keeps only the first bundle home it is given, and that add looks up
 * a jar name under that home's pdk/lib folder and adds each jar once.
 */
package org.hyperic.hq.agent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentClassLoaderTest {
  @TempDir
  Path dir;

  @Test
  void addsEachJarOnceFromTheFirstBundleHome() throws IOException {
    Path lib = Files.createDirectories(dir.resolve("first/pdk/lib"));
    Files.write(lib.resolve("a.jar"), new byte[] {1});
    Files.createDirectories(dir.resolve("second/pdk/lib"));

    assertTrue(AgentClassLoader.setAgentBoundleHome(dir.resolve("first").toString()));
    // The second home has its own pdk/lib folder, so false here comes from a home already being
    // set, not from a missing folder.
    assertFalse(AgentClassLoader.setAgentBoundleHome(dir.resolve("second").toString()));
    AgentClassLoader loader = new AgentClassLoader(getClass().getClassLoader());
    // Resolves to first/pdk/lib/a.jar.
    assertTrue(loader.add("a.jar"), "found under the first home");
    // A repeated name returns false instead of adding the jar again.
    assertFalse(loader.add("a.jar"), "already added");
    assertFalse(loader.add("missing.jar"));
  }
}
