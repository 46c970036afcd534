// Stand-in for the main ourApp application, which can't be had here: it prints the
// Implementation-Version of its own jar and exits. stubs/publish.sh builds it into a release jar.

import java.io.File;
import java.util.jar.JarFile;

public class OurApp {
    public static void main(String[] args) throws Exception {
        File jar = new File(OurApp.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        try (JarFile file = new JarFile(jar)) {
            System.out.println("ourApp " + file.getManifest().getMainAttributes().getValue("Implementation-Version") + " started");
        }
    }
}
