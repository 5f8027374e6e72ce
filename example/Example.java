/*
 * Runs the agent's configuration update, hotfix check and hotfix load on the boot path given as
 * the first argument, and prints each result. It then prints the system class loader's URLs if
 * that loader is an AgentClassLoader. With a second argument, it reads one object from that file
 * through HypericObjectInputStream and prints either the object or the refusal.
 */
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Arrays;

import org.hyperic.hq.agent.AgentClassLoader;
import org.hyperic.hq.agent.server.HypericObjectInputStream;
import org.hyperic.hq.bizapp.agent.client.AgentConfigFilesChecker;
import org.hyperic.hq.bizapp.agent.client.AgentHotfixChecker;

/**
 * Runs the agent's start-up steps on a boot path, in the order the agent takes them.
 * Usage: Example <bootpath> [file holding one serialized object]
 */
public class Example {
  public static void main(String[] args) throws Exception {
    // The boot path is required; with no arguments this line throws
    // ArrayIndexOutOfBoundsException.
    String bootpath = args[0];
    System.out.println("updateConfigFiles: " + new AgentConfigFilesChecker(bootpath).updateConfigFiles());
    System.out.println("CheckHotfix: " + AgentHotfixChecker.CheckHotfix(bootpath));
    System.out.println("loadAgentHotfix: " + new AgentHotfixChecker(bootpath).loadAgentHotfix());
    ClassLoader scl = ClassLoader.getSystemClassLoader();
    // The URL list is printed only when the running JVM's system class loader is an
    // AgentClassLoader; otherwise this step is skipped.
    if (scl instanceof AgentClassLoader) {
      System.out.println("system class loader URLs: " + Arrays.toString(((AgentClassLoader) scl).getURLs()));
    }

    if (args.length > 1) {
      try (ObjectInputStream in = new HypericObjectInputStream(new FileInputStream(args[1]))) {
        System.out.println("object: " + in.readObject());
      } catch (ClassNotFoundException e) {
        System.out.println("refused: " + e.getMessage());
      }
    }
  }
}
