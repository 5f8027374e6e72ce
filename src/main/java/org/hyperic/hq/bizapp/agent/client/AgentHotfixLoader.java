/*
 * Adds the hotfix jar to the class path only when the system class loader is an AgentClassLoader.
 * Both homes must be set before calling. The shared bundle home is set first, but a home already
 * set elsewhere is kept, and the result tells whether the jar was newly added.
 */
package org.hyperic.hq.bizapp.agent.client;

import org.hyperic.hq.agent.AgentClassLoader;

public class AgentHotfixLoader {
  private String agenthotfixHome = null;
  private String agentHome = null;

  public void setAgenthotfixHome(String agenthotfixHome) {
    this.agenthotfixHome = agenthotfixHome;
  }

  public void setAgentHome(String agentHome) {
    this.agentHome = agentHome;
  }

  public boolean loadAgentHotfix() {
    ClassLoader cl = ClassLoader.getSystemClassLoader();
    if (!(cl instanceof AgentClassLoader)) {
      return false;
    }
    AgentClassLoader.setAgentBoundleHome(agentHome + "/bundles/agent-5.8.0");
    return ((AgentClassLoader) cl).add("hq-hotfix-agent.jar");
  }

}
