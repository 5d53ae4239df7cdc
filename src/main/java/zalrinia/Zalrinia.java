/*
 * Runs a dot-dodging simulation in screen coordinates and draws it on this panel. A pointer thread
 * samples mouseLoc, and the game loop turns it into a smoothed, drifting player trail. The loop
 * also enlarges touched dots, lets maelstroms bend nearby dots, and moves and culls everything
 * outside gameBounds. A spawner thread adds dots at spawnRate, and a repaint thread asks for a
 * redraw about every 16 ms. Each list is locked on itself, the trail on mouseLoc and the bounds on
 * gameBounds, and threads copy into arrays under the lock before working. The constructor starts
 * two threads; start() launches the rest.
 */
package zalrinia;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JPanel;

public class Zalrinia extends JPanel {
	private Window owner;
	
	private Thread gameLoop;
	private Thread dotSpawner;
	private Thread repainter;
	private Thread mouseLocator;
	
	/**
	 * Loop condition shared by all four threads.
	 */
	private boolean run = true;
	private boolean onlyInView = true;
	/**
	 * Tick length in milliseconds for the game loop, spawner and pointer threads. Per-second
	 * speeds are divided by 1000 / sleep, the integer number of ticks per second, so with 1 each
	 * tick applies a thousandth of a speed.
	 */
	private int sleep = 1;
	private Random r = new Random();
	/**
	 * Union of all screens, used as gameBounds when onlyInView is off.
	 */
	private Rectangle screenBounds = new Rectangle();
	/**
	 * Screen-coordinate area where dots spawn and live; with onlyInView on it follows the panel's
	 * on-screen rectangle.
	 */
	private Rectangle gameBounds = new Rectangle();
	
	private final List<Dot> dots = new ArrayList<Dot>();
	private final List<Maelstrom> maelstroms = new ArrayList<Maelstrom>();
	private final Point mouseLoc = new Point();
	/**
	 * Parallel lists for the player trail with the newest point at index 0, plus each point's
	 * capture time in milliseconds; all three are guarded by the mouseLoc lock.
	 */
	private final List<Double> mouseX = new ArrayList<Double>();
	private final List<Double> mouseY = new ArrayList<Double>();
	private final List<Long> mouseStamps = new ArrayList<Long>();
	
	/**
	 * Dots per second; the spawner makes one every 1000 / spawnRate milliseconds.
	 */
	private double spawnRate = 20;
	private Color playerDot = new Color(0, 50, 255);
	private Color[] dotColors = new Color[]{
		new Color(255, 20, 20),        //Dot color
		new Color(0, 150, 150),        //Maelstrom color
		new Color(255, 200, 0)
	};
	
	public Zalrinia(Window own) {
		owner = own;
		
		//Screen setup
		GraphicsDevice[] gds = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
		// While the loop widens the box, width and height hold the right and bottom edges;
		// afterwards they are turned back into sizes. Two 1920-wide screens at x 0 and x 1920 give
		// a right edge of 3840, so the width is 3840.
		screenBounds.setBounds(gds[0].getDefaultConfiguration().getBounds());
		screenBounds.width += screenBounds.x;
		screenBounds.height += screenBounds.y;
		for (int i = 1; i < gds.length; i++) {
			Rectangle gdb = gds[i].getDefaultConfiguration().getBounds();
			if (gdb.x < screenBounds.x)
				screenBounds.x = gdb.x;
			if (gdb.y < screenBounds.y)
				screenBounds.y = gdb.y;
			if (gdb.x + gdb.width > screenBounds.width)
				screenBounds.width = gdb.x + gdb.width;
			if (gdb.y + gdb.height > screenBounds.height)
				screenBounds.height = gdb.y + gdb.height;
		}
		screenBounds.width -= screenBounds.x;
		screenBounds.height -= screenBounds.y;
		
		// onlyInView starts true, so gameBounds stays empty until the panel's resize or move
		// listener fills it.
		if (!onlyInView)
			gameBounds.setBounds(screenBounds);
		//Screen setup
		
		//Game setup
		gameLoop = new Thread() {
			private long now;
			private long start;
			private Double[] mX, mY;
			private Long[] mS;
			private double tX, tY;
			private Dot[] ds;
			private Maelstrom[] ms;
			private Rectangle gB = new Rectangle();
			
			@Override
			public void run() {
				try {
					while (run) {
						start = System.nanoTime();
						now = System.currentTimeMillis();
						
						synchronized (mouseLoc) {
							// Snapshots the trail and the raw pointer position, so the work below
							// runs without holding the lock.
							mouseX.toArray(mX = new Double[mouseX.size()]);
							mouseY.toArray(mY = new Double[mouseY.size()]);
							mouseStamps.toArray(mS = new Long[mouseStamps.size()]);
							tX = mouseLoc.x;
							tY = mouseLoc.y;
						}
						// Points older than 500 ms are marked with Long.MAX_VALUE for removal
						// below. The rest drift 100 px/s left and 100 px/s down. Index 0 is
						// skipped.
						for (int i = 1; i < mX.length; i++) {
							if (now - mS[i] >= 500)
								mS[i] = Long.MAX_VALUE;
							else {
								mX[i] += (-100D / (1000 / sleep));
								mY[i] += (100D / (1000 / sleep));
							}
						}
						// The new head moves sleep/100 of the way from the last head toward the
						// pointer, because len cancels out. A pointer 200 px to the right with
						// sleep 1 moves the head 2 px this tick.
						if (mS.length > 0) {
							double w = tX - mX[0];
							double h = tY - mY[0];
							if (w != 0 || h != 0) {
								double len = Math.sqrt(w*w + h*h);
								double nW = (len/100.0 * sleep) * w / len;
								double nH = (len/100.0 * sleep) * h / len;
								tX = mX[0] + nW;
								tY = mY[0] + nH;
							}
						}
						synchronized (mouseLoc) {
							// Walks backwards so removals do not shift indices still to be
							// visited; the new head then goes in at index 0.
							for (int i = mS.length - 1; i >= 0; i--) {
								if (mS[i] == Long.MAX_VALUE) {
									mouseX.remove(i);
									mouseY.remove(i);
									mouseStamps.remove(i);
								} else {
									mouseX.set(i, mX[i]);
									mouseY.set(i, mY[i]);
								}
							}
							mouseX.add(0, tX);
							mouseY.add(0, tY);
							mouseStamps.add(0, now);
						}
						
						synchronized (dots) {
							dots.toArray(ds = new Dot[dots.size()]);
						}
						synchronized (maelstroms) {
							maelstroms.toArray(ms = new Maelstrom[maelstroms.size()]);
						}
						synchronized (gameBounds) {
							gB.setBounds(gameBounds);
						}
						// Touched dots are not removed; their diameter is set to 20. The hit
						// radius is the dot's half-diameter plus the 5 px radius of the player
						// circle.
						for (int i = 0; i < ds.length; i++) {
							//Hit check
							double hitR = ds[i].dia/2 + 5;
							double xDist = ds[i].x - tX;
							double yDist = ds[i].y - tY;
							if (xDist < hitR || yDist < hitR) {
								if (xDist*xDist + yDist*yDist < hitR*hitR) {
									ds[i].dia = 20;
								}
							}
						}
						// The added velocity points at the maelstrom and scales with (1 -
						// d²/r²)^4, so it is full at the centre and zero at the rim. With radius
						// 100 and a dot 50 px away, the factor is 0.75^4 ≈ 0.32, so the dot gains
						// about 16 px/s toward it per second. Velocity is first rebuilt from rad
						// and vel, then rad and vel are recomputed so later steps see the new
						// heading.
						for (Maelstrom maelstrom : ms) {
							for (int j = 0; j < ds.length; j++) {
								//Pull dots within a Maelstrom's radius toward it
								double rSq = Math.pow(maelstrom.radius, 2);
								double xDist = maelstrom.x - ds[j].x;
								double yDist = maelstrom.y - ds[j].y;
								double dist = xDist*xDist + yDist*yDist;
								if (dist < rSq) {
									double rads = Math.atan2(yDist, xDist);
									ds[j].xvel = Math.cos(ds[j].rad) * ds[j].vel + ((Math.cos(rads) * maelstrom.radius/2D) * Math.pow(1 - dist/rSq, 4))/(1000 / sleep);
									ds[j].yvel = Math.sin(ds[j].rad) * ds[j].vel + ((Math.sin(rads) * maelstrom.radius/2D) * Math.pow(1 - dist/rSq, 4))/(1000 / sleep);
									ds[j].rad = Math.atan2(ds[j].yvel, ds[j].xvel);
									ds[j].vel = Math.sqrt(Math.pow(ds[j].xvel, 2) + Math.pow(ds[j].yvel, 2));
								}
							}
						}
						// Anything more than its own diameter outside gB is nulled, which marks it
						// for removal from the shared list.
						for (int i = 0; i < ds.length; i++) {
							ds[i].x += ds[i].xvel/(1000 / sleep);
							ds[i].y += ds[i].yvel/(1000 / sleep);
							if (ds[i].x < gB.x - ds[i].dia || ds[i].x > gB.x + gB.width + ds[i].dia || ds[i].y < gB.y  - ds[i].dia || ds[i].y > gB.y + gB.height + ds[i].dia) {
								ds[i] = null;
							}
						}
						for (int i = 0; i < ms.length; i++) {
							ms[i].x += ms[i].xvel/(1000 / sleep);
							ms[i].y += ms[i].yvel/(1000 / sleep);
							if (ms[i].x < gB.x - ms[i].dia || ms[i].x > gB.x + gB.width + ms[i].dia || ms[i].y < gB.y - ms[i].dia || ms[i].y > gB.y + gB.height + ms[i].dia) {
								ms[i] = null;
							}
						}
						// Snapshot indices still match the list because the spawner only appends.
						// Removing from the highest index keeps the lower ones valid.
						synchronized (dots) {
							for (int i = ds.length - 1; i >= 0; i--)
								if (ds[i] == null)
									dots.remove(i);
						}
						synchronized (maelstroms) {
							for (int i = ms.length - 1; i >= 0; i--)
								if (ms[i] == null)
									maelstroms.remove(i);
						}
						
						// Sleeps for whatever is left of the tick, but always at least 1 ms.
						int time = (int)Math.rint(sleep - (System.nanoTime() - start)/1000000D);
						if (time > 0) Thread.sleep(time); else Thread.sleep(1);
					}
				} catch (InterruptedException ex) {
					Logger.getLogger(Zalrinia.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		};
		dotSpawner = new Thread() {
			private double lastCreate;
			private long now;
			private long start;
			
			@Override
			public void run() {
				try {
					lastCreate = System.currentTimeMillis();
					while (run) {
						start = System.nanoTime();
						now = System.currentTimeMillis();
						//Process - Create dots
						if (spawnRate == 0)
							lastCreate = now;
						// Catches up on every dot due since lastCreate. At 20 per second one is
						// due each 50 ms, so after 120 ms two are made and lastCreate advances 100
						// ms. With a rate of 0, lastCreate was just set to now and 1000/0 is
						// infinity, so no dot is made.
						while (now - lastCreate >= 1000D/spawnRate) {
							lastCreate += 1000D/spawnRate;
							Dot dot = new Dot();
							// Picks a point along the top edge and then down the right edge. In a
							// 700 by 500 area a draw of 0.75 gives 900, which is past the width,
							// so the dot starts at x 699, y 200.
							dot.x = (gameBounds.width + gameBounds.height) * r.nextDouble();
							if (dot.x >= gameBounds.width) {
								dot.y = dot.x - gameBounds.width;
								dot.x = gameBounds.width - 1;
							} else {
								dot.y = 0;
							}
							dot.x += gameBounds.x;
							dot.y += gameBounds.y;
							// Speed is 100 to 200 px/s at a heading of 130 to 140 degrees. Because
							// y grows downward, this moves dots left and down, away from the top
							// and right edges.
							dot.vel = 100 + 100*r.nextDouble();
							dot.rad = Math.toRadians(130 + 10*r.nextDouble());
							dot.xvel = Math.cos(dot.rad) * dot.vel;
							dot.yvel = Math.sin(dot.rad) * dot.vel;
							// About one spawn in a hundred becomes a larger maelstrom with a pull
							// radius of 75 to 224 px. Both kinds are shifted right and up by their
							// diameter so they start just outside the edge.
							if (r.nextDouble() < 0.01D) {
								dot.dia = 15 + 7*r.nextDouble();
								dot.x += dot.dia;
								dot.y -= dot.dia;
								Maelstrom mael = new Maelstrom(dot);
								mael.radius = 75 + r.nextInt(150);
								synchronized (maelstroms) {
									maelstroms.add(mael);
								}
							} else {
								dot.dia = 7 + 3*r.nextDouble();
								dot.x += dot.dia;
								dot.y -= dot.dia;
								synchronized (dots) {
									dots.add(dot);
								}
							}
						}
						//Process - Create dots
						
						int time = (int)Math.rint(sleep - (System.nanoTime() - start)/1000000D);
						if (time > 0) Thread.sleep(time); else Thread.sleep(1);
					}
				} catch (InterruptedException ex) {
					Logger.getLogger(Zalrinia.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		};
		repainter = new Thread() {
			@Override
			public void run() {
				try {
					while (run) {
						repaint();
						Thread.sleep(16);
					}
				} catch (InterruptedException ex) {
					Logger.getLogger(Zalrinia.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		};
		// Keeps gameBounds on the panel's on-screen rectangle while onlyInView is on. getBounds
		// supplies the size, and getLocationOnScreen replaces the parent-relative position.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				if (onlyInView) {
					synchronized (gameBounds) {
						gameBounds.setBounds(getBounds());
						gameBounds.setLocation(getLocationOnScreen());
					}
				}
			}

			@Override
			public void componentMoved(ComponentEvent e) {
				if (onlyInView) {
					synchronized (gameBounds) {
						gameBounds.setBounds(getBounds());
						gameBounds.setLocation(getLocationOnScreen());
					}
				}
			}
		});
		// Moving the window does not move the panel within its parent, so the frame's own move
		// event is needed to refresh the screen position.
		owner.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentMoved(ComponentEvent e) {
				if (onlyInView) {
					synchronized (gameBounds) {
						gameBounds.setBounds(getBounds());
						gameBounds.setLocation(getLocationOnScreen());
					}
				}
			}
		});
		mouseLocator = new Thread() {
			@Override
			public void run() {
				try {
					while (run) {
						synchronized (mouseLoc) {
							// Reads the global pointer position in screen coordinates, the same
							// space that dots and gameBounds use.
							mouseLoc.setLocation(MouseInfo.getPointerInfo().getLocation());
						}
						Thread.sleep(sleep);
					}
				} catch (InterruptedException ex) {
					Logger.getLogger(Zalrinia.class.getName()).log(Level.SEVERE, null, ex);
				}
			}
		};
		//Game setup
		
		repainter.start();
		mouseLocator.start();
	}
	
	/**
	 * Launches the game loop and the spawner. A second call throws IllegalThreadStateException,
	 * because a Thread can be started only once.
	 */
	public void start() {
		gameLoop.start();
		dotSpawner.start();
	}
	
	@Override
	public void paintComponent(Graphics g) {
		long start = System.nanoTime();
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		
		g2d.setColor(new Color(30, 30, 30));
		g2d.fillRect(0, 0, getWidth(), getHeight());
		
		//Draw player
		Point loc = new Point();
		if (onlyInView) {
			synchronized (gameBounds) {
				loc.setLocation(gameBounds.getLocation());
			}
		} else {
			loc.setLocation(getLocationOnScreen());
		}
		g2d.setColor(playerDot);
		Stroke oldStroke = g2d.getStroke();
		g2d.setStroke(new BasicStroke(1.5F));
		Double[] xTemp, yTemp;
		synchronized (mouseLoc) {
			mouseX.toArray(xTemp = new Double[mouseX.size()]);
			mouseY.toArray(yTemp = new Double[mouseY.size()]);
		}
		Path2D.Double path = new Path2D.Double();
		// Draws the trail from the oldest point to the newest, then fills a 10 px circle centred
		// on the head and outlines it in a lighter blue.
		if (xTemp.length > 0) {
			path.moveTo(xTemp[xTemp.length - 1] - loc.x, yTemp[yTemp.length - 1] - loc.y);
			for (int i = xTemp.length - 1; i >= 0; i--) {
				path.lineTo(xTemp[i] - loc.x, yTemp[i] - loc.y);
			}
			g2d.draw(path);
			path.reset();
			path.append(new Ellipse2D.Double(xTemp[0] - 5 - loc.x, yTemp[0] - 5 - loc.y, 10, 10), false);
			g2d.fill(path);
			g2d.setColor(playerDot.brighter().brighter().brighter());
			g2d.draw(path);
		}
		//Draw player
		g2d.setStroke(oldStroke);
		
		//Draw dots
		Dot[] dotTemp;
		synchronized (dots) {
			dots.toArray(dotTemp = new Dot[dots.size()]);
		}
		
		g2d.setColor(dotColors[0]);
		for (int i = 0; i < dotTemp.length; i++) {
			path.reset();
			path.append(new Ellipse2D.Double(dotTemp[i].x - dotTemp[i].dia/2 - loc.x, dotTemp[i].y - dotTemp[i].dia/2 - loc.y, dotTemp[i].dia, dotTemp[i].dia), false);
			g2d.fill(path);
		}
		
		//Draw maelstroms
		Maelstrom[] maelTemp;
		synchronized (maelstroms) {
			maelstroms.toArray(maelTemp = new Maelstrom[maelstroms.size()]);
		}
		
		g2d.setColor(dotColors[1]);
		for (int i = 0; i < maelTemp.length; i++) {
			path.reset();
			path.append(new Ellipse2D.Double(maelTemp[i].x - maelTemp[i].dia/2 - loc.x, maelTemp[i].y - maelTemp[i].dia/2 - loc.y, maelTemp[i].dia, maelTemp[i].dia), false);
			g2d.fill(path);
			path.reset();
			// The outline marks the pull radius; the filled circle is the maelstrom's body.
			path.append(new Ellipse2D.Double(maelTemp[i].x - maelTemp[i].radius - loc.x, maelTemp[i].y - maelTemp[i].radius - loc.y, maelTemp[i].radius*2, maelTemp[i].radius*2), false);
			g2d.draw(path);
		}

		//Draw game borders
		g2d.setColor(new Color(80, 80, 80));
		g2d.fillRect(0, 0, 7, getHeight());
		g2d.fillRect(getWidth() - 7, 0, 7, getHeight());
		g2d.fillRect(0, 0, getWidth(), 7);
		g2d.fillRect(0, getHeight() - 7, getWidth(), 7);
		
		//Data
		String nDots = "Number of dots: " + dots.size();
		// Measures only the time this paint call has taken so far, not the game loop.
		String updateMs = "Update ms: " + ((System.nanoTime() - start)/1000000D);
		FontMetrics fm = g2d.getFontMetrics();
		Rectangle2D nDotsBounds = fm.getStringBounds(nDots, g);
		Rectangle2D updateMsBounds = fm.getStringBounds(updateMs, g);
		int pad = 5;
		// Box width is the wider text plus padding on both sides; its height stacks three paddings
		// and the two text heights.
		Rectangle2D sBounds = new Rectangle2D.Double(0,
				0,
				pad + (nDotsBounds.getWidth() > updateMsBounds.getWidth() ? nDotsBounds.getWidth() : updateMsBounds.getWidth()) + pad,
				pad + nDotsBounds.getHeight() + pad + updateMsBounds.getHeight() + pad);
		g2d.setColor(new Color(50, 50, 150, 150));
		g2d.fillRoundRect(7, 7, (int)Math.rint(sBounds.getWidth()), (int)Math.rint(sBounds.getHeight()), pad * 2, pad * 2);
		g2d.setColor(new Color(50, 50, 150));
		g2d.drawRoundRect(7, 7, (int)Math.rint(sBounds.getWidth()), (int)Math.rint(sBounds.getHeight()), pad * 2, pad * 2);
		g2d.setColor(Color.WHITE);
		// Each baseline sits one padding plus the font's maximum ascent below the previous one.
		int sY = 7 + pad + fm.getMaxAscent();
		g2d.drawString(nDots, 7 + pad, sY);
		sY += pad + fm.getMaxAscent();
		g2d.drawString(updateMs, 7 + pad, sY);
	}
	
	public double getSpawnRate() {
		return spawnRate;
	}
	
	/**
	 * Negative rates are clamped to 0, which the spawner treats as no spawning.
	 */
	public void setSpawnRate(double rate) {
		if (rate < 0)
			rate = 0;
		
		spawnRate = rate;
	}
	
	public boolean getOnlyInView() {
		return onlyInView;
	}
	
	/**
	 * Turning it on re-reads the panel's on-screen rectangle at once, without waiting for a move
	 * or resize event. Turning it off widens the play area to all screens.
	 */
	public void setOnlyInView(boolean inView) {
		onlyInView = inView;
		synchronized (gameBounds) {
			if (inView) {
				gameBounds.setBounds(this.getBounds());
				gameBounds.setLocation(this.getLocationOnScreen());
			} else
				gameBounds.setBounds(screenBounds);
		}
	}
	
	/**
	 * Holds the position in screen pixels, the diameter, the speed in px/s with heading rad in
	 * radians, and the matching velocity components.
	 */
	private class Dot {
		double x = 0;
		double y = 0;
		double dia = 0;
		double vel = 0;
		double rad = 0;
		double xvel = 0;
		double yvel = 0;
	}
	
	/**
	 * Copies every field of the dot it is built from; radius is the distance within which it pulls
	 * dots.
	 */
	private class Maelstrom extends Dot {
		public Maelstrom(Dot dot) {
			super();
			this.x = dot.x;
			this.y = dot.y;
			this.dia = dot.dia;
			this.vel = dot.vel;
			this.rad = dot.rad;
			this.xvel = dot.xvel;
			this.yvel = dot.yvel;
		}
		
		double radius = 0;
	}
}
