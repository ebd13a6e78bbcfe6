import com.telmerex.cache.Cache;
import com.telmerex.cache.CacheFactory;
import com.telmerex.configuration.Configuration;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Configures the cache from the XML file given as argument, then runs the commands read from
 * standard input, one a line: put REGION KEY VALUE, get REGION KEY, remove REGION KEY, flush REGION.
 */
public class CacheExample {

  public static void main(String[] args) throws Exception {
    try {
      CacheFactory.getInstance().configure(Configuration.fromFile(new File(args[0])));
    } catch (Exception e) {
      e.printStackTrace();
      // A thread started before the error (such as RMI's) would keep the JVM running.
      System.exit(1);
    }
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    String line;
    while ((line = in.readLine()) != null) {
      String[] words = line.trim().split("\\s+", 4);
      if (words.length < 2) {
        continue;
      }
      Cache cache = CacheFactory.getInstance().getCache(words[1]);
      switch (words[0]) {
        case "put":
          cache.put(words[2], words[3]);
          break;
        case "get":
          System.out.println(cache.get(words[2]));
          break;
        case "remove":
          cache.remove(words[2]);
          break;
        case "flush":
          cache.flush();
          break;
        default:
          System.out.println("Unknown command: " + words[0]);
      }
    }
    // An RMI channel's exported objects would keep the JVM running.
    System.exit(0);
  }
}
