/*
 * Detects and applies an agent hotfix by comparing marker files that each hold an id on their
 * first line. One marker is installed in the hotfix folder beside the private JRE, a pending one
 * sits in the bundle home's hotfix folder, and the applied one is in the bundle's conf folder. The
 * static CheckHotfix uses only the boot path and reports whether a hotfix still needs applying. An
 * instance built from the same boot path applies it in loadAgentHotfix: it copies the jar into
 * pdk/lib, has AgentHotfixLoader add it to the class path, then moves the pending id to the
 * applied one.
 */
package org.hyperic.hq.bizapp.agent.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AgentHotfixChecker {
  private static final Logger log = LogManager.getLogger(AgentHotfixChecker.class);
  private boolean binited = false;
  private String agentHome;
  private String agenthotfixHome;

  /**
   * The init flag is set only when both the bundle home and the hotfix folder exist; without it,
   * loadAgentHotfix does nothing.
   */
  public AgentHotfixChecker(String bootpath) {
    // get the agent bundle home
    int idx = bootpath.indexOf("agent-5.8.0-EE");
    if (idx != -1) {
      try {
        File f = new File(bootpath.substring(0, idx), "agent-5.8.0-EE");
        if (!f.exists()) {
          return;
        }
        agentHome = f.getCanonicalPath();

      } catch (IOException e) {
        return;
      }

      // get the hotfix home located next to the SAS private JRE
      String javaHome = System.getProperty("java.home");
      idx = javaHome.indexOf("SASPrivateJavaRuntimeEnvironment");
      if (idx != -1) {
        try {
          File f = new File(javaHome.substring(0, idx), "SASEnvironmentManagerAgent/2.5/hotfix");
          if (!f.exists()) {
            return;
          }
          agenthotfixHome = f.getCanonicalPath();

        } catch (IOException e) {
          return;
        }
      } else
        return;
    } else {
      return;
    }
    binited = true;
  }

  public static boolean CheckHotfix(String bootpath) {
    // get the agent bundle home
    int idx = bootpath.indexOf("agent-5.8.0-EE");
    if (idx == -1) {
      return false;
    }

    String agentbase;
    try {
      File f = new File(bootpath.substring(0, idx), "agent-5.8.0-EE");
      if (!f.exists()) {
        return false;
      }
      agentbase = f.getCanonicalPath();

    } catch (IOException e) {
      return false;
    }

    String agentsashome = System.getProperty("java.home");
    idx = agentsashome.indexOf("SASPrivateJavaRuntimeEnvironment");
    if (idx == -1) {
      return false;
    }

    try {
      File f = new File(agentsashome.substring(0, idx), "SASEnvironmentManagerAgent/2.5");
      if (!f.exists()) {
        return false;
      }
      agentsashome = f.getCanonicalPath();

    } catch (IOException e) {
      return false;
    }

    String sashomehotfixid = getHotfixidString(agentsashome + "/hotfix/hotfixid");
    String pendinghotfixid = getHotfixidString(agentbase + "/hotfix/hotfixid");
    String smdhotfixid = getHotfixidString(agentbase + "/bundles/agent-5.8.0/conf/hotfixid");
    // The platform version is read only for the log line below.
    String sasplatformver = getHotfixidString(agentbase + "/conf/sasplatform.version");
    log.info("    HotfixChecker: [" + sashomehotfixid + "], [" + pendinghotfixid + "], [" + smdhotfixid
        + "] @ [" + sasplatformver + "]");

    // If the installed id is missing, there is nothing to apply. If the pending id is missing, the
    // result is true when an applied id exists and differs from the installed one, for example
    // installed A and applied B. If a pending id is present, the result is true when the applied
    // id is missing or differs from it. A pending id equal to the applied one was already applied,
    // so the stale pending marker is deleted and false is returned.
    if (sashomehotfixid == null) {

    } else if (pendinghotfixid == null) {
      if (smdhotfixid == null || sashomehotfixid.compareTo(smdhotfixid) == 0) {

      } else {
        return true;
      }

    } else if (smdhotfixid == null || pendinghotfixid.compareTo(smdhotfixid) != 0) {
      return true;

    } else {
      File id = new File(agentbase, "hotfix/hotfixid");
      if (id.exists()) {
        id.delete();
      }
    }

    return false;
  }

  /**
   * Returns the first line without its terminator, or null when the file is missing, unreadable,
   * empty or begins with an empty line; the ids are later compared as exact strings.
   */
  private static String getHotfixidString(String filepath) {
    String line;
    BufferedReader br = null;
    try {
      br = new BufferedReader(new FileReader(filepath));
      line = br.readLine();
      br.close();
      if (line == null || line.isEmpty()) {
        line = null;
      }

    } catch (IOException e) {
      if (br != null) {
        try {
          br.close();

        } catch (Exception e1) {
        }
      }

      line = null;
    }

    return line;
  }

  /**
   * Returns true only when the source exists and every byte was copied; the target is overwritten,
   * an I/O error yields false, and close errors are ignored.
   */
  private static boolean copyFile(File fi, File fo) {
    boolean rtn = false;
    if (fi.exists()) {
      FileInputStream fis = null;
      FileOutputStream fos = null;
      try {
        fis = new FileInputStream(fi);
        fos = new FileOutputStream(fo);

        byte[] buf = new byte[2048];
        int bytesRead = 0;
        while (true) {
          bytesRead = fis.read(buf);
          if (bytesRead == -1) {
            break;
          }
          fos.write(buf, 0, bytesRead);
        }

        rtn = true;

      } catch (IOException e) {
      } finally {
        if (fis != null) {
          try {
            fis.close();

          } catch (IOException e1) {
          }
        }
        if (fos != null) {
          try {
            fos.close();

          } catch (IOException e1) {
          }
        }
      }
    }

    return rtn;
  }

  /**
   * Acts only while hotfix/hotfixid exists. Returns true once that marker has been moved to conf.
   * A failed jar or id copy returns false and leaves the marker, so the next run retries.
   */
  public boolean loadAgentHotfix() {
    if (!binited) {
      return false;
    }

    File id = new File(agentHome, "hotfix/hotfixid");
    if (id.exists()) {
      File fi = new File(agenthotfixHome, "hq-hotfix-agent.jar");
      if (fi.exists()) {
        File fo = new File(agentHome, "bundles/agent-5.8.0/pdk/lib/hq-hotfix-agent.jar");
        // The jar is recopied only when it is missing or its length differs, so a replacement of
        // equal size is not copied; if the hotfix folder has no jar, any existing pdk/lib copy is
        // still used.
        if (!fo.exists() || fi.length() != fo.length()) {
          FileInputStream fis = null;
          FileOutputStream fos = null;

          try {
            fis = new FileInputStream(fi);
            fos = new FileOutputStream(fo);

            byte[] buf = new byte[2048];
            int bytesRead = 0;
            while (true) {
              bytesRead = fis.read(buf);
              if (bytesRead == -1) {
                break;
              }
              fos.write(buf, 0, bytesRead);
            }
            log.info("    AgentHotfixChecker, copyfile: [" + fo.getPath() + "]");

          } catch (IOException e) {
            log.error("    AgentHotfixChecker, copyfile failed: [" + fo.getPath() + "]", e);
            return false;
          } finally {
            if (fis != null) {
              try {
                fis.close();

              } catch (IOException e) {
              }
            }
            if (fos != null) {
              try {
                fos.close();

              } catch (IOException e) {
              }
            }
          }
        }
      }

      // This is the pdk/lib folder under the home that AgentHotfixLoader passes to
      // AgentClassLoader, so the jar added is the one just copied; the loader's boolean result
      // does not affect this method's return.
      fi = new File(agentHome, "bundles/agent-5.8.0/pdk/lib/hq-hotfix-agent.jar");
      if (fi.exists()) {
        AgentHotfixLoader hfl = new AgentHotfixLoader();
        hfl.setAgenthotfixHome(agenthotfixHome);
        hfl.setAgentHome(agentHome);
        hfl.loadAgentHotfix();
      }

      // move id file from hotfix/hotfixid to bundles/agent-5.8.0/conf/hotfixid with overwrite
      File fo = new File(agentHome, "bundles/agent-5.8.0/conf/hotfixid");
      if (!copyFile(id, fo)) {
        return false;
      }
      id.delete();

      return true;
    }

    return false;
  }

}
