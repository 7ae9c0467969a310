import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

/**
 * Test-only start of DCWind behind the licence gate: the protection splash is not run (there is
 * no /_bb); the first startApp calls what the splash calls when its run ends, onRunLimit and
 * afterRunLimit, on a 240x320 screen. Later startApp calls resume, as DChocMIDlet's do.
 */
public class TestWind extends DCWind {

	private boolean begun;

	public void startApp() {
		if (begun) {
			doResume();
			return;
		}
		begun = true;
		final J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		display.setDisplayRectangle(new Rectangle(0, 0, 240, 320));
		display.setDisplayPaintable(new Rectangle(0, 0, 240, 320));
		onRunLimit();
		afterRunLimit();
	}
}
