package org.hyperic.hq.bizapp.agent.client;

/**
 * Holds the agent and hotfix home paths. Both must be set through the setters before
 * loadAgentHotfix.
 */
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
    System.err.println("ToDo: AgentHotfixLoader.loadAgentHotfix(), placeholder");
    return false;
  }

}
