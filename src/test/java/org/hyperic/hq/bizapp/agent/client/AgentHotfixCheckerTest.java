/*
 * Exercises the hotfix steps on an AgentLayout. CheckHotfix compares the pending id under
 * agentHome/hotfix and the id in the hotfix home against the installed id in bundle/conf.
 * loadAgentHotfix copies the hotfix jar into bundle/pdk/lib, puts it on the system class loader
 * and moves the pending id into conf. A failed copy must leave the pending id in place.
 */
package org.hyperic.hq.bizapp.agent.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentHotfixCheckerTest {
  @TempDir
  Path dir;
  AgentLayout layout;
  Path pending;

  @BeforeEach
  void setUp() throws IOException {
    layout = new AgentLayout(dir);
    pending = layout.agentHome.resolve("hotfix/hotfixid");
  }

  @AfterEach
  void tearDown() {
    layout.restore();
  }

  @Test
  void checkHotfixComparesPendingAndHomeIdsWithInstalledId() throws IOException {
    Files.writeString(layout.bundle.resolve("conf/hotfixid"), "hf1");
    Files.writeString(pending, "hf2");
    // The pending id hf2 differs from the installed hf1, yet the result is false while the hotfix
    // home holds no id.
    assertFalse(AgentHotfixChecker.CheckHotfix(layout.bootpath), "no id under the hotfix home");

    Files.writeString(layout.hotfixHome.resolve("hotfixid"), "hf2");
    assertTrue(AgentHotfixChecker.CheckHotfix(layout.bootpath), "pending id differs");

    // Once the pending id matches the installed hf1, CheckHotfix returns false and deletes the
    // pending file.
    Files.writeString(pending, "hf1");
    assertFalse(AgentHotfixChecker.CheckHotfix(layout.bootpath), "pending id already installed");
    assertFalse(Files.exists(pending));

    // With no pending file left, the hotfix home's hf2 still differs from the installed hf1, so
    // the result is true.
    assertTrue(AgentHotfixChecker.CheckHotfix(layout.bootpath), "hotfix home id differs");
  }

  @Test
  void loadAgentHotfixInstallsJarAndMovesId() throws IOException {
    // Builds a one-entry jar in memory so its resource name can show whether the jar reached the
    // system class loader.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (JarOutputStream out = new JarOutputStream(bytes)) {
      out.putNextEntry(new JarEntry("hotfix-probe.txt"));
      out.write(1);
    }
    byte[] jar = bytes.toByteArray();
    Files.write(layout.hotfixHome.resolve("hq-hotfix-agent.jar"), jar);
    // The jar is present but there is no pending id, so nothing is installed.
    assertFalse(new AgentHotfixChecker(layout.bootpath).loadAgentHotfix(), "no pending id");

    Files.writeString(pending, "hf2");
    // The resource is absent beforehand, so a non-null lookup afterwards can only come from
    // loadAgentHotfix adding the jar.
    assertNull(ClassLoader.getSystemResource("hotfix-probe.txt"));
    assertTrue(new AgentHotfixChecker(layout.bootpath).loadAgentHotfix());
    assertNotNull(ClassLoader.getSystemResource("hotfix-probe.txt"), "the jar is on the system class loader");
    assertArrayEquals(jar, Files.readAllBytes(layout.bundle.resolve("pdk/lib/hq-hotfix-agent.jar")));
    assertEquals("hf2", Files.readString(layout.bundle.resolve("conf/hotfixid")));
    assertFalse(Files.exists(pending));
  }

  @Test
  void loadAgentHotfixKeepsPendingIdWhenACopyFails() throws IOException {
    Files.writeString(pending, "hf2");
    Files.write(layout.hotfixHome.resolve("hq-hotfix-agent.jar"), new byte[] {1});
    // Removing pdk/lib makes the jar copy fail. Files.delete succeeds only because the folder is
    // still empty.
    Files.delete(layout.bundle.resolve("pdk/lib"));
    assertFalse(new AgentHotfixChecker(layout.bootpath).loadAgentHotfix(), "jar copy fails");
    assertTrue(Files.exists(pending));
    // The id is not written into conf when the jar copy has failed.
    assertFalse(Files.exists(layout.bundle.resolve("conf/hotfixid")));

    Files.delete(layout.hotfixHome.resolve("hq-hotfix-agent.jar"));
    // conf is empty, as the previous assertion showed, so it can be deleted; that makes the id
    // copy fail.
    Files.delete(layout.bundle.resolve("conf"));
    assertFalse(new AgentHotfixChecker(layout.bootpath).loadAgentHotfix(), "id copy fails");
    assertEquals("hf2", Files.readString(pending));
  }
}
