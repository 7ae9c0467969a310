import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The start as a user runs it: the real DCWind runs the protection splash, and without the
 * licence data /_bb the MIDlet ends there and the game is never set up.
 */
public class GateTest {

	@Test
	public void withoutLicenceDataTheMidletClosesAtTheSplash() throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--appclassloader", "system", "DCWind"});
		// Longer than the splash run (2048 ms of shown frames) would take.
		Thread.sleep(3000);
		assertTrue(DChocMIDlet.getInstance() instanceof DCWind);
		assertNull("the MIDlet has been destroyed", MIDletBridge.getMIDletContext(DChocMIDlet.getInstance()));
		assertNull("the game was never set up", DCWind.smMenu);
		assertTrue(DCWind.smGameState == 0);
	}
}
