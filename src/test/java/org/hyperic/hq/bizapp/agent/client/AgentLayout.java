/*
 * Creates, under one folder, an agent home with hotfix and conf/velocity folders, a bundle with
 * conf and pdk/lib, and a separate hotfix home. The boot path is set to the bundle folder, and
 * java.home points into the same parent folder until restore is called.
 */
package org.hyperic.hq.bizapp.agent.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** Builds the agent layout in a folder and points java.home at it until restore. */
final class AgentLayout {
  final Path agentHome;
  final Path bundle;
  final Path hotfixHome;
  final String bootpath;
  /**
   * Captured at construction so that restore can put back the JVM's value.
   */
  private final String javaHome = System.getProperty("java.home");

  AgentLayout(Path dir) throws IOException {
    agentHome = dir.resolve("agent-5.8.0-EE");
    bundle = agentHome.resolve("bundles/agent-5.8.0");
    hotfixHome = dir.resolve("SASEnvironmentManagerAgent/2.5/hotfix");
    for (Path d : new Path[] {agentHome.resolve("hotfix"), agentHome.resolve("conf/velocity"),
        bundle.resolve("conf"), bundle.resolve("pdk/lib"), hotfixHome}) {
      Files.createDirectories(d);
    }
    // The boot path is the bundle folder, two levels below the agent home.
    bootpath = bundle.toString();
    System.setProperty("java.home", dir.resolve("SASPrivateJavaRuntimeEnvironment/jre").toString());
  }

  void restore() {
    System.setProperty("java.home", javaHome);
  }
}
