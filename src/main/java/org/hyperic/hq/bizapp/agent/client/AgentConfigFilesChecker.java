/*
 * Moves the agent's auto-approve properties file from conf/velocity into conf. The constructor
 * first finds the bundle home from the boot path and a hotfix folder beside the private JRE, and
 * it marks the object initialised only when both exist. Without that, updateConfigFiles returns -1
 * and touches no files. Otherwise it returns the number of update steps whose copy failed.
 */
package org.hyperic.hq.bizapp.agent.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AgentConfigFilesChecker {
  private static final Log log = LogFactory.getLog(AgentConfigFilesChecker.class);
  private boolean binited = false;
  private String agenthotfixHome;
  private String agentHome;

  /**
   * The home is the boot path cut just before the bundle directory name, plus that name, so
   * /opt/x/D/lib with D as the bundle name gives /opt/x/D; a missing folder or a canonical-path
   * error leaves the object uninitialised.
   */
  public AgentConfigFilesChecker(String bootpath) {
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

  public int updateConfigFiles() {
    if (!binited) {
      return -1;
    }
    int count = 0;
    // Each update step returns 1 on failure and 0 otherwise, so the sum counts failures.
    count += update_auto_approve_properties_vm();

    return count;
  }

  public static void agentlog(String str) {
    log.error("    AgentConfigFilesChecker: [" + str + "]");
  }

  public void logTesting() {
    log.error("    AgentConfigFilesChecker, loging testing...");
  }

  /**
   * Returns 0 when there is nothing to move or the move completed; a failed copy returns 1 and
   * leaves the source in place.
   */
  private int update_auto_approve_properties_vm() {
    File fvm = new File(agentHome, "conf/velocity/auto-approve.properties");
    if (!fvm.exists()) {
      return 0;
    }

    if (copyConfigFile("conf/velocity/auto-approve.properties", "conf/auto-approve.properties") != 0) {
      return 1;
    }

    // The source is deleted only after a successful copy, so the settings are not lost if the copy
    // fails.
    fvm = new File(agentHome, "conf/velocity/auto-approve.properties");
    if (fvm.exists()) {
      log.info("    AgentConfigFilesChecker, removefile: [" + fvm.getPath() + "]");
      fvm.delete();
    }
    return 0;
  }

  /**
   * Returns 0 when the source is absent or the copy succeeded, and 1 on an I/O error; the target
   * is overwritten, and both streams are closed either way with close errors ignored.
   */
  private int copyConfigFile(String infile, String outfile) {
    int rtn = 0;
    File fi = new File(agentHome, infile);
    if (fi.exists()) {
      File fo = new File(agentHome, outfile);
      FileInputStream fis = null;
      FileOutputStream fos = null;

      // copy the file
      try {
        fis = new FileInputStream(fi);
        fos = new FileOutputStream(fo);

        copyStream(fis, fos);
        log.info("    copyConfigFile to: [" + fo.getPath() + "]");

      } catch (IOException ioe) {
        log.error(ioe.toString());
        rtn = 1;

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

    return rtn;
  }

  /**
   * Copies in 2048-byte chunks until read reports end of stream; the caller owns and closes both
   * streams.
   */
  private void copyStream(InputStream is, OutputStream os) throws IOException {
    byte[] buf = new byte[2048];
    int bytesRead = 0;
    while (true) {
      bytesRead = is.read(buf);
      if (bytesRead == -1) {
        break;
      }
      os.write(buf, 0, bytesRead);
    }
  }

}
