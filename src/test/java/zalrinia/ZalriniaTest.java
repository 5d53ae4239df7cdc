/*
 * Starts the game once and drives its window through Swing and a Robot, as a user would, while
 * reading the game panel's private fields by reflection to check what it simulates. start launches
 * it through Booter.main, waits for the first frame to show, and finds the panel, text field and
 * checkbox; every test shares these statics. Lists and rectangles are copied while holding that
 * object's own monitor, so a test works on a snapshot rather than on live state. poll and await
 * retry a Check every 10 ms until a deadline.
 */
package zalrinia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the game once, as Booter.main does, and acts on its window as a user would. Each test
 * puts the spawn rate, the checkbox and the window back as it found them.
 */
public class ZalriniaTest {
	/**
	 * Set once in start and shared by every test; the tests run against one live window.
	 */
	static JFrame frame;
	static Zalrinia panel;
	static JTextField spawn;
	static JCheckBox view;
	static Robot robot;
	
	/**
	 * A condition for poll; it may throw so that reflection and invokeAndWait can be used inside
	 * it.
	 */
	interface Check {
		boolean ok() throws Exception;
	}
	
	@BeforeClass
	public static void start() throws Exception {
		Booter.main(new String[0]);
		// Takes the first frame the JVM reports as the game window, waiting up to 10 s for it to
		// be showing.
		await("window shown", () -> Frame.getFrames().length > 0 && Frame.getFrames()[0].isShowing(), 10000);
		frame = (JFrame)Frame.getFrames()[0];
		panel = find(frame, Zalrinia.class);
		spawn = find(frame, JTextField.class);
		view = find(frame, JCheckBox.class);
		robot = new Robot();
	}
	
	@Test
	public void startShowsPanelFieldAndCheckedOnlyInView() throws Exception {
		assertEquals("Zalrinia", frame.getTitle());
		assertTrue(panel.isShowing());
		assertEquals("20.0", spawn.getText());
		assertEquals("Only in view", view.getText());
		assertTrue(view.isSelected());
		// With Only in view checked, gameBounds should match the panel's on-screen rectangle.
		await("play area on the panel", () -> bounds().equals(panelRect()), 5000);
	}
	
	@Test
	public void dotsSpawnOnTopAndRightEdgesMoveLeftAndDownAndAreDropped() throws Exception {
		await("dots", () -> !list("dots").isEmpty(), 5000);
		long prev = System.nanoTime(), end = System.currentTimeMillis() + 30000;
		List<Object> first = list("dots");
		Object oldest = first.get(0);
		Set<Object> seen = new HashSet<Object>(first);
		Map<Object, double[]> last = at(first);
		double[] oldestAt = last.get(oldest);
		int fresh = 0, moves = 0, leftDown = 0;
		// Runs until the dot that was oldest at the start has left the list and at least 10 new
		// dots were seen, failing after 30 s.
		while (last.containsKey(oldest) || fresh < 10) {
			assertTrue("oldest dot dropped and new dots seen in time", System.currentTimeMillis() < end);
			Thread.sleep(10);
			long t = System.nanoTime();
			List<Object> ds = list("dots");
			Rectangle gB = bounds();
			Map<Object, double[]> now = at(ds);
			// A new dot has moved at most about 200 px/s since the previous look.
			double reach = 250 * (System.nanoTime() - prev) / 1e9 + 1;
			prev = t;
			for (Object d : ds) {
				double[] p = now.get(d);
				// p[2] is the diameter, so a dot may sit up to one diameter plus 1 px outside the
				// play area.
				assertTrue("dot kept outside the play area", p[0] >= gB.x - p[2] - 1 && p[0] <= gB.x + gB.width + p[2] + 1
						&& p[1] >= gB.y - p[2] - 1 && p[1] <= gB.y + gB.height + p[2] + 1);
				if (seen.add(d)) {
					fresh++;
					// A new dot starts near y = top - dia or x = right - 1 + dia, within reach.
					assertTrue("new dot one diameter off the top and right edges", Math.abs(p[1] - gB.y + p[2]) <= reach || Math.abs(gB.x + gB.width - 1 + p[2] - p[0]) <= reach);
				}
				double[] q = last.get(d);
				if (q != null) {
					moves++;
					// Screen coordinates, so down means y grows.
					if (p[0] < q[0] && p[1] > q[1])
						leftDown++;
				}
			}
			// Keeps the last position where the oldest dot was seen, so after it is dropped
			// oldestAt holds where it disappeared.
			if (now.containsKey(oldest))
				oldestAt = now.get(oldest);
			last = now;
		}
		assertTrue("dots move left and down", leftDown * 2 > moves);
		Rectangle inner = bounds();
		inner.grow(-50, -50);
		// Shrinking by 50 px on each side means the dot must have been dropped near or beyond an
		// edge.
		assertFalse("dot dropped inside the play area", inner.contains(oldestAt[0], oldestAt[1]));
	}
	
	@Test
	public void trailHeadFollowsPointerAndDropsOldPoints() throws Exception {
		Rectangle p = panelRect();
		robot.mouseMove(p.x + 100, p.y + 100);
		await("head at first pointer", () -> headNear(p.x + 100, p.y + 100), 10000);
		robot.mouseMove(p.x + 400, p.y + 300);
		await("head at moved pointer", () -> headNear(p.x + 400, p.y + 300), 10000);
		// Keeps the largest age of the oldest trail point over 1 s with the pointer still; it must
		// lie in [400, 1000) ms.
		long oldest = 0, end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end) {
			oldest = Math.max(oldest, (long)trail()[2]);
			Thread.sleep(10);
		}
		assertTrue("oldest trail point " + oldest + " ms", oldest >= 400 && oldest < 1000);
	}
	
	@Test
	public void headTouchGrowsDotToDiameter20() throws Exception {
		boolean hit = false;
		for (int attempt = 0; attempt < 5 && !hit; attempt++) {
			// Puts the head where a dot will be in 1.5 s.
			Object target = null;
			while (target == null) {
				Rectangle inner = bounds();
				inner.grow(-40, -40);
				for (Object d : list("dots")) {
					double x = num(d, "x") + 1.5 * num(d, "xvel"), y = num(d, "y") + 1.5 * num(d, "yvel");
					// Picks only the first dot per scan that is still under diameter 20 and whose
					// predicted spot lies 40 px inside the play area.
					if (target == null && num(d, "dia") < 20 && inner.contains(x, y)) {
						target = d;
						robot.mouseMove((int)Math.round(x), (int)Math.round(y));
					}
				}
				Thread.sleep(10);
			}
			Object dot = target;
			// Waits up to 4 s for that dot to reach diameter 20; up to five dots are tried.
			hit = poll(() -> num(dot, "dia") == 20, 4000);
		}
		assertTrue("a dot on the head's spot grows to 20", hit);
		List<Object> ds = list("dots");
		// Checks the last entry in the dots list.
		assertTrue("the newest dot, away from the head, keeps its size", num(ds.get(ds.size() - 1), "dia") < 20);
	}
	
	@Test
	public void maelstromTurnsDotsWithinItsRadius() throws Exception {
		// A rate of 200 puts many dots near the maelstroms.
		enterRate("200");
		try {
			await("a dot near a maelstrom leaves the spawn heading", () -> {
				List<Object> ds = list("dots");
				for (Object m : list("maelstroms"))
					for (Object d : ds) {
						double dx = num(m, "x") - num(d, "x"), dy = num(m, "y") - num(d, "y"), r = num(m, "radius");
						double deg = Math.toDegrees(num(d, "rad"));
						// A heading inside 129.9 to 140.1 degrees counts as unturned; anything
						// outside it passes.
						if (dx*dx + dy*dy < r*r && (deg < 129.9 || deg > 140.1))
							return true;
					}
				return false;
			}, 30000);
		} finally {
			enterRate("20.0");
		}
	}
	
	@Test
	public void spawnFieldAppliesOnEnterAndNegativeStopsSpawning() throws Exception {
		try {
			// Setting the text without an action event must leave the rate at 20.
			SwingUtilities.invokeAndWait(() -> spawn.setText("5"));
			assertEquals(20, panel.getSpawnRate(), 0);
			enterRate("5");
			assertEquals(5, panel.getSpawnRate(), 0);
			enterRate("-3");
			// A negative entry sets the rate to 0.
			assertEquals(0, panel.getSpawnRate(), 0);
			// Gives any spawn already under way time to finish before the snapshot.
			Thread.sleep(100);
			Set<Object> before = new HashSet<Object>(list("dots"));
			Thread.sleep(1000);
			assertTrue("no new dots at rate 0", before.containsAll(list("dots")));
			// Rate 0 leaves no backlog to burst out when the rate is raised again.
			enterRate("20.0");
			long t = System.nanoTime();
			Thread.sleep(100);
			List<Object> ds = list("dots");
			ds.removeAll(before);
			// For example, after 0.1 s at most 20 * 0.1 + 3 = 5 new dots are allowed.
			assertTrue("dots after rate 0", ds.size() <= 20 * (System.nanoTime() - t) / 1e9 + 3);
		} finally {
			enterRate("20.0");
		}
	}
	
	@Test
	public void onlyInViewSwitchesPlayAreaBetweenPanelAndAllScreens() throws Exception {
		Rectangle all = new Rectangle();
		// The union of every screen's bounds; the empty start rectangle is replaced by the first
		// screen.
		for (GraphicsDevice gd : GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices())
			all = all.isEmpty() ? gd.getDefaultConfiguration().getBounds() : all.union(gd.getDefaultConfiguration().getBounds());
		SwingUtilities.invokeAndWait(() -> view.doClick());
		try {
			assertFalse(panel.getOnlyInView());
			assertEquals(all, bounds());
		} finally {
			// Clicks again so the checkbox is selected for later tests.
			SwingUtilities.invokeAndWait(() -> view.doClick());
		}
		assertTrue(panel.getOnlyInView());
		assertEquals(panelRect(), bounds());
	}
	
	@Test
	public void movedOrResizedWindowKeepsPlayAreaOnPanel() throws Exception {
		// Moves the window by (60, 40) and grows it by (80, 60); the play area must follow the
		// panel each time.
		Rectangle old = frame.getBounds(), oldPanel = panelRect();
		try {
			SwingUtilities.invokeAndWait(() -> frame.setLocation(old.x + 60, old.y + 40));
			await("play area moved with the panel", () -> bounds().equals(panelRect()) && bounds().x == oldPanel.x + 60, 5000);
			SwingUtilities.invokeAndWait(() -> frame.setSize(old.width + 80, old.height + 60));
			await("play area resized with the panel", () -> bounds().equals(panelRect()) && bounds().width == oldPanel.width + 80, 5000);
		} finally {
			SwingUtilities.invokeAndWait(() -> frame.setBounds(old));
			await("play area back on the panel", () -> bounds().equals(oldPanel), 5000);
		}
	}
	
	static void enterRate(String text) throws Exception {
		// Running on the event thread and waiting means the rate has been applied before this
		// returns.
		SwingUtilities.invokeAndWait(() -> {
			spawn.setText(text);
			// Fires the field's action listeners as pressing Enter would.
			spawn.postActionEvent();
		});
	}
	
	/**
	 * Each dot's x, y and diameter.
	 */
	static Map<Object, double[]> at(List<Object> ds) throws Exception {
		Map<Object, double[]> m = new HashMap<Object, double[]>();
		for (Object d : ds)
			m.put(d, new double[]{num(d, "x"), num(d, "y"), num(d, "dia")});
		return m;
	}
	
	static boolean headNear(double x, double y) {
		double[] t = trail();
		// Within 2 px on each axis.
		return Math.abs(t[0] - x) < 2 && Math.abs(t[1] - y) < 2;
	}
	
	/**
	 * The trail head's x and y, and the age in ms of the oldest trail point.
	 */
	static double[] trail() {
		// Reads the three lists under the mouseLoc lock so they agree; index 0 is the head.
		synchronized (get(Zalrinia.class, panel, "mouseLoc")) {
			List<?> xs = (List<?>)get(Zalrinia.class, panel, "mouseX");
			List<?> ys = (List<?>)get(Zalrinia.class, panel, "mouseY");
			List<?> stamps = (List<?>)get(Zalrinia.class, panel, "mouseStamps");
			return new double[]{(Double)xs.get(0), (Double)ys.get(0), System.currentTimeMillis() - (Long)stamps.get(stamps.size() - 1)};
		}
	}
	
	static List<Object> list(String name) {
		// Copies the list while holding its own lock, so callers can iterate it freely.
		List<?> l = (List<?>)get(Zalrinia.class, panel, name);
		synchronized (l) {
			return new ArrayList<Object>(l);
		}
	}
	
	static Rectangle bounds() {
		// Same locking as list, applied to the play-area rectangle.
		Rectangle gb = (Rectangle)get(Zalrinia.class, panel, "gameBounds");
		synchronized (gb) {
			return new Rectangle(gb);
		}
	}
	
	static Rectangle panelRect() throws Exception {
		Rectangle[] r = new Rectangle[1];
		// The array carries the result out of the lambda run on the event thread.
		SwingUtilities.invokeAndWait(() -> r[0] = new Rectangle(panel.getLocationOnScreen(), panel.getSize()));
		return r[0];
	}
	
	static double num(Object dot, String name) throws Exception {
		// getDeclaredField sees only fields declared by the given class, so dot fields are looked
		// up on Zalrinia$Dot whatever the object's runtime class; radius is looked up on the
		// object's own class.
		Class<?> c = name.equals("radius") ? dot.getClass() : Class.forName("zalrinia.Zalrinia$Dot");
		return (Double)get(c, dot, name);
	}
	
	static Object get(Class<?> c, Object o, String name) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			// Any reflection failure becomes a test failure.
			throw new AssertionError(e);
		}
	}
	
	/**
	 * Searches depth-first in component order and returns the first match, or null if none.
	 */
	static <T> T find(Container c, Class<T> type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				return type.cast(k);
			T t = k instanceof Container ? find((Container)k, type) : null;
			if (t != null)
				return t;
		}
		return null;
	}
	
	static boolean poll(Check check, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		// The condition is checked before the deadline, so a true result returns at once; a run
		// can overrun ms by one check plus 10 ms.
		while (!check.ok()) {
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(10);
		}
		return true;
	}
	
	static void await(String what, Check check, long ms) throws Exception {
		// Fails with the message what when the deadline passes.
		assertTrue(what, poll(check, ms));
	}
}
