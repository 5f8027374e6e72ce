package org.hyperic.hq.agent.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

  /**
   * Deserialization is limited to classes whose names start with one of the listed prefixes. Any
   * other class fails with ClassNotFoundException, which stops readObject.
   */
  public class HypericObjectInputStream extends ObjectInputStream {
      // Initialize the logger.
      private final Log log = LogFactory.getLog(HypericObjectInputStream.class);
      // A string array for the permitted classes.
      private String []classNames = { "java.lang", "java.util", "org.hyperic",
		      "[Ljava.lang", "[Ljava.util", "[Lorg.hyperic"
	      };
      public HypericObjectInputStream(InputStream in) throws IOException {
	      super(in);
      }

      /**
       * The "[L" entries admit object arrays of those packages. Primitive arrays such as "[I"
       * match no prefix and are rejected.
       */
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
	      // Get the class name.
	      String name = desc.getName();
	      // Every class name is logged at info before the check, including rejected ones.
	      log.info("loading class " + name);
	      // Check if the name is null.
	      if(name == null)
		      throw new ClassNotFoundException("Class name is null.");
	      // Loop through the array of strings and see if the class from the inputstream object
	      // starts with one of the predefined prefixes.
	      boolean isPermitToResolve = false;
	      for (int i=0; i<classNames.length; i++) {
		      if (name.startsWith(classNames[i])) {
			      isPermitToResolve=true;
			      break;
		      }
	      }
	      // If the class starts with one of the prefixes send it to the ObjectInputStream
	      // to continue its work, other wise throw an exception.
	      if (isPermitToResolve) {
		      log.debug("The Object's class: "+ name);
		      return super.resolveClass(desc);
	      } else {
		      log.error("The class is not from Hyperic. Class Name: "+ name);
		      throw new ClassNotFoundException("The object in the file is not a Hyperic type.");
	      }
      }
}
