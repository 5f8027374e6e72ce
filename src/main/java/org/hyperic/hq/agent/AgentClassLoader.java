/*
 * Extends the agent's class path at run time with jars from a bundle home's pdk/lib folder. The
 * static setter fixes that home once for the whole JVM, and each add call then resolves a file
 * name under it and appends the jar's URL if it is not already present.
 */
package org.hyperic.hq.agent;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

public final class AgentClassLoader extends URLClassLoader {

  /**
   * Shared by every instance and set at most once, so later setter calls return false and keep the
   * first home.
   */
  private static String agentbundlehomepath = null;

  public AgentClassLoader(ClassLoader parent) {
    super("classpath", new URL[0], parent);
  }

  public static boolean setAgentBoundleHome(String bundlehome) {
    if (agentbundlehomepath != null) {
      return false;
    }
    try {
      File bundle = new File(bundlehome);
      agentbundlehomepath = bundle.getCanonicalPath();
      return true;
    } catch (Exception e) {
      System.err.println("Exception to get Agent Base Path!");
      return false;
    }
  }

  public boolean add(String filename) {
    if (agentbundlehomepath == null) {
      return false;
    }

    // For example, home /opt/b and name x.jar give /opt/b/pdk/lib/x.jar; the method returns true
    // only when that file exists and its URL was newly added.
    File jarfile = new File(agentbundlehomepath + File.separator + "pdk" + File.separator + "lib" +
        File.separator + filename);
    if (jarfile.exists()) {
      try {
        URL jarfileurl = jarfile.toURI().toURL();

        boolean bfound = false;
        for (URL it: Arrays.asList(this.getURLs())) {
          if (it.equals(jarfileurl)) {
            bfound = true;
            break;
          }
        }
        if (!bfound) {
          this.addURL(jarfileurl);
          return true;
        } else {
          return false;
        }
      } catch (Exception e) {
        System.err.println("Exception to get jar file URL in Agent Base Path!");
        return false;
      }
    }
    return false;
  }

}
