/*
 * Host side of the device jar system/etc/notification/notificationbar.jar: writes a jar holding the
 * NotificationManager stand-in at that path, relative to the working directory as the Unity bridge
 * names it (a device's working directory is its root; the tests' is target/device). The jar goes
 * when the JVM exits. Under Robolectric the jar loader's parent, the app's class loader, serves
 * the class.
 */
package host;

import com.brisato.notificationbar.NotificationManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

public final class NotificationBarJar {
    private NotificationBarJar() {
    }

    public static void install() throws IOException {
        File jar = new File("system/etc/notification/notificationbar.jar");
        jar.getParentFile().mkdirs();
        String entry = NotificationManager.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
             InputStream in = NotificationManager.class.getClassLoader().getResourceAsStream(entry)) {
            out.putNextEntry(new JarEntry(entry));
            in.transferTo(out);
        }
        jar.deleteOnExit();
    }
}
