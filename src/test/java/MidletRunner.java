import java.io.File;
import java.io.FileWriter;

import org.junit.runners.BlockJUnit4ClassRunner;

/*
 * Runs a test class inside the MIDlet: starts CMIDlet in MicroEmulator's headless host, in this JVM
 * (each test class gets a JVM of its own, see the surefire settings), with the program's classes
 * and the tests loaded by the emulator's MIDlet class loader, as the emulator loads a MIDlet. The
 * test then sees the same GameEngine, GameCanvas and resources as the running program. The record
 * store lives in files under a fresh home folder, so restart() starts the MIDlet anew on what the
 * first run saved.
 */
public class MidletRunner extends BlockJUnit4ClassRunner
{
    private static String[] arguments;

    public MidletRunner(Class<?> testClass) throws Exception
    {
        super(start(testClass));
    }

    private static Class<?> start(Class<?> testClass) throws Exception
    {
        File home = File.createTempFile("solitaire", "");
        home.delete();
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        File jad = new File(home, "solitaire.jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Solitaire, , CMIDlet\nMIDlet-Name: Solitaire\nMIDlet-Vendor: Solitaire\n"
                + "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
                + (testClass.isAnnotationPresent(Cheats.class) ? "CHEATS: 1\n" : ""));
        out.close();
        // a 320x480 screen as the program's: on the default 176x220 device drawRGB off the screen throws
        arguments = new String[] { "--resizableDevice", "320", "480", "--rms", "file", "--appclassloader", "delegating",
                "CMIDlet", "--propertiesjad", jad.getPath() };
        return restart().loadClass(testClass.getName());
    }

    /** Starts the MIDlet (again) and returns the class loader that holds its classes. */
    public static ClassLoader restart() throws Exception
    {
        Object before = org.microemu.MIDletBridge.getCurrentMIDlet();
        org.microemu.app.Headless.main(arguments);
        long end = System.currentTimeMillis() + 20000;
        while (org.microemu.MIDletBridge.getCurrentMIDlet() == before
                || !org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName().equals("CMIDlet"))
        {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the MIDlet did not start");
            Thread.sleep(20);
        }
        org.microemu.app.classloader.MIDletClassLoader loader = (org.microemu.app.classloader.MIDletClassLoader)
                org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // JUnit's annotations and this runner stay the test JVM's own classes
        Class<?>[] shared = { org.junit.Test.class, org.junit.Test.None.class, org.junit.Before.class,
                org.junit.After.class, org.junit.runner.RunWith.class, org.junit.FixMethodOrder.class,
                org.junit.runners.MethodSorters.class, Cheats.class, MidletRunner.class };
        for (int i = 0; i < shared.length; i++)
            loader.disableClassPreporcessing(shared[i]);
        return loader;
    }

    @java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)
    @interface Cheats
    {
    }
}
