/*
 * Builds an agent layout in a temporary folder and checks updateConfigFiles. It expects the
 * velocity auto-approve file to be moved into conf with result 0, and a boot path outside an agent
 * home to give -1.
 */
package org.hyperic.hq.bizapp.agent.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AgentConfigFilesCheckerTest {
  @TempDir
  Path dir;
  AgentLayout layout;

  @BeforeEach
  void setUp() throws IOException {
    layout = new AgentLayout(dir);
  }

  /**
   * AgentLayout changes the java.home system property, so restoring it after each test keeps that
   * change from leaking into later tests.
   */
  @AfterEach
  void tearDown() {
    layout.restore();
  }

  @Test
  void movesVelocityAutoApproveIntoConf() throws IOException {
    Path vm = layout.agentHome.resolve("conf/velocity/auto-approve.properties");
    Files.writeString(vm, "approve=true\n");

    assertEquals(0, new AgentConfigFilesChecker(layout.bootpath).updateConfigFiles());
    assertEquals("approve=true\n", Files.readString(layout.agentHome.resolve("conf/auto-approve.properties")));
    // The file is moved, not copied: the velocity copy is gone.
    assertFalse(Files.exists(vm));
  }

  @Test
  void bootPathOutsideAgentHomeGivesMinusOne() {
    assertEquals(-1, new AgentConfigFilesChecker(dir.toString()).updateConfigFiles());
  }
}
