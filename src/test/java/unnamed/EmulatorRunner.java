package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.runner.Description;
import org.junit.runner.manipulation.Filter;
import org.junit.runner.notification.Failure;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.BlockJUnit4ClassRunner;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs each test method on a fresh copy of the game: MicroEmulator's headless large device with
 * in-memory record stores, and a new MIDlet class loader (the one that serves the MIDlet its
 * resources) that loads the game and the test class, so statics start clean every time.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {

	/**
	 * Built once and shared by every test in the JVM. Only the class loader is new for each test.
	 */
	private static Common emulator;

	public EmulatorRunner(Class<?> klass) throws InitializationError {
		super(klass);
	}

	protected void runChild(FrameworkMethod method, RunNotifier notifier) {
		Description description = describeChild(method);
		if (isIgnored(method)) {
			notifier.fireTestIgnored(description);
			return;
		}
		try {
			ClassLoader loader = freshLoader();
			Class<?> fresh = loader.loadClass(getTestClass().getName());
			// A plain runner on the freshly loaded class, so the test's statics and the game's
			// live in the new loader.
			BlockJUnit4ClassRunner runner = new BlockJUnit4ClassRunner(fresh);
			// Limited to this one method. Without the filter, every child would run the whole
			// class again.
			runner.filter(Filter.matchMethodDescription(Description.createTestDescription(fresh, method.getName())));
			runner.run(notifier);
			// the game's loop ends, so it does not run on beside the next test's game
			Method end = loader.loadClass(Game.class.getName()).getDeclaredMethod("end");
			end.setAccessible(true);
			end.invoke(null);
		} catch (Exception e) {
			// A failure in loading, running or ending is reported against this test and does not
			// stop the others.
			notifier.fireTestFailure(new Failure(description, e));
		}
	}

	/**
	 * Synchronized so that concurrent callers build the shared emulator only once.
	 */
	static synchronized ClassLoader freshLoader() throws Exception {
		if (emulator == null) {
			Headless headless = new Headless();
			// The emulator that Headless builds is read from its private field.
			Field field = Headless.class.getDeclaredField("emulator");
			field.setAccessible(true);
			emulator = (Common) field.get(headless);
			// With "--rms memory", record stores stay in memory and no run writes files.
			List<String> params = new ArrayList<String>(Arrays.asList(
					"--rms", "memory", "--device", "org/microemu/device/large/device.xml"));
			emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
					J2SEDevice.class);
			emulator.initMIDlet(false);
		}
		Method create = Common.class.getDeclaredMethod("createMIDletClassLoader", boolean.class);
		create.setAccessible(true);
		MIDletClassLoader loader = (MIDletClassLoader) create.invoke(emulator, Boolean.FALSE);
		// JUnit and the emulator itself are shared with the test's own class path.
		Field names = MIDletClassLoader.class.getDeclaredField("noPreporcessingNames");
		names.setAccessible(true);
		// The classes matching these prefixes come from the runner's class path. The test's
		// annotations and assertion errors are then the classes JUnit knows, and MIDletBridge's
		// state is the emulator's own.
		Set<Object> shared = new HashSet<Object>() {
			public boolean contains(Object name) {
				String className = (String) name;
				return super.contains(name) || className.startsWith("org.junit.") || className.startsWith("org.hamcrest.")
						|| className.startsWith("org.microemu.");
			}
		};
		// The loader's own names are kept alongside the prefixes.
		shared.addAll((Set<?>) names.get(loader));
		names.set(loader, shared);
		// Each call adds the location that holds the named class: the game's code and the tests'
		// classes.
		loader.addClassURL("com.fenroto.client.GameMidlet");
		loader.addClassURL(EmulatorRunner.class.getName());
		return loader;
	}
}
