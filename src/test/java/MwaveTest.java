/*
 * JUnit tests that host Mwave the way an applet container would and then check what it reads and
 * draws. start() builds the parameter map and an AppletStub, places the applet in a 1000x700 Frame
 * and calls init(). open() and sample() choose the record: open() writes bytes made by rec() into
 * a temp directory, and sample() uses the shipped file. Tests call the listener methods directly,
 * paint with draw() and inspect pixels with has() and dark(). Every Frame is kept in `frames` and
 * disposed after each test. rec(), tag() and write() share the static buffer `o`, which rec()
 * replaces on each call.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Frame;
import java.awt.event.AdjustmentEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/*************************************************
** Mwave driven as its host drives it: parameters,
** a document base, a window, mouse and scroll events
*************************************************/
class MwaveTest {

	/**
	 * Resolved against the working directory, so the sample tests need web/sample.mwf under the
	 * directory the tests run from.
	 */
	static final File WEB = new File("web").getAbsoluteFile();	// the shipped sample
	static final int[] NONE = {};
	/**
	 * getRGB() on a TYPE_INT_RGB image reports alpha as 0xFF, so an exact comparison with
	 * Color.BLUE.getRGB() matches pure blue pixels.
	 */
	static final int BLUE = Color.BLUE.getRGB();

	/**
	 * JUnit gives each test a fresh directory; open() overwrites t.mwf in it on every call.
	 */
	@TempDir
	File dir;

	/**
	 * A test may open several applets; each window is recorded so close() can dispose all of them.
	 */
	List<Frame> frames = new ArrayList<Frame>();

	@AfterEach
	void close() {
		for (int i = 0; i < frames.size(); ++i) frames.get(i).dispose();
	}

	/*************************************************
	** Host: the applet in a 1000x700 window, then init()
	*************************************************/
	Mwave start(final File base, String file, String... params) throws Exception {
		// MFER always names the file; each extra string is split at its first '=', so
		// "FILTER=40/FIR" maps FILTER to "40/FIR". A later duplicate name replaces an earlier one,
		// and a string with no '=' makes substring throw.
		final Map<String, String> p = new HashMap<String, String>();
		p.put("MFER", file);
		for (int i = 0; i < params.length; ++i) {
			int n = params[i].indexOf('=');
			p.put(params[i].substring(0, n), params[i].substring(n + 1));
		}
		// Every method of this context returns null, so the applet gets a context that does
		// nothing.
		final AppletContext context = (AppletContext) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class[] { AppletContext.class },
				new InvocationHandler() {
					public Object invoke(Object o, Method m, Object[] a) { return null; }
				});
		Mwave m = new Mwave();
		// The document base and code base are both the record's directory as a file: URL, and
		// parameters come only from the map.
		m.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() {
				try { return base.toURI().toURL(); } catch (Exception e) { throw new RuntimeException(e); }
			}
			public URL getCodeBase() { return getDocumentBase(); }
			public String getParameter(String name) { return p.get(name); }
			public AppletContext getAppletContext() { return context; }
			public void appletResize(int w, int h) { }
		});
		// Creating a Frame throws HeadlessException without a display, so these tests need one.
		Frame f = new Frame();
		frames.add(f);
		// A null layout keeps the 1000x700 bounds set below from being changed by a layout
		// manager.
		f.setLayout(null);
		f.add(m);
		m.setBounds(0, 0, 1000, 700);
		m.setVisible(false);	// no repaint from other threads: the tests paint
		// addNotify() creates the native peers before init(), so init() runs in a displayable
		// component with its size, parameters and document base already set.
		f.addNotify();
		m.init();
		return m;
	}

	Mwave open(byte[] file, String... params) throws Exception {
		Files.write(new File(dir, "t.mwf").toPath(), file);
		return start(dir, "t.mwf", params);
	}

	Mwave sample(String... params) throws Exception {
		return start(WEB, "sample.mwf", params);
	}

	/** What the host shows after update() */
	static BufferedImage draw(Mwave m) {
		// The image is the applet's current size, so after setSize() the drawing is checked at the
		// new size.
		BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
		m.update(img.getGraphics());
		return img;
	}

	/**
	 * Scans the half-open rectangle [x0,x1) by [y0,y1) for an exact RGB match and returns false
	 * for an empty rectangle.
	 */
	static boolean has(BufferedImage img, int rgb, int x0, int y0, int x1, int y1) {
		for (int x = x0; x < x1; ++x)
			for (int y = y0; y < y1; ++y)
				if (img.getRGB(x, y) == rgb) return true;
		return false;
	}

	static boolean dark(BufferedImage img, int x0, int y0, int x1, int y1) {
		for (int x = x0; x < x1; ++x)
			for (int y = y0; y < y1; ++y) {
				Color c = new Color(img.getRGB(x, y));
				// Any pixel with red, green and blue all below 100 counts as ink, so traces are
				// found whatever their exact colour.
				if (c.getRed() < 100 && c.getGreen() < 100 && c.getBlue() < 100) return true;
			}
		return false;
	}

	static MouseEvent mouse(Mwave m, int id, int x, int y, int clicks) {
		// Modifiers and time are 0 and the event is no popup trigger; `clicks` is the click count,
		// so 2 makes a double click.
		return new MouseEvent(m, id, 0, 0, x, y, clicks, false);
	}

	static void click(Mwave m, int x, int y, int clicks) {
		// The listener is called directly, not through the event queue, so its effect is complete
		// before the next line.
		m.mouseClicked(mouse(m, MouseEvent.MOUSE_CLICKED, x, y, clicks));
	}

	/**
	 * Only a press and one drag are sent, with no release, so positions are asserted while the
	 * drag is still in progress.
	 */
	static void drag(Mwave m, int x0, int y0, int x1, int y1) {
		m.mousePressed(mouse(m, MouseEvent.MOUSE_PRESSED, x0, y0, 1));
		m.mouseDragged(mouse(m, MouseEvent.MOUSE_DRAGGED, x1, y1, 1));
	}

	/*************************************************
	** MFER bytes: root settings (interval 2 ms, 5 uV,
	** Maker^Model), lead codes in attribute blocks,
	** `extra` tags, then samples block by block
	*************************************************/
	static ByteArrayOutputStream o;

	static void write(int... v) {
		// ByteArrayOutputStream keeps only the low 8 bits of each int, so values such as 0xFD give
		// one byte each.
		for (int i = 0; i < v.length; ++i) o.write(v[i]);
	}

	/**
	 * The length is one byte holding the value count, so a tag can carry at most 255 values.
	 */
	static void tag(int t, int... v) {
		o.write(t);
		o.write(v.length);
		write(v);
	}

	/** A text tag */
	static int[] text(int t, String s) {
		// The array holds tag, length and then the low byte of each char; text(0x17,
		// "Maker^Model") gives {0x17, 11, 'M', ...}.
		int[] v = new int[s.length() + 2];
		v[0] = t;
		v[1] = s.length();
		for (int i = 0; i < s.length(); ++i) v[i + 2] = s.charAt(i);
		return v;
	}

	static byte[] rec(boolean little, int block, int[] leads, int[] extra, short[]... ch) {
		o = new ByteArrayOutputStream();
		// Byte order flag: 1 for little-endian, 0 for big-endian; badRecordings shows that 2 is
		// refused.
		tag(0x01, little ? 1 : 0);
		tag(0x08, 1);
		tag(0x05, leads.length);
		tag(0x0B, 1, 0xFD, 2);	// 2 * 10^-3 s
		tag(0x0C, 0, 0xFA, 5);	// 5 * 10^-6 V
		tag(0x04, block);
		// The block count is samples / block, so 500 samples in blocks of 100 give 5, and any
		// remainder is not counted.
		tag(0x06, ch[0].length / block);
		// 0 is the data type the reader accepts; badRecordings shows that 1 gives "Only signed 16
		// bits supported".
		tag(0x0A, 0);
		write(text(0x17, "Maker^Model"));
		// Extra tags follow the root settings, so a repeated tag here overrides them: {0x06, 1, 4}
		// cuts the block count to 4.
		write(extra);
		for (int i = 0; i < leads.length; ++i) {
			// One attribute tag per channel: channel number i and length 3, enclosing the 3-byte
			// lead code tag. Codes must fit in one byte.
			o.write(0x3F); o.write(i); o.write(3);
			tag(0x09, leads[i]);
		}
		// Data length in bytes: 2 leads × 500 samples × 2 bytes = 2000.
		int n = leads.length * ch[0].length * 2;
		// 0x83 is followed by a three-byte length, written from high byte to low.
		o.write(0x1E); o.write(0x83); o.write(n >> 16); o.write(n >> 8); o.write(n);
		// Samples are interleaved by block. With block 100 and two channels the order is
		// ch0[0..99], ch1[0..99], ch0[100..199], and so on. Every channel is taken to have the
		// length of ch[0].
		for (int b = 0; b < ch[0].length / block; ++b)
			for (int c = 0; c < ch.length; ++c)
				for (int j = b * block; j < (b + 1) * block; ++j) {
					// The shift sign-extends a negative short, and the mask keeps just one byte.
					int hi = ch[c][j] >> 8 & 0xff, lo = ch[c][j] & 0xff;
					o.write(little ? lo : hi);
					o.write(little ? hi : lo);
				}
		// End tag with zero length closes the record.
		o.write(0x80); o.write(0);
		return o.toByteArray();
	}

	/**
	 * Big-endian, 100-sample blocks and no extra tags.
	 */
	static byte[] rec(int[] leads, short[]... ch) {
		return rec(false, 100, leads, NONE, ch);
	}

	/** `len` samples of `v`, with `spike` at `at` */
	static short[] flat(int len, int v, int at, int spike) {
		// flat(500, 0, 100, 1000) is all zeros except 1000 at index 100; flat(v) puts its "spike"
		// of v at 0, so it is constant.
		short[] s = new short[len];
		for (int i = 0; i < len; ++i) s[i] = (short) (i == at ? spike : v);
		return s;
	}

	static short[] flat(int v) {
		return flat(500, v, 0, v);
	}

	/** Lead I at `at`, the filter fed from `from` on */
	static short filtered(Mwave m, int from, int at) {
		// The GetECG instance needs an enclosing Mwave. Samples are read in order from `from` to
		// `at` and only the last is returned, so any state it keeps between calls is built from
		// those samples.
		Mwave.GetECG ch = m.new GetECG(1);
		short v = 0;
		for (int i = from; i <= at; ++i) v = ch.Wavedata(i);
		return v;
	}

	static int[] leads(Mwave m) {
		// chnLead[0] holds the count and the lead codes start at index 1; {3, a, b, c, ...} gives
		// {a, b, c}.
		int[] l = new int[m.chnLead[0]];
		System.arraycopy(m.chnLead, 1, l, 0, l.length);
		return l;
	}

	/*************************************************
	** The jobs
	*************************************************/
	@Test
	void opensTheSampleAndDrawsItsLeads() throws Exception {
		Mwave m = sample();
		assertEquals(8, m.rootFrame.chn);
		assertEquals(2f, m.rootFrame.sampling);
		assertEquals(2.5f, m.rootFrame.resolution, 1e-6);
		assertEquals("Synthetic ECG", m.rootFrame.manufacture);
		assertEquals("Filter:0.05-150Hz", m.rootFrame.filter);
		assertEquals(Mwave.MWF_ECG12_V6, m.getFrame(7).lead);
		assertEquals(5000, m.getFrame(7).ECG.length);
		BufferedImage img = draw(m);
		assertFalse(m.errorInd, m.errorText);
		assertTrue(dark(img, 30, 50, 480, 110));	// lead I
		assertTrue(dark(img, 520, 450, 980, 500));	// V6
	}

	@Test
	void defaultLeadsDeriveTheLimbLeadsThenTheOthers() throws Exception {
		Mwave m = sample();
		assertArrayEquals(new int[] { 1, 2, 61, 62, 63, 64, 3, 4, 5, 6, 7, 8 }, leads(m));
		// The lead area height follows the row count: 6 rows of the default layout give 7 × 80 =
		// 560, and ROWS=3 gives 4 × 80 = 320.
		assertEquals(7 * 80, m.winHeight);
	}

	@Test
	void threeRowsMakeFourColumns() throws Exception {
		Mwave m = sample("ROWS=3");
		BufferedImage img = draw(m);
		assertEquals(4 * 80, m.winHeight);
		// dispWidth is (1000 - 20) / 2 = 490, so each of the four columns is 244 wide and the gray
		// lines fall at x = 264, 508 and 752.
		int columnWidth = m.dispWidth / 2 - 1;
		for (int i = 1; i <= 3; ++i)	// column lines
			assertEquals(new Color(160, 160, 160).getRGB(), img.getRGB(20 + columnWidth * i, 310));
	}

	@Test
	void startPenAndSmoothing() throws Exception {
		Mwave m = sample("START=1000", "SMOOTH=1");
		// With a 2 ms interval, START=1000 gives sample 500.
		assertEquals(500, m.startPoint);
		assertEquals(1.5, m.penWidth);
		assertTrue(dark(draw(m), 30, 50, 480, 110));
		assertEquals(3, sample("PEN=3").pWidth);
	}

	@Test
	void hiCutLabelTurnsTheFilterOnAndOff() throws Exception {
		Mwave m = open(rec(new int[] { 1, 2 }, flat(500, 0, 100, 1000), flat(0)), "FILTER=40/FIR");
		assertEquals(40.0, m.frequency);
		assertTrue(m.FIR);
		// A click on the filter label toggles HiCut; a second click on the same point turns it
		// off.
		click(m, m.flPos.x + 10, 10, 1);
		assertTrue(m.HiCut);
		short v = filtered(m, 90, 100);
		assertTrue(v > 0 && v < 1000, "filtered " + v);
		click(m, m.flPos.x + 10, 10, 1);
		assertFalse(m.HiCut);
		// With HiCut off, the raw spike of 1000 comes back unchanged.
		assertEquals(1000, m.new GetECG(1).Wavedata(100));
	}

	@Test
	void calibrationStripStepsTheSensitivity() throws Exception {
		Mwave m = sample();
		int[] steps = { 2, 0, 1 };	// 20, 5, 10 mm/mV
		for (int i = 0; i < 3; ++i) {
			// The strip starts at 10 mm/mV (index 1), so clicks cycle 20, 5, 10.
			click(m, 5, 100, 1);
			assertEquals(steps[i], m.sense);
		}
	}

	@Test
	void doubleClickMagnifiesALeadAndGoesBack() throws Exception {
		Mwave m = sample();
		click(m, 100, 170, 2);
		assertEquals(2, m.dispMode);
		assertEquals(1, m.magnifyCHN);		// II
		// Five samples per pixel from the left margin at x = 20: (100 - 20) × 5 = 400.
		assertEquals((100 - 20) * 5, m.startPoint);
		assertFalse(m.errorInd, m.errorText);
		assertTrue(dark(draw(m), 30, 0, 980, m.winHeight));
		click(m, 100, 170, 2);
		assertEquals(1, m.dispMode);
	}

	@Test
	void caliperMeasuresAndItsBarMovesIt() throws Exception {
		Mwave m = sample();
		// A 50-pixel span is 250 samples, or 500 ms at 2 ms each, which gives HR 60000 / 500 =
		// 120, as labelled below.
		drag(m, 100, 300, 150, 300);
		assertEquals(100, m.bsPos.x);
		assertEquals(150, m.rfPos.x);
		BufferedImage img = draw(m);
		assertTrue(has(img, BLUE, 20, 298, 480, 302));	// ruler bar
		assertTrue(has(img, new Color(255, 255, 192).getRGB(), 160, 320, 200, 330));	// "500ms, HR:120"
		// Dragging on the bar shifts both ends by one amount and keeps the 50-pixel width, leaving
		// the right end at the pointer (140) and the left at 90.
		drag(m, 120, 302, 140, 302);	// on the bar
		assertTrue(m.dragMode);
		assertEquals(90, m.bsPos.x);
		assertEquals(140, m.rfPos.x);
	}

	@Test
	void rulerInTheMagnifiedView() throws Exception {
		Mwave m = sample();
		click(m, 100, 170, 2);
		drag(m, 200, 100, 300, 150);
		BufferedImage img = draw(m);
		assertEquals(BLUE, img.getRGB(200, 30));
		assertEquals(BLUE, img.getRGB(300, 30));
		click(m, 100, 170, 2);
		// A click in the overview strip below the leads moves the start near the end of the
		// record, so the next ruler extends past the last sample.
		click(m, 900, m.winHeight + 50, 1);	// near the record's end
		click(m, 100, 170, 2);
		drag(m, 200, 100, 900, 150);	// past its last sample
		assertEquals(BLUE, draw(m).getRGB(900, 30));
	}

	@Test
	void overallViewMovesTheDisplay() throws Exception {
		Mwave m = sample();
		draw(m);
		int y = m.winHeight + 50;
		click(m, 300, y, 1);
		// The x position is scaled over the strip width to the record's 5000 samples; a drag keeps
		// following the pointer to x = 600.
		assertEquals(300 * 5000 / m.subWinWidth, m.startPoint);
		drag(m, 500, y, 600, y);
		assertEquals(600 * 5000 / m.subWinWidth, m.startPoint);
	}

	@Test
	void scrollBarScrollsTheRecord() throws Exception {
		Mwave m = sample("SUBWIN=OFF");
		draw(m);
		// With SUBWIN=OFF a scrollbar spans the 5000 samples, and a TRACK value becomes startPoint
		// directly.
		assertEquals(5000, m.ECGScrollbar.getMaximum());
		m.adjustmentValueChanged(new AdjustmentEvent(m.ECGScrollbar,
				AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 1200));
		assertEquals(1200, m.startPoint);
	}

	@Test
	void tipShowsAfterASecondAndGoes() throws Exception {
		Mwave m = sample();
		// start() must run for the tip to appear and vanish by time; stop() in finally ends it
		// even when an assertion fails.
		m.start();
		try {
			m.mouseMoved(mouse(m, MouseEvent.MOUSE_MOVED, 5, 100, 0));
			Thread.sleep(1700);
			assertTrue(m.tsMode);
			assertTrue(has(draw(m), new Color(255, 255, 192).getRGB(), 5, 85, 100, 100));	// "Change sensitivity"
			m.tsTime = 21;	// ten seconds on
			Thread.sleep(1200);
			assertFalse(m.tsMode);
		} finally {
			m.stop();
		}
	}

	@Test
	void missingFileShowsTheErrorInRed() throws Exception {
		Mwave m = start(dir, "none.mwf");
		// errorText holds the exception's toString(), and the message is drawn in red.
		assertTrue(m.errorText.startsWith("java.io.FileNotFoundException"), m.errorText);
		assertTrue(has(draw(m), Color.RED.getRGB(), 0, 0, 1000, 700));
	}

	@Test
	void drawingFollowsAResize() throws Exception {
		Mwave m = sample();
		draw(m);
		m.setSize(800, 600);
		BufferedImage img = draw(m);
		assertEquals(800, m.d.width);
		// Sizes are recomputed when painting: (800 - 20) / 2 = 390.
		assertEquals((800 - 20) / 2, m.dispWidth);
		assertTrue(dark(img, 410, 450, 780, 500));	// V6 in the narrower right column
	}

	/*************************************************
	** Hi-cut filter
	*************************************************/
	@Test
	void firHiCutUsesAllSixteenTapsAtALowCutOff() throws Exception {
		Mwave m = open(rec(new int[] { 1, 2 }, flat(500, 0, 100, 1000), flat(0)), "FILTER=10/FIR");
		click(m, m.flPos.x + 10, 10, 1);
		draw(m);
		assertFalse(m.errorInd, m.errorText);
		// At a 10 Hz cut-off the FIR filter uses all 16 taps.
		assertEquals(16, m.new GetECG(1).cmax);
		short v = filtered(m, 80, 100);
		assertTrue(v > 0 && v < 1000, "filtered " + v);
	}

	@Test
	void manufacturerEndsWithinTheRightMargin() throws Exception {
		Mwave m = open(rec(false, 100, new int[] { 1, 2, 3 }, text(0x17, "Little Endian Co^X"),
				flat(0), flat(0), flat(0)));
		// Only the part before '^' is kept as the manufacturer.
		assertEquals("Little Endian Co", m.rootFrame.manufacture);
		BufferedImage img = draw(m);
		// The rightmost gray pixel in the 30 rows above winHeight must lie past 900 but inside the
		// 20-pixel right margin.
		int right = 0;	// the name's right end, as drawn in gray
		for (int x = 0; x < 1000; ++x)
			if (has(img, Color.GRAY.getRGB(), x, m.winHeight - 30, x + 1, m.winHeight)) right = x;
		assertTrue(right > 900 && right < 1000 - 20, "right end " + right);
	}

	/*************************************************
	** MFER reading
	*************************************************/
	@Test
	void readsSamplesBlockByBlockInEitherByteOrder() throws Exception {
		short[][] ch = new short[2][500];
		// The values reach -18463 and 18464, so both bytes of each sample are exercised, in both
		// byte orders.
		for (int k = 0; k < 500; ++k) {
			ch[0][k] = (short) (-37 * k);
			ch[1][k] = (short) (37 * k + 1);
		}
		for (int e = 0; e < 2; ++e) {
			Mwave m = open(rec(e == 1, 100, new int[] { 1, 7 }, NONE, ch));
			assertEquals(2f, m.rootFrame.sampling);	// given as interval
			assertEquals(5f, m.rootFrame.resolution, 1e-6);
			assertEquals("Maker", m.rootFrame.manufacture);
			assertEquals(Mwave.MWF_ECG12_V5, m.getFrame(1).lead);
			assertArrayEquals(ch[0], m.getFrame(0).ECG);
			assertArrayEquals(ch[1], m.getFrame(1).ECG);
		}
		// The record holds 5 blocks but the repeated tag declares 4, and the first 400 samples
		// must still read correctly.
		Mwave m = open(rec(false, 100, new int[] { 1, 7 }, new int[] { 0x06, 1, 4 }, ch));	// more samples than 4 blocks
		assertFalse(m.errorInd, m.errorText);
		assertEquals(ch[0][399], m.getFrame(0).ECG[399]);
		// A block count given inside lead I's attribute block must also draw without error.
		m = open(rec(false, 100, new int[] { 1, 7 }, new int[] { 0x3F, 0, 3, 0x06, 1, 4 }, ch));	// 4 blocks in lead I
		draw(m);
		assertFalse(m.errorInd, m.errorText);
	}

	@Test
	void skipsOtherTagsAndTakesSamplingAsFrequency() throws Exception {
		int[] extra = { 0x1A, 3, 'a', 'b', 'c',	// patient name
				0x5F, 0x81, 0x01, 2, 9, 9,			// extended tag
				0x0B, 3, 0, 0, 200 };				// 200 Hz
		Mwave m = open(rec(false, 100, new int[] { 1, 2 }, extra, flat(3), flat(4)));
		// A root sampling of 200 Hz is stored as a 5 ms interval (1000 / 200); the other tags must
		// be skipped.
		assertEquals(5f, m.rootFrame.sampling);
		assertEquals(Mwave.MWF_ECG12_2, m.getFrame(1).lead);
		assertEquals(4, m.getFrame(1).ECG[499]);
	}

	@Test
	void badRecordingsShowTheirError() throws Exception {
		int[][] bad = { { 0x01, 1, 2 }, { 0x0A, 1, 1 }, { 0x08, 1, 2 }, { 0x06, 1, 50 },
				{ 0x3F, 9, 3, 0x09, 1, 1 } };
		String[] text = { "Endian error", "Only signed 16 bits supported",
				"This waveform is not supported", "Waveform length error", "Attribute channel error" };
		for (int i = 0; i < bad.length; ++i) {
			Mwave m = open(rec(false, 100, new int[] { 1, 2 }, bad[i], flat(0), flat(0)));
			// Each bad tag overrides one root or attribute setting, for example 50 blocks of 100
			// against only 500 samples, or channel 9 of 2; the message keeps its exception prefix.
			assertEquals("java.lang.Exception: " + text[i], m.errorText);
			assertTrue(has(draw(m), Color.RED.getRGB(), 0, 0, 1000, 700));
		}
	}

	/*************************************************
	** Lead choice
	*************************************************/
	@Test
	void recordedLimbLeadsTwelveAtMostAndChnList() throws Exception {
		short[] z = flat(0);
		Mwave m = open(rec(new int[] { 3, 61, 2, 1 }, z, z, z, z));
		// Recorded leads 1, 2, 3 and 61 all appear and nothing is derived.
		assertArrayEquals(new int[] { 61, 2, 1, 3 }, leads(m));	// nothing derived
		short[][] zs = new short[11][];
		java.util.Arrays.fill(zs, z);
		m = open(rec(new int[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 11, 12 }, zs));
		// Of 11 recorded leads at most 12 are shown, including the derived ones, in the default
		// order.
		assertArrayEquals(new int[] { 1, 2, 61, 62, 63, 64, 3, 4, 5, 6, 7, 8 }, leads(m));
		m = open(rec(new int[] { 1, 2, 3 }, z, z, z), "CHN=@3, ii ,-aVR,V9R,3");
		// Names are trimmed and case-insensitive, and '-' negates a code: "@3" gives code 3, "3"
		// gives 61, and "-aVR" gives -62.
		assertArrayEquals(new int[] { 3, 2, -62, 69, 61 }, leads(m));
		m = open(rec(new int[] { 1, 10 }, z, z));	// a lead code without a name
		draw(m);
		assertFalse(m.errorInd, m.errorText);
	}

	/*************************************************
	** Derived leads and the IIR hi-cut
	*************************************************/
	@Test
	void derivesLimbLeadsFromIAndII() throws Exception {
		Mwave m = open(rec(new int[] { 1, 2 }, flat(500, 0, 50, 1000), flat(300)));
		int[] lead = { 61, 62, 63, 64, -62 };	// III, aVR, aVL, aVF, -aVR
		// With I = 1000 and II = 300: III = II - I = -700, aVR = -(I + II) / 2 = -650, aVL = I -
		// II / 2 = 850, aVF = II - I / 2 = -200.
		int[] value = { -700, -650, 850, -200, 650 };
		for (int i = 0; i < lead.length; ++i)
			assertEquals(value[i], m.new GetECG(lead[i]).Wavedata(50));
		click(m, m.flPos.x + 10, 10, 1);	// 30 Hz IIR
		short v = filtered(m, 0, 50);
		assertTrue(v > 0 && v < 1000, "filtered " + v);
		m = open(rec(new int[] { 1, 3 }, flat(0), flat(0)), "CHN=V1,III");	// no lead II
		draw(m);
		assertFalse(m.errorInd, m.errorText);
	}

	/*************************************************
	** Double-click: the lead under the mouse
	*************************************************/
	@Test
	void doubleClickPicksTheLeadInEachLayout() throws Exception {
		Mwave m = open(rec(new int[] { 3, 4, 5 }, flat(0), flat(0), flat(0)));
		// A click below the last row of a single column picks that last lead.
		click(m, 100, 300, 2);	// below the last of one column
		assertEquals(2, m.magnifyCHN);
		m = sample();
		click(m, 600, 170, 2);	// second row of the right column
		assertEquals(7, m.magnifyCHN);
		// Second row of the right column is lead index 6 + 1 = 7, and time starts again from x =
		// 514.
		assertEquals((600 - 514) * 5, m.startPoint);
		m = sample("ROWS=3");
		click(m, 800, 170, 2);	// second row of the fourth column
		assertEquals(10, m.magnifyCHN);
		// In the four-column layout, second row of column four is 3 × 3 + 1 = 10; time runs on
		// across columns from x = 20.
		assertEquals((800 - 20) * 5, m.startPoint);	// columns follow one another in time
		click(m, 800, 170, 2);
		click(m, 800, 300, 2);	// below its third row
		assertEquals(11, m.magnifyCHN);
		draw(m);
		assertFalse(m.errorInd, m.errorText);
		short[] z = flat(0);	// eight recorded leads, none derived
		m = open(rec(new int[] { 1, 2, 61, 62, 63, 64, 3, 4 }, z, z, z, z, z, z, z, z));
		// A blank slot falls back to the column's last lead.
		click(m, 600, 500, 2);	// blank slot of the right column
		assertEquals(7, m.magnifyCHN);
		draw(m);
		assertFalse(m.errorInd, m.errorText);
	}
}
