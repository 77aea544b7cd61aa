package unnamed;

import java.net.URL;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.MIDletResourceLoader;

/**
 * Runs a test class inside MicroEmulator: the game MIDlet is started headless once, and the test
 * class is loaded by the MIDlet's own class loader, so it sees the running game's classes and
 * statics, and resources load as they do on the phone.
 */
public class Emulator extends BlockJUnit4ClassRunner {
    private static MIDletClassLoader loader;

    public Emulator(Class<?> c) throws Exception {
        super(load(c));
    }

    private static synchronized Class<?> load(Class<?> c) throws Exception {
        if (loader == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--rms", "memory", "com.dalnevia.gts.Main"});
            while (!(MIDletResourceLoader.classLoader instanceof MIDletClassLoader)) {
                Thread.sleep(20);
            }
            loader = (MIDletClassLoader) MIDletResourceLoader.classLoader;
            URL tests = Emulator.class.getProtectionDomain().getCodeSource().getLocation();
            loader.addURL(tests);
            // JUnit's annotations must stay the runner's own classes.
            loader.disableClassPreporcessing(org.junit.Test.class);
            loader.disableClassPreporcessing(org.junit.runner.RunWith.class);
            loader.disableClassPreporcessing(org.junit.After.class);
            // After a few reflective calls the JDK generates accessors that extend this class.
            loader.disableClassPreporcessing("jdk.internal.reflect.MethodAccessorImpl");
        }
        return loader.loadClass(c.getName());
    }
}
