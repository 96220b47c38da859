import java.applet.Applet;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;

/**
 * Implements Runnable for the tip timer and registers itself as its own mouse and scrollbar
 * listener, so all interaction state lives in the fields below and every handler ends in a
 * repaint.
 */
public class Mwave extends Applet
										implements Runnable, MouseListener,  MouseMotionListener, AdjustmentListener
{

	// MFER Waveform form class
	// LEAD code define

	static final short MWF_ECG12_1 = 1;
	static final short MWF_ECG12_2 = 2;
	static final short MWF_ECG12_V1 = 3;
	static final short MWF_ECG12_V2 = 4;
	static final short MWF_ECG12_V3 = 5;
	static final short MWF_ECG12_V4 = 6;
	static final short MWF_ECG12_V5 = 7;
	static final short MWF_ECG12_V6 = 8;
	static final short MWF_ECG12_V7 = 9;
	static final short MWF_ECG12_V3R = 11;
	static final short MWF_ECG12_V4R = 12;
	static final short MWF_ECG12_V5R = 13;
	static final short MWF_ECG12_V6R = 14;
	static final short MWF_ECG12_V7R = 15;
	static final short MWF_ECG12_3 = 61;
	static final short MWF_ECG12_aVR = 62;
	static final short MWF_ECG12_aVL = 63;
	static final short MWF_ECG12_aVF = 64;
	static final short MWF_ECG12_V8 = 66;
	static final short MWF_ECG12_V9 = 67;
	static final short MWF_ECG12_V8R = 68;
	static final short MWF_ECG12_V9R = 69;

	/**
	 * Parallel to leadName: the name at index i belongs to the code at index i. The negated aVR
	 * code stands for the inverted aVR lead that GetECG derives. The last three entries repeat the
	 * codes of I, II and III so that the CHN parameter also accepts 1, 2 and 3; getLeadName stops
	 * before them, so on screen those leads keep the names I, II and III.
	 */
	protected static final int leadCode[] = {
		MWF_ECG12_1, MWF_ECG12_2, MWF_ECG12_V1, MWF_ECG12_V2, MWF_ECG12_V3, MWF_ECG12_V4,
			MWF_ECG12_V5, MWF_ECG12_V6, MWF_ECG12_V7,
			MWF_ECG12_V3R, MWF_ECG12_V4R, MWF_ECG12_V5R, MWF_ECG12_V6R, MWF_ECG12_V7R,
			MWF_ECG12_3, MWF_ECG12_aVR, MWF_ECG12_aVL, MWF_ECG12_aVF, MWF_ECG12_V8, MWF_ECG12_V9,
			MWF_ECG12_V8R, MWF_ECG12_V9R,
			-MWF_ECG12_aVR, MWF_ECG12_1, MWF_ECG12_2, MWF_ECG12_3
	};
	protected static final String leadName[] = {
		"I", "II", "V1", "V2", "V3", "V4", "V5", "V6", "V7",
			"V3R", "V4R", "V5R", "V6R", "V7R",
			"III", "aVR", "aVL", "aVF", "V8", "V9", "V8R", "V9R",
			"-aVR", "1", "2", "3"
	};

	// Input file
	String mferFile;

	// Display parameter
	protected int magnify;			// Expansion ratio
	/**
	 * sense picks the gain in microvolts per millimetre used by drawWaveform and the caliper
	 * readout; clicks on the calibration strip cycle it 0, 1, 2, 0.
	 */
	int sense;						// Sensitivity (0=200uV, 1=100uV, 2=50uV)
	/**
	 * Half of the space right of the calibration strip: an 800-pixel-wide applet at magnify 4
	 * gives (800 - 16 - 4) / 2 = 390 pixels, so two columns of leads fit side by side.
	 */
	protected int dispWidth;		// The body width of the ECG
	/**
	 * Only modes 1 and 2 are drawn by ECGpaint; double clicks in mouseClicked switch between them.
	 */
	short dispMode;					// 0: initial, 1: body, 2: Expand
	/**
	 * init turns any ROWS value other than 3 into 6.
	 */
	protected int dispECGmode;		// 3: Of three, 6: Of six

	/**
	 * Rows are chnHeight * magnify pixels apart, 80 pixels at magnify 4, and each baseline sits at
	 * a multiple of that.
	 */
	protected final int chnHeight = 20; // Height of each ECG (mm)
	protected int calWidth;			// Width of the calibration area on the left end
	protected int winHeight;		// Height of the ECG body
	protected final int subWinHeight = 100; // Height of over-all display
	protected int subWinWidth;		// Width of over-all display

	/**
	 * Index into chnLead after its count slot, so chnLead[subCHN + 1] is the lead drawn in the
	 * over-all strip.
	 */
	protected int subCHN;			// Channels to be displayed in an over-all
	/**
	 * Held as a sample index: init converts the START milliseconds, and the scrollbar, clicks and
	 * drags all store sample numbers here.
	 */
	protected int startPoint;		// Overall display start position
	protected boolean HiCut;		// Filter ON/OFF
	protected double frequency;		// Cutoff frequency
	/**
	 * Also the anchor of the hit box that mouseClicked and the tips use for toggling HiCut: 80
	 * pixels wide and reaching up to y = flPos.y.
	 */
	Point flPos = new Point(0, 0);	// Hi-Cut Filter display position
	protected boolean FIR = false;	// FIR filter

	// Calipers and rulers
	protected Point bsPos = new Point(-1, -1);	// Start position
	/**
	 * An x of -1 marks a caliper or ruler end as unset; paint draws nothing until both ends are
	 * set.
	 */
	protected Point rfPos = new Point(-1, -1);	// 終了位置
	/**
	 * True while the whole caliper is being moved rather than having its end stretched.
	 */
	protected boolean dragMode;		// In the dragging

	// Other
	protected Image ECGimage;		// Off-screen image of ECG
	protected Graphics eg; 			// For off-screen
	protected Dimension d;			// 描画エリアサイズ
	/**
	 * An index like subCHN: the lead shown in the expanded view is chnLead[magnifyCHN + 1].
	 */
	protected int magnifyCHN; 		// Magnified channel

	protected double penWidth; 		// ECG line width
	/**
	 * Integer form of penWidth for the grayscale renderer, which splits it into pixels above and
	 * below the trace.
	 */
	protected int pWidth; 			// ECG line width

	protected final int baseWidth = 5; // Baseline width when amplified
	protected final int lineLength = 30; 	// Length of each line of the scale stylus

	/**
	 * Slot 0 holds the number of leads chosen and slots 1 to 12 their lead codes, in drawing
	 * order.
	 */
	protected int[] chnLead;		// Lead list
	/**
	 * When false, the next update skips rebuilding the off-screen image and only repaints the
	 * overlays; update sets it back to true.
	 */
	protected boolean redraw = true;// For updating screen or not
	/**
	 * Values 0 and 2 select the grayscale column renderer in drawWaveform, and other values the
	 * anti-aliased polyline; the over-all strip draws min/max bars for values up to 1.
	 */
	protected int smMode; 			// Smoothing mode (SMOOTH parameter)

	protected boolean subWin;		// Over-all display on or off

	protected Point tsPos = new Point(0, 0); 	// Tips position
	/**
	 * Counts half seconds of mouse stillness; every mouse event resets it through tipsReset.
	 */
	protected int tsTime = 0;		// Tips time (0.5 seconds)
	protected boolean tsMode = false; 			// Tips display or not
	protected Thread tsThread = null;			// For timer

	/**
	 * Created only when the over-all strip is off; otherwise it stays null and paint never calls
	 * ScrollCont.
	 */
	protected Scrollbar ECGScrollbar;		// スクロールバー

	/**
	 * Once set, paint shows errorText instead of the ECG and update stops rebuilding the image.
	 */
	protected boolean errorInd = false;		// Error indication
	protected String errorText = "";// Error text


	/*************************************************
	** Initialization of the applet
	*************************************************/
	public void init(){

		// Local vars
		String text; 			// Text from param
		int i, j;

		// Initialization of parameters
		magnify = 4;
		// Sixteen pixels at magnify 4, four millimetres of grid.
		calWidth = magnify * 4;
		dispMode = 0;
		sense = 1;
		dragMode = false;
		HiCut = false;
		// With magnify 4 the filter label starts at x = 25 on the text line y = 20 of the first
		// row.
		flPos.x = calWidth + magnify +5;
		flPos.y = chnHeight;

		// Mouse event processing binding
		addMouseListener(this);
		addMouseMotionListener(this);

		// Resizing only asks for a repaint; update compares the new size with d and rebuilds the
		// layout and the off-screen image itself.
		addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e){
				repaint();
			}
		});

		subCHN = 0 ;
		magnifyCHN = 0 ;

		//  MFER filename setting
		mferFile= getParameter("MFER");

		//Reading MFER
		MFER() ;

		// Nothing to draw when the file could not be read
		if (errorInd) return;

		// Lead selection; chnLead[0] is the selected lead count
		text = getParameter("CHN");
		// Thirteen slots: the count plus at most 12 lead codes.
		chnLead = new int[13] ; // 0:Number, 1 to 12 lead code

		chnLead[0] = 0;
		int leadBit = 0 ;

		// Default lead order, if not specified
		if (text == null){

			int[] defaultLead = {MWF_ECG12_1, MWF_ECG12_2,MWF_ECG12_3,
			MWF_ECG12_aVR,MWF_ECG12_aVL,MWF_ECG12_aVF};

			// Collect the limb leads
			for ( i = 0; i < rootFrame.chn  ; ++i){

				// The first pass collects the limb leads present, in file order, and records each
				// one in its own bit of leadBit.
				int waveLead = getFrame(i).lead;
				switch (waveLead){

					case MWF_ECG12_1:
						chnLead[++chnLead[0]] = waveLead;
						leadBit = leadBit | 1;
						break;

					case MWF_ECG12_2:
						chnLead[++chnLead[0]] = waveLead;
						leadBit = leadBit | 2;
						break;

					case MWF_ECG12_3:
						chnLead[++chnLead[0]] = waveLead;
						leadBit = leadBit | 4;
						break;

					case MWF_ECG12_aVR:
						chnLead[++chnLead[0]] = waveLead;
						leadBit = leadBit | 8;
						break;

					case MWF_ECG12_aVL:
						chnLead[++chnLead[0]] = waveLead;
						leadBit = leadBit | 16;
						break;

					case MWF_ECG12_aVF:
						chnLead[++chnLead[0]] = waveLead;
						leadBit = leadBit | 32;
						break;

				} // SWITCH()

			} // for()

			// Use the default lead if the default lead exists
			if ( leadBit == 3 || leadBit == 63)	{

				for ( i = 0; i < 6; ++i){
					chnLead[i + 1] = defaultLead[i];
				}
				chnLead[0] = 6;

			}

			// Leads other than the default lead
			for ( i = 0; i < rootFrame.chn ; ++i){

				// The second pass appends every lead that is not a limb lead, after the limb
				// leads.
				int waveLead = getFrame(i).lead;

				// Excluding default leads
				switch (waveLead){

					// Excluded because it is the default lead
					case MWF_ECG12_1:
					case MWF_ECG12_2:
					case MWF_ECG12_3:
					case MWF_ECG12_aVR:
					case MWF_ECG12_aVL:
					case MWF_ECG12_aVF:
						break;

					default:
						chnLead[++chnLead[0]] = waveLead;
						break;

				} // SWITCH()

				// Up to 12 leads
				if ( chnLead[0] >= 12){
					// Stops once twelve leads are listed, the most chnLead holds.
					break;
				}

			} // FOR(i)

		} else {	// If the lead is specified in the option


			// Option
			String[] chnCode = { "@1", "@2","@3","@4","@5","@6","@7","@8","@9","@10","@11","@12"} ;

			// 12 times loop
			for (j = 1; j <= 12; ++j){

				// For blank
				if ( text.length() == 0 ) break;

				// Intermediate ','
				int n = text.indexOf(",") ;

				// token
				String token = (n == -1) ? text.substring(0) : text.substring(0, n);
				// Each token is either "@n" for the n-th recorded channel or a lead name matched
				// without regard to case, so "@1, aVR, v5" picks channel 1's lead, aVR and V5. A
				// token matching neither is dropped and adds nothing to the count.
				token = token.trim();

				// Lead code from channel name
				for (i = 0; i < rootFrame.chn && i < chnCode.length; ++i){
					// Only as many "@n" forms as there are recorded channels, up to twelve, can
					// match.
					if ( token.equals(chnCode[i]) ){
						chnLead[++chnLead[0]] = getFrame(i).lead;
						break;
					}
				}

				// Lead code from lead name
				for (i = 0; i < leadName.length; ++i){
					if ( token.equalsIgnoreCase(leadName[i]) ){
						chnLead[++chnLead[0]] = leadCode[i];
						break;
					}
				}

				// A token with no comma after it was the last one.
				if (n == -1) break;

				text = text.substring(n + 1);

			}

		}

		// Smoothing
		text = getParameter("SMOOTH");
		// SMOOTH, ROWS and START are parsed as integers and FILTER and PEN as numbers; a malformed
		// value throws NumberFormatException out of init.
		smMode = (text == null) ? 0 : Integer.valueOf(text).intValue();

		// Display of ECG: Parameter - ROWS
		text = getParameter("ROWS");
		dispECGmode = (text == null) ? 6 : Integer.valueOf(text).intValue();
		// Forces the row mode to 3 or 6.
		dispECGmode = (dispECGmode == 3) ? 3 : 6;

		// Display start point (ms)
		text = getParameter("START");
		startPoint = (text == null) ? 0 : Integer.valueOf(text).intValue();
		// START arrives in milliseconds and sampling is milliseconds per sample, so START 2000
		// with 2 ms sampling starts at sample 1000.
		startPoint = (int)(startPoint / rootFrame.sampling);

		// Specification of Hi-Cut filter and filter type
		frequency = 30;
		// The cut-off defaults to 30 Hz; HiCut itself starts off and is switched on only by a
		// click on the filter label.
		text = getParameter("FILTER");
		if (text != null) {

			// Accepted forms are "40", "40/FIR" and "40/IIR", with the type matched without case;
			// any other type text leaves FIR at its default false, which selects IIR.
			int sln = text.indexOf("/");	// Type exist if there is /
			String txtFrq;	// for local
			String txtFlt;	// for local

			if (sln ==  -1){
				txtFrq =text.substring(0);
			} else {
				txtFrq =text.substring(0, sln);
			}

			frequency = Double.valueOf(txtFrq.trim()).doubleValue();

			if (sln != -1){

				txtFlt = text.substring(sln+1).trim();

				if (txtFlt.equalsIgnoreCase("FIR")){
					FIR = true;
				} else {
					if (txtFlt.equalsIgnoreCase("IIR")) FIR = false;
				}

			}

		}

		// ECG line width
		text = getParameter("PEN");
		// Without PEN, the grayscale modes 0 and 2 get a 2-pixel pen and the anti-aliased modes
		// 1.5.
		penWidth = (text == null) ? 
				(  ((smMode == 0) || (smMode == 2)) ? 2 : 1.5 ) :
				Double.valueOf(text).doubleValue();
		pWidth = (int)penWidth;


		// Over-all display conditions (OK or NG)
		text = getParameter("SUBWIN");
		subWin = true;
		if ( text != null && text.trim().equalsIgnoreCase("OFF") ){
			subWin = false;
		}

		// Width of screen and height of ECG
		d = getSize();
		// The layout is computed here from the size at init, and update recomputes it with the
		// same formulas whenever the size changes.
		dispWidth = (d.width - calWidth - magnify) / 2;

		if (dispECGmode == 3){
			// Three-row mode always reserves four rows, 320 pixels at magnify 4, leaving room
			// below the last trace.
			winHeight = 4 * chnHeight * magnify;
		} else {
			// Six-row mode with six or more leads reserves seven rows (560 pixels at magnify 4);
			// with fewer leads it reserves one row more than the lead count, so 3 leads give 320
			// pixels.
			winHeight = (chnLead[0] >= 6) ?
					7 * chnHeight * magnify :
					(chnLead[0] + 1) * chnHeight * magnify;
		}

		// Drawing ECG
		ECGimage = createImage(d.width, d.height);
		// eg draws into the off-screen image that ECGpaint fills; paint only copies the image.
		eg = ECGimage.getGraphics();
		// dispMode must be 1 before the first ECGpaint, since mode 0 leaves the image blank.
		dispMode = 1;
		ECGpaint(eg) ;

		// Over-all display conditions
		if ( ! subWin ){
			// Scroll bar
			ECGScrollbar = new Scrollbar(Scrollbar.HORIZONTAL);
			// paint calls ScrollCont every time to set the scrollbar's position and range, so only
			// the listener is attached here.
			add(ECGScrollbar);
			Color scbColor = new Color(240, 240, 240);
			ECGScrollbar.setBackground(scbColor);
			ECGScrollbar.addAdjustmentListener(this);
		}

	} // init()


	/*********************************************
	**  Start()
	*********************************************/
	public void start() {
		// The tip timer counts from zero again each time the applet starts.
		tsTime = 0;

		if (tsThread == null) {
			// One thread object is kept per applet and started here; run ends when stop clears
			// tsThread.
			tsThread = new Thread(this);
		}
		tsThread.start();
	}

	/*********************************************
	**  Run()
	*********************************************/
	public void run() {

		tsMode = false;

		// stop ends the loop by clearing tsThread; the sleep makes each pass half a second.
		while (tsThread != null) {
			try {
				Thread.sleep(500);	// 0.5 sec
				// Capping at 23 lets each of the two equality tests below fire only once per
				// stillness period.
				tsTime = (tsTime > 22) ? 23 : tsTime + 1;

				// One second
				if (tsTime == 2) {
					// After one second of stillness (count 2) the tip appears; redraw false makes
					// update repaint only the overlays.
					redraw = false;
					tsMode = true;
					repaint();
				}

				// Eleven seconds
				if (tsTime == 22) {
					// After eleven seconds (count 22) the tip is hidden again the same way.
					redraw = false;
					tsMode = false;
					repaint();
				}

			}
			catch (InterruptedException e) {
				break;
			}
		}

	}

	/*********************************************
	**  Stop()
	*********************************************/
	public void stop() {
		// Stop the tips timer
		tsThread = null;

	}

	/*********************************************
	**  Destroy()
	*********************************************/
	public void destroy(){

	}

/**************************************************
**  MFER etc variables
**************************************************/

	//  Tag and constant value control variables

	final short MWF_ZRO = 0x00;	// Segment 0 VR (MFER)
	/**
	 * These are the tag values anzMFER reads; a tag without a case there is skipped by its default
	 * branch.
	 */
	final short MWF_BLE = 0x01;	// Segment 0 VR (Begin Low Endian)
	final short MWF_VER = 0x02;	// Segment 0 VR (Version)
	final short MWF_TXC = 0x03;	// Segment 0 VR (Text code)
	final short MWF_BLK = 0x04;	// Segment 1 VR (BLock)
	final short MWF_CHN = 0x05;	// Segment 1 VR (Channel)
	final short MWF_SEQ = 0x06;	// Segment 1 VR (sequence)
	final short MWF_PNT = 0x07;	// Segment 1 VR (Point)
	final short MWF_WFM = 0x08;	// Segment 1 VR (WaveForm)
	final short MWF_LDN = 0x09;	// Segment 1 VR (Lead code)
	final short MWF_DTP = 0x0A;	// Segment 1 VR (Data type)
	final short MWF_IVL = 0x0B;	// Segment 1 VR (Interval)
	final short MWF_SEN = 0x0C;	// Segment 1 VR (Sensitivity)
	final short MWF_OFF = 0x0D;	// Segment 1 VR (OFFset)
	final short MWF_CMP = 0x0E;	// Segment 0 VR (Compression)
	final short MWF_IPD = 0x0F;	// Segment 0 VR (Inter Point Distance)
	final short MWF_FLT = 0x11;	// Segment 0 VR (FiLTer)
	final short MWF_NUL = 0x12;	// Segment 1 VR (NULl value)
	final short MWF_NTE = 0x16;	// Segment 0 VR (Note)
	final short MWF_MAN = 0x17;	// Segment 0 VR (Manufacture)
	final short MWF_PNM = 0x1A;	// Segment 0 VR (Patient Name)
	final short MWF_PID = 0x1B;	// Segment 0 VR (Patient ID)
	final short MWF_TIM = 0x1C;	// Segment 0 VR (Time)
	final short MWF_WRK = 0x1D;	// Segment coding work area
	final short MWF_WAV = 0x1E;	// Segment 2 VR (Waveform)
	final short MWF_ATT = 0x3F;	// Segment 3 VR (ATTribute)
	final short MWF_PRE = 0x40;	// Segment 3 VR (PREcondition)
	final short MWF_EVT = 0x41;	// Segment 3 VR (EVenT)
	final short MWF_VAL = 0x42;	// Segment 3 VR (VALue)
	final short MWF_SKW = 0x43;	// Segment 3 VR (cSKeW)
	final short MWF_CND = 0x44;	// Segment 3 VR (ConDition)
	final short MWF_RPT = 0x45;	// Segment 3 VR (ReParT)
	final short MWF_SIG = 0x46;	// Segment 3 VR (SIGn)
	final short MWF_SET = 0x67;	// Segment 4  (SETting)
	final short MWF_END = 0x80;	// End mark

	/**
	 * The only waveform type anzMFER accepts.
	 */
	final short MWF_STD12 = 0x01;	// Standard 12 leads

	/**
	 * The only data type accepted, so every sample is two bytes.
	 */
	final short Signed16Bits = 0;	// Signed


	/**
	 * Set by the BLE tag and used by getData for every multi-byte value; getLength ignores it.
	 */
	boolean bigEndian = true;		// Big Endian
	/**
	 * A one-element array, so the reading helpers can decrement the caller's remaining byte budget
	 * in place.
	 */
	int[] mferLength = new int[1];	// MFER Reading length

	/**
	 * Holds the file-wide settings, the channel count, the manufacturer and the filter text, and
	 * heads the linked list of per-channel frames.
	 */
	protected MfFrame rootFrame;


/**************************************************
**  MFER Waveform form reading
**************************************************/
	protected void MFER() {

		bigEndian = true;		// Big Endian
		// A fresh root discards any frames from an earlier read.
		rootFrame = new MfFrame();


	DataInputStream mferDataIn = null;
	try {
		// The file name is resolved against the page's document URL, so a relative MFER parameter
		// is read from beside the page.
		URL mferURL = new URL(getDocumentBase(), mferFile);
		mferDataIn =
			new DataInputStream(mferURL.openConnection().getInputStream());

		// MFER form reading size (as much as possible)
		mferLength[0] = Integer.MAX_VALUE;

		// MFER analysis
		anzMFER(mferDataIn , mferLength, rootFrame ) ;

	}
	catch (Exception e){
		// Any failure, from opening the URL to a format check in anzMFER, switches the applet to
		// error display.
		showStatus(String.valueOf(e));
		errorInd = true;
		errorText = String.valueOf(e);
	}

	finally
	{
		// Runs on both paths, so the status line ends on this message while errorText keeps any
		// failure for paint.
		showStatus("MFER reading completed");
		try { if (mferDataIn != null) mferDataIn.close(); } catch (IOException e) { }
	}

	}

/**************************************************
**  MFER analysis subroutine
**************************************************/
	protected void anzMFER( DataInputStream mferDataIn, int anzLength[], MfFrame putFrame) throws Exception
	{
		 // Reads tag, length and value triples until the budget in anzLength[0] reaches zero,
		 // storing settings into putFrame; for channel attributes it calls itself with a budget of
		 // their own.
		 int i, j;
		 int data ;
		 int n ;
		 int dataLength ;
		 int[] mfr_length = new int[1];
		 float f ;

		 // Read tags until the length is used up
		while ( anzLength[0] > 0 ){

			// At the end of the stream read returns -1, and getData yields -1 in either byte
			// order; the default branch turns that into a return.
			data = getData(mferDataIn, 1, anzLength); 	// Set tag data

			switch ( data ) {

				// A preamble tag that carries no length or value.
				case MWF_ZRO:	// Tag only

					break ;


				case MWF_BLE:	// Endian setting

					dataLength = getLength( mferDataIn, anzLength); 	// read length
					data = getData(mferDataIn, dataLength, anzLength); // get data

					// Value 1 selects little-endian and 0 big-endian for all later values;
					// anything else aborts the read.
					if ( data == 1 ){
						bigEndian = false ;	// Little endian
					} else {
						if ( data == 0 )
							bigEndian = true ;
						else
							throw new Exception("Endian error");
					}
					break ;


				case MWF_CHN:	// Channel

					dataLength = getLength(mferDataIn, anzLength); 	// read length
					if ( dataLength > 4 )
						throw new Exception("Channel error");

					// This tag must come before any ATT block, since attribute frames are looked
					// up in the list it creates.
					data = getData(mferDataIn, dataLength, anzLength); // get data

					// Keep the number of channels
					putFrame.chn = (short)data ;

					// Create a frame for each channel after the root frame,
					// which holds the common area
					setNewFrame( data );

					break ;


				// The WAV tag carries all samples for all channels and is handled as the last
				// block of data.
				case MWF_WAV:	// Wave form

					// length/2 is total number of samples in all channels
					dataLength = getLength(mferDataIn, anzLength) / 2;
				// n doubles as the flag for the block loop below; it starts at 1 so the loop runs
				// at least once.
				n = 1 ; 	  // loop control variable
					// These arrays are sized by the channel count, so the CHN tag must precede
					// WAV.
					int[] chnPosition = new int[rootFrame.chn]; 		// current block position for each channel
					int[] chnBlock = new int[rootFrame.chn]; 		// block size for each channel
					int[] chnLength = new int[rootFrame.chn]; 		// sequence count for each channel

					// For channels without their own settings, use the common area
					MfFrame wFrame ;

				for (i = 0; i < rootFrame.chn;++i){

						wFrame = getFrame(i);

						// Settings a channel's own attributes did not give are taken from the root
						// here, so root values may appear anywhere before WAV.
						if ( ! wFrame.indSamp )	wFrame.sampling = rootFrame.sampling; 
						if ( ! wFrame.indResl )	wFrame.resolution = rootFrame.resolution; 
						if ( ! wFrame.indSeq ) wFrame.sequence = rootFrame.sequence ; 
						if ( ! wFrame.indBlk ) wFrame.block = rootFrame.block ; 

						// Samples of one channel must fit in the waveform data
						if ( (long)wFrame.block * wFrame.sequence > dataLength )
							throw new Exception("Waveform length error");

						// Setting channel value
						chnPosition[i] = 0; 			// current position 
						chnBlock[i] = wFrame.block; 		// block size 
						chnLength[i] = wFrame.sequence; 		// sequence count 

						// Sample buffer, at least the record's length that the views draw
						wFrame.ECG = new short[Math.max(wFrame.block * wFrame.sequence,
								rootFrame.block * rootFrame.sequence)];

					}

					// Read samples block by block, channel by channel
					loop1:
					while ( n != 0 ){
						// Cleared at the start of each round and set again whenever a channel
						// still had a block to read; a round with no reads ends the loop.
						n = 0 ;
					// Samples are interleaved block by block. With 2 channels, block 500 and
					// sequence 2, the data holds channel 0 samples 0-499, then channel 1 samples
					// 0-499, then channel 0 samples 500-999, then channel 1 samples 500-999.
					for (i = 0; i < rootFrame.chn; ++i ){

						// readiness check
							if ( chnPosition[i] < chnLength[i] ){

								// channel setting
							wFrame = getFrame(i );

							// 1 block
							for ( j = 0; j < chnBlock[i]; ++j ){

									data = getData( mferDataIn,2 ,anzLength); 	// レベルデータ
									// The sample from round p lands at p * block + j in the
									// channel buffer; the short cast keeps the sign of the 16-bit
									// value.
									wFrame.ECG[ chnPosition[i] * chnBlock[i] + j] = (short) data;
								// dataLength counts the samples left in the WAV value; running out
								// of samples or of the byte budget ends all channels at once.
								--dataLength;

									// End of data
									if ( dataLength <= 0 || anzLength[0] <= 0) break loop1;
								}
								n = 1;

							}

						// position for the next block
							chnPosition[i]++;

						}

					}

					// Nothing after the waveform is parsed: zeroing the budget ends the enclosing
					// while loop.
					anzLength[0] = 0; 		// 終了
					break ;

				case MWF_ATT:	// Attribute

					
					// Channel numbers are zero-based, matching getFrame.
					int chn_no = getData(mferDataIn,1 ,anzLength); 	// channel get number
				mfr_length[0] = getLength(mferDataIn, anzLength); 		// Data length
					// The attribute's bytes are charged to the outer budget here in one step,
					// because the nested call counts them against mfr_length instead. For an
					// attribute of 9 bytes, the outer budget drops by 9 on top of the tag, channel
					// and length bytes already read.
					anzLength[0] = anzLength[0] - mfr_length[0]; 	// remaining length
					if (anzLength[0] < 0 ) {
						throw new Exception("Data length error");
					}

					MfFrame anzFrame = getFrame( chn_no) ;
					// getFrame returns null when the number is past the channels created by CHN,
					// or when no CHN tag has been seen yet.
					if ( anzFrame == null ) 
						throw new Exception("Attribute channel error");
					// Settings inside the attribute go to that channel's frame and set its ind
					// flags, which keeps WAV from overwriting them with root values.
					anzMFER( mferDataIn, mfr_length, anzFrame) ;
					break ;

				case MWF_IVL:	// Sampling interval

					dataLength = getLength(mferDataIn, anzLength); 	// 長さ
					// The value holds one unit byte, one signed exponent byte, then dataLength - 2
					// bytes of mantissa.
					if ( dataLength >= 3 && dataLength <= 6 ){

						n = getData(mferDataIn,1 ,anzLength); 	// unit

						// signed exponent
					i = getData(mferDataIn,1 ,anzLength);
						// Reads the exponent byte as two's complement, so 253 becomes -3.
						if ( i >= 128 ) i = i - (128 + 128); 

						// タイプによって
					data = getData(mferDataIn,dataLength - 2,anzLength); 	// データ

						f = 0;
						switch ( n ){

							// Given as frequency
							case 0:
							// Unit 0 gives a frequency in hertz, turned into 10^(3 - e) / mantissa
							// milliseconds: mantissa 500 with exponent 0 gives 1000 / 500 = 2 ms
							// per sample.
							f = ( float ) ( Math.pow(10, ( 3 - i )) / data );
								break;

							// Given as interval
							case 1:
								// Unit 1 gives an interval in seconds: mantissa 2 with exponent -3
								// becomes 2 * 10^0 = 2 ms. Any other unit leaves 0.
								f = ( float ) ( data * Math.pow(10, ( 0 + 3 + i )));
								break;

						}

				// Stored in milliseconds per sample, the unit every pixel and scrollbar formula
				// uses.
				putFrame.sampling = f;
				putFrame.indSamp = true;
					} else {
						throw new Exception("Sampling error");
					}
					break ;

				case MWF_LDN:	// Lead code

					dataLength = getLength(mferDataIn, anzLength); 	// 長さ
					if ( dataLength > 4 )
						throw new Exception("Lead error");
					// The frame's lead code, which init and GetECG use to find recorded leads.
					putFrame.lead = (short)getData(mferDataIn, dataLength, anzLength) ; 	// Leads
					break ;

				case MWF_SEN:	// Sensitivity

					dataLength = getLength(mferDataIn, anzLength); 	// Length
					// Same unit, exponent and mantissa layout as the interval tag.
					if ( dataLength >= 3 && dataLength <= 6 ){

						n = getData(mferDataIn,1,anzLength); 	// Unit

						// Signed exponent
					i = getData(mferDataIn,1,anzLength);
						if ( i >= 128 ) i = i - (128 + 128); 

						// Processing by type
					data = getData(mferDataIn,dataLength - 2,anzLength); 	// Data

						f = 0;
						switch ( n ){
							case 0:
							// Unit 0 scales the mantissa by 10^(6 + e), so mantissa 5 with
							// exponent -6 gives 5; paint labels sample differences times this
							// value in microvolts. Other units leave 0, which flattens every
							// trace.
							f = ( float ) ( data * Math.pow(10, ( 0 + 6 + i )));
								break;

						}

				putFrame.resolution = f;
				putFrame.indResl = true ;
					} else {
						throw new Exception("Resolution error");
					}
					break ;

			case MWF_DTP:	// Data type

				dataLength = getLength(mferDataIn, anzLength); 	// Length
				if ( dataLength > 4 )
					throw new Exception("Data type error");
				data = getData(mferDataIn, dataLength, anzLength); 	// Data
				if ( data != Signed16Bits ) 
					throw new Exception("Only signed 16 bits supported");

				break ;


			case MWF_BLK:	// 1 block
			
				dataLength = getLength(mferDataIn, anzLength); 	// Length
				if ( dataLength > 4 )
					throw new Exception("Block error");
				data = getData(mferDataIn, dataLength, anzLength) ; 	// Data
				// Block and sequence must both be positive; WAV multiplies them to size each
				// channel buffer.
				if ( data <= 0 )
					throw new Exception("Block error");
				putFrame.block = data;
				putFrame.indBlk = true ;

				break ;

			case MWF_SEQ:	// sequence

				dataLength = getLength(mferDataIn, anzLength); 	// Length
				if ( dataLength > 4 )
					throw new Exception("Sequence error");
				data = getData(mferDataIn, dataLength, anzLength) ; 	// Data
				if ( data <= 0 )
					throw new Exception("Sequence error");
				putFrame.sequence = data; 	// sequence
				putFrame.indSeq = true ;

				break ;

			case MWF_WFM:	// Waveform type

				dataLength = getLength(mferDataIn, anzLength); 	// 長さ
				if ( dataLength > 4 )
					throw new Exception("Waveform type error");
				data = getData(mferDataIn, dataLength, anzLength) ; 	// データ
				if ( data != MWF_STD12 ) 
					throw new Exception("This waveform is not supported");

				break ;

			case MWF_MAN:	// ECG equipment manufacturer 

				dataLength = getLength(mferDataIn, anzLength); 	// Data length
				String manufacturer = "";
				// Only characters before the first '^' are kept, so a value like "ABC^X1" stores
				// "ABC".
				boolean isMFn = true; 	// before ^ display

				for ( n = 0; n < dataLength; ++n ){

					char c = (char)getData(mferDataIn,1,anzLength); 	// Data
					if ( c == '^' )
						isMFn = false; 	// Image Machine name
					if ( isMFn )
						manufacturer = manufacturer + c;

				}

				putFrame.manufacture = manufacturer;

				break ;


			case MWF_FLT:	// Filter

				dataLength = getLength(mferDataIn, anzLength); 	// Length
				// The filter text keeps a "Filter:" prefix and is drawn as is next to the Hi-Cut
				// label.
				String filterName = "Filter:";

				for ( n = 0; n < dataLength; ++n ){

					char c = (char)getData(mferDataIn,1,anzLength); 	// Data
						filterName = filterName + c;

				}

				putFrame.filter = filterName;
			
				break ;

			case MWF_END:	// End mark

				// The end mark zeroes the budget, which ends this level of parsing.
				anzLength[0] = 0;
				break ;

			default:

				// End of stream
				if (data < 0) {
					// A negative tag is the -1 from the end of the stream.
					return;
				}

				// Decide how to skip
				if ( (data & 0x1f) == 0x1f ){
				// A tag whose low five bits are all set is followed by extra tag bytes, each with
				// its high bit set except the last; these are consumed before the length.
				do {
						data = getData(mferDataIn,1,anzLength); 	// 1 byte
				} while ((data & 0x80) != 0 );
				}

				// length getting
				dataLength = getLength(mferDataIn, anzLength);

				// reading
				for ( n = 0; n < dataLength; ++n ) {
					// The value of an unknown tag is read and discarded byte by byte.
					data = getData(mferDataIn,1,anzLength); 	// data
			}

		}	// switch

		}	// while

	}

/**************************************************
**  MFER data length getting
**************************************************/
	protected int getLength(DataInputStream mferDataIn,int anzLength[]) throws Exception
	{

		// Lengths are always big-endian, whatever the BLE tag says.
		int data = -1 ;
		int length = -1 ;

		// 1 byte reading
		data = mferDataIn.read();
		anzLength[0]--;

		// 0x80 judgement
		if ( (data & 0x80) != 0 ){
		// With the high bit clear, the byte is itself the length, 0 to 127. With it set, the low
		// seven bits count the bytes that follow, so 0x82 0x01 0x00 gives 256.
		length = data & 0x7F ; 	// Effective length

			// More than four length bytes would not fit in an int.
			if ( length > 4) throw new Exception("Length error");

		data = 0;
		while ( length > 0 ){
		data = data * 256 + mferDataIn.read();
		--length;
			// Every byte read, including the first, is charged to the budget.
			anzLength[0]--;
		}

		}

		return data ;

	}


/**************************************************
**  MFER data getting
**************************************************/
	private int getData(DataInputStream mferDataIn, int dataCount, int anzLength[]) throws Exception
	{

		int data = -1 ;
		int value;			// One byte
		int i, j;

		data = 0 ;
		// Reads dataCount bytes and combines them in the current byte order: bytes 0x34 0x12 give
		// 0x3412 big-endian and 0x1234 little-endian. The result is unsigned; two-byte samples
		// become signed only through the caller's short cast.
		for (i = 0; i < dataCount; ++i){

			value = mferDataIn.read();
			anzLength[0]--;

			if (bigEndian) {	// Big Endian
				data = data * 256 + value;
			} else {
				// Shifts the i-th byte left by 8 * i bits through repeated multiplication.
				for (j = 0; j < i; ++j){
					value = value * 256;
				}
				data = data + value;
			}

		}

		return data;

	}

	/**
	 * One node per channel plus the root. The ind flags mark values a channel set through its own
	 * attributes, so WAV knows which ones to take from the root.
	 */
	protected class MfFrame
	{
		/**
		 * Links channel n to channel n + 1; the root's link is channel 0.
		 */
		MfFrame nFrame = null;		// Next channel frame

		// Sampling interval (ms)
		float sampling = 1;
		boolean indSamp = false;

		// Resolution
		float resolution = 1;
		boolean indResl = false;

		// Number of channels
		short chn = 1;
	
		// Lead code
		short lead = 0;

		// Total number of sequences (每チャンネル)
		int sequence = 1;
		boolean indSeq = false;

		// Block number (每チャンネル)
		int block = 1;
		boolean indBlk = false;

		// Null data
		short nullValue;
		boolean indNull = false;

		// Offset data
		short offsetValue;
		boolean indOff = false;

		// Sample data
		short[] ECG = null;

		// Filter
		String filter = null;

		// ECG equipment manufacturer 
		String manufacture = null;

	};

/**************************************************
**  New MFER form setting for each channel
**************************************************/
	protected void setNewFrame(int chn){

		// Walks the list from the root and creates only the missing frames, so a repeated CHN tag
		// keeps existing channels and their settings.
		MfFrame wFrame = rootFrame;

		for ( int i = 0; i < chn; ++i){

			MfFrame newFrame = wFrame.nFrame;

			if (newFrame == null) {

				wFrame.nFrame = new MfFrame();
				newFrame = wFrame.nFrame;
				// In channel frames chn holds the 1-based channel number; only the root's chn is
				// the channel count.
				newFrame.chn = (short)(i + 1);

				// Copy settings from the common area
				newFrame.sampling = rootFrame.sampling;
				// Root settings are copied when the frame is created; settings the root receives
				// later reach the channel during WAV through the ind flags.
				newFrame.indSamp = rootFrame.indSamp;
				newFrame.resolution = rootFrame.resolution;
				newFrame.indResl = rootFrame.indResl;
				newFrame.sequence = rootFrame.sequence;
				newFrame.indSeq = rootFrame.indSeq;
				newFrame.block = rootFrame.block;
				newFrame.indBlk = rootFrame.indBlk;
				newFrame.nullValue = rootFrame.nullValue;
				newFrame.indNull = rootFrame.indNull;
				newFrame.offsetValue = rootFrame.offsetValue;
				newFrame.indOff = rootFrame.indOff;

			}

		wFrame = newFrame;

	}

	}

	/**************************************************
**  Getting MFER form of each channel
**************************************************/
	protected MfFrame getFrame(int channel)
	{
		if (rootFrame.nFrame == null) return null ;

		// Channel 0 is the first frame after the root; any index past the end of the list gives
		// null.
		MfFrame wFrame = rootFrame.nFrame;

		for ( int i = 0; i < channel; ++i){

		if (wFrame.nFrame == null ) return null ;
		wFrame = wFrame.nFrame;

	}

	return wFrame;

	}

/**************************************************
** Update
**************************************************/
	public void update(Graphics g){

		// When redraw was cleared (tips, caliper drags), the existing off-screen image is kept and
		// only paint's overlays are refreshed.
		if (redraw && ! errorInd) {

			// Check if window size has changed
			Dimension newsize = getSize();
			// The layout formulas repeat those in init, so the image always matches the current
			// applet size.
			if (newsize.height != d.height || newsize.width != d.width) {

				// Window size change
				d = newsize;
				dispWidth = (d.width - calWidth - magnify) / 2;

				// Resize ECG window height
				if (dispECGmode == 3){
					winHeight = 4 * chnHeight * magnify;
				} else {
					winHeight = (chnLead[0] >= 6) ?
						7 * chnHeight * magnify :
						(chnLead[0] + 1) * chnHeight * magnify;
				}

				// Re-create off-screen image
				ECGimage = createImage(d.width, d.height);
				eg = ECGimage.getGraphics();

			}

			ECGpaint(eg) ;
		} else {
			redraw = true;
		}

		// Overriding update replaces the default clear-then-paint, so the off-screen image is
		// copied without the background being cleared first.
		paint(g);
	}


/**************************************************
** Paint
**************************************************/
	public void paint(Graphics g) {

		if (errorInd) {	// When an error occurs
			errorDisp(g, 0 , errorText);

		} else {		// When no error occurred

			// Output of off-screen graphics
			g.setClip(0, 0, d.width, d.height);
			// The whole ECG comes from the image; everything drawn below lies over it and
			// disappears at the next repaint.
			g.drawImage(ECGimage, 0, 0, this);

			// Scroll bar control
			if ( ! subWin )	ScrollCont(startPoint);

			if (dispMode == 1) {

				// Ruler 
				if (bsPos.x != -1 && rfPos.x != -1) {
					int x1 = 0;
					// In the two-column layout both columns show the same time span, so the
					// ruler's ticks are drawn in each column at the matching offset of dispWidth.
					if (dispECGmode != 3 && chnLead[0] > 6){

						if (dragMode) {
							// While moving, the dragged end chooses the column; otherwise the
							// start point does.
							x1 = rfPos.x;
						} else {
							x1 = bsPos.x;
						}
						//ruler for caliper
						if (x1 < calWidth + dispWidth + magnify){  // On the first column
							// The drawIntScale arguments are the bar's left edge, the x of one
							// tick, the bar's y, the tick spacing and the bar width.
							drawIntScale(g, calWidth + magnify, bsPos.x, bsPos.y,
									Math.abs(bsPos.x - rfPos.x), dispWidth - magnify);
							drawIntScale(g, calWidth + dispWidth + magnify, bsPos.x + dispWidth, bsPos.y,
									Math.abs(bsPos.x - rfPos.x), dispWidth - magnify);
						} else {									// On the second column
							drawIntScale(g, calWidth + magnify, bsPos.x - dispWidth, bsPos.y,
									Math.abs(bsPos.x - rfPos.x), dispWidth - magnify);
							drawIntScale(g, calWidth + dispWidth + magnify, bsPos.x, bsPos.y,
								Math.abs(bsPos.x - rfPos.x), dispWidth - magnify);
						}

					} else {
						// Ruler
						drawIntScale(g, calWidth + magnify, bsPos.x, bsPos.y,
									Math.abs(bsPos.x - rfPos.x), dispWidth * 2 - magnify);
					}
					// The main view has magnify pixels per 40 ms, so ends 100 pixels apart at
					// magnify 4 are 100 * 40 / 4 = 1000 ms apart.
					int tz = Math.abs(bsPos.x - rfPos.x) * 40 / magnify;

					if (tz != 0) {	// If R-R, display time and interval
						// Beats per minute for that interval: 60000 * 4 / 100 / 40 = 60 in the
						// example above.
						int hr = 60000 * magnify / Math.abs(bsPos.x - rfPos.x) / 40;
						showValue(g, rfPos.x + 10, rfPos.y + 20, tz + "ms, " + " HR:" + hr);
					}
				}

			} else {
				if (dispMode == 2) {
					// Caliper value display of expanded screen

					if (bsPos.x != -1 && rfPos.x != -1) {
						int gain = (sense == 0) ? 200 :
							((sense == 1) ? 100 : 50);
						// Uses the same centring as drawWaveform for the expanded trace, so the
						// level lines meet the drawn curve.
						int centrLevel = winHeight / 2;
						// endX equals ww * 40 / magnify for the expanded call's scale, the same
						// window drawWaveform passes to WaveCenter.
						int endX = (dispWidth + dispWidth - magnify)
								* 40 / magnify / 4;
						GetECG CH = new GetECG(chnLead[magnifyCHN + 1]);
						int samples = rootFrame.sequence * rootFrame.block;
						short center = (short) (CH.WaveCenter(startPoint, endX,
								samples) * magnify * 4 * rootFrame.resolution
								/ gain);

						// Reset the filter
						CH.fltInit();

						// Start point level display
						int index1 = (int) ((bsPos.x - calWidth - magnify) * 40
								/ (magnify * 4f * rootFrame.sampling) + startPoint);
						// The filter is reset and samples replayed from the first, so its state
						// builds up in order; the value kept is the one just before index1. A
						// pixel maps to a sample by (x - left) * 40 / (magnify * 4 * sampling), so
						// 100 pixels at magnify 4 and 2 ms sampling lands 125 samples after
						// startPoint.
						short level1 = 0;
						for (int i = 0; i < index1 && i < samples; ++i) {
							level1 = CH.Wavedata(i);
						}
						// Convert the level to a screen position
						int levelY1 = (int) (center + centrLevel - level1
								* magnify * 4 * rootFrame.resolution / gain);
						// A horizontal line marks the level and a vertical line the time of the
						// caliper start.
						g.setColor(Color.BLUE);
						g.drawLine(calWidth + magnify, levelY1, calWidth + dispWidth
								* 2, levelY1);
						g.drawLine(bsPos.x, 0, bsPos.x, winHeight);

						// Reset the filter
						CH.fltInit();

						// End point level display
						int index2 = (int) ((rfPos.x - calWidth - magnify) * 40
								/ (magnify * 4f * rootFrame.sampling) + startPoint);
						short level2 = 0;
						for (int i = 0; i < index2 && i < samples; ++i) {
							level2 = CH.Wavedata(i);
						}
						// Convert the level to a screen position
						int levelY2 = (int) (center + centrLevel - level2
								* magnify * 4 * rootFrame.resolution
								/ gain);
						g.setColor(Color.BLUE);
						g.drawLine(calWidth + magnify, levelY2, calWidth + dispWidth
								* 2, levelY2);
						g.drawLine(rfPos.x, 0, rfPos.x, winHeight);

						// A pixel in the expanded view covers a quarter of the main view's time,
						// hence the extra division by 4.
						int tz = Math.abs(bsPos.x - rfPos.x) * 40 / magnify
								/ 4;
						// The sample difference times resolution, shown in microvolts.
						int level = (int) ((level2 - level1) * rootFrame.resolution);
						showValue(g, rfPos.x + 10, rfPos.y + 20, tz + "ms,  " + level
								+ "\u03bcV");
					}
				}
			}

			// Tip display
			if (tsMode) {
				String text = "";
				int ttx = tsPos.x, tty = tsPos.y;

				// These regions match the hit tests in mouseClicked, so each tip names what a
				// click there would do.
				if (tty <= flPos.y && ttx >= flPos.x && ttx <= flPos.x + 80) {

					// Filter part
					if (HiCut) {
						// The tip offers the opposite of the current state.
						text = "Filter OFF";
					} else {
						text = "Filter ON";
					}

				} else if (tty <= winHeight && ttx >= calWidth + magnify && ttx <= dispWidth + dispWidth + magnify) {

					// ECG display part
					if (dispMode >= 2) {
						text = "Double click to main screen: Drag for Ruler";
					} else {
						text = "Double click to expand the ECG: Drag for Caliper";
					}

				} else if (ttx > 0 && ttx < calWidth && tty > 0 && tty <= winHeight) {	// On the scale
					text = "Change sensitivity";

				} else if (subWin &&
					ttx > 0 && tty < winHeight + subWinHeight) {	// Over-all display part

					text = "ECG display position";
				}

				// text still holds the empty literal it started with when no region matched, and
				// then no tip is drawn.
				if (text != "") {
					showValue(g, ttx, tty - 15, text);
				}

			}

		}

	}


/**************************************************
** ECGpaint : Off-screen processing
**************************************************/
	protected void ECGpaint(Graphics og){

		// Local vars

		int n;

		// Clipped to the ECG area, so the fill below leaves the over-all strip untouched;
		// SubWinView sets its own clip.
		og.setClip(0, 0, d.width, winHeight + 1);
		og.setColor(Color.WHITE);

			// Display screen clear
		og.fillRect(0, 0, d.width, d.height);

		// Fonts
		Font engFont = new Font("Times New Roman", Font.BOLD, 14);

			// Edit data
		int aSen = (sense == 0) ? 5 : ( (sense == 1) ? 10 : 20 ) ;

		// Any exception while drawing switches the applet to error display instead of propagating
		// to AWT.
		try {

		// main window
		if (dispMode == 1) {

			// Calibration area
			drawScale(og, 0, 0, calWidth, winHeight, magnify);

			// Scale in 3 columns display
			if (dispECGmode == 3) {
				Color scColor = new Color(160, 160, 160);
				// Three-row mode draws one grid across both halves and then splits it into four
				// time columns.
				drawScale(og, calWidth + magnify, 0, dispWidth * 2 - magnify, winHeight,
						magnify);

				// Four columns of dispWidth / 2 - 1 pixels; WaveView uses the same width, so the
				// separators fall on the column edges.
				int columnWidth = dispWidth / 2 - 1;

				// Channel separation line
				if (dispECGmode == 3) {
					og.setColor(scColor);
					og.drawLine(calWidth + magnify + columnWidth,
							0, calWidth + magnify + columnWidth, winHeight);
					og.drawLine(calWidth + magnify + columnWidth * 2, 0,
							calWidth + magnify + columnWidth * 2, winHeight);
					og.drawLine(calWidth + magnify + columnWidth * 3, 0,
							calWidth + magnify + columnWidth * 3, winHeight);
				}

			} else {	// Display one column, two columns
				// Up to six leads fill one full-width column; more leads use two grids of
				// dispWidth - magnify each.
				if (chnLead[0] <= 6) {

					// Scale one row
					drawScale(og, calWidth + magnify, 0, dispWidth * 2 - magnify,
							winHeight, magnify);
				} else {

					// Two columns
					drawScale(og, calWidth + magnify, 0, dispWidth - magnify, winHeight,
							magnify);
					drawScale(og, calWidth + magnify + dispWidth, 0, dispWidth
							- magnify, winHeight, magnify);
				}
			}

			// Number of channels in one column
			int chnNumber = chnLead[0];
			// Calibration pulses are drawn once per row: at most 6 rows, or 3 in three-row mode.
			chnNumber = (chnNumber >= 6) ? 6 : chnNumber;
			chnNumber = (dispECGmode == 3 && chnNumber > 3) ? 3 : chnNumber;

			// Vertical scale display for each channel
			og.setColor(Color.black);
		for ( n = 0;n < chnNumber; ++n){

				// Original point
				og.fillRect(0, chnHeight * (1 + n) * magnify, magnify, 2);
				// Each row gets a square pulse standing on its baseline, aSen millimetres high.
				// aSen is 5, 10 or 20 mm for gains of 200, 100 and 50 µV per mm, which is 1000 /
				// gain, so the pulse shows the height of 1 mV.
				og.drawLine(magnify, chnHeight * (1 + n) * magnify,
						magnify, (chnHeight * (1 + n) - aSen) * magnify);
				og.fillRect(magnify, (chnHeight * (1 + n) - aSen) * magnify,
					magnify * 2, 2);
				og.drawLine(magnify * 3, (chnHeight * (1 + n) - aSen) * magnify,
						magnify * 3, (chnHeight * (1 + n)) * magnify);
				og.fillRect(magnify * 3, chnHeight * (1 + n) * magnify,
						magnify, 2);
		}

			// Draw ECG
		WaveView(og,startPoint);

		// Overall display
			if ( subWin ) SubWinView(og, chnLead[subCHN + 1], startPoint) ;

		} else if (dispMode == 2) {

			// Display expansion conditions
			drawScale(og, 0, 0, calWidth, winHeight, magnify * 4);

			// Scale one row
			drawScale(og, calWidth + magnify, 0, dispWidth + dispWidth - magnify,
					winHeight, magnify * 4);

			// Display the scale of the displayed contents
			int cnl1t = (chnLead[0] >= 3) ? 80 : ((chnLead[0] == 2) ? 60
					: 40);
			// In the expanded view the pulse stands at 80, 60 or 40 millimetre units depending on
			// the lead count, four times as tall as in the main view to match the magnify * 4
			// grid.
			og.fillRect(0, cnl1t * magnify - 1, magnify, 2);
			og.drawLine(magnify, cnl1t * magnify, magnify, (cnl1t - aSen * 4)
					* magnify);
			og.fillRect(magnify, (cnl1t - aSen * 4) * magnify, magnify * 2, 2);
			og.drawLine(magnify * 3, (cnl1t - aSen * 4) * magnify, magnify * 3,
					cnl1t * magnify);
			og.fillRect(magnify * 3, cnl1t * magnify - 1, magnify, 2);

			// Expanded ECG
			cnl1t = winHeight / 2;
			// The expanded trace is centred at half the window height, starts magnify * 5 pixels
			// in and uses magnify * 4 pixels per millimetre, four times the main view scale.
			drawWaveform(og, chnLead[magnifyCHN + 1], startPoint, magnify * 5, cnl1t,
					magnify * 4, dispWidth + dispWidth - magnify);

			// Overall display
		if ( subWin ) SubWinView(og, chnLead[subCHN + 1], startPoint) ;
		}

			// Filter display 
		og.setFont(engFont);
		og.setColor(Color.BLUE);

			// The clip is set again because SubWinView left it on the over-all strip.
			og.setClip(0, 0, d.width, winHeight + 1);
		if (HiCut){

			// Filter information
			og.drawString("Hi-Cut ON", flPos.x, flPos.y);
			// Frequency
			og.setColor(Color.BLACK);
			// The frequency appears only while HiCut is on.
			og.drawString(frequency + " Hz", flPos.x + 20,flPos.y + 16);

		} else {

			// Filter information
			og.drawString("Hi-Cut OFF", flPos.x, flPos.y);

		}

		// font
		og.setFont(engFont);
		og.setColor(Color.gray);

			og.setClip(0, 0, d.width, winHeight + 1);
			// Device
		if (rootFrame.manufacture != null){
			FontMetrics metric = getFontMetrics(engFont);
			int manuWidth = metric.stringWidth(rootFrame.manufacture);
			// Right-aligned 20 pixels from the edge, just above the bottom of the ECG area.
			og.drawString(rootFrame.manufacture, d.width - manuWidth - 20, winHeight - 10);
		}

			// Filter
		if (rootFrame.filter != null){
			og.setColor(Color.BLACK);
			og.drawString(rootFrame.filter, flPos.x + 80, flPos.y);
		}

		}

		catch (Exception e){
		showStatus(String.valueOf(e));
		errorInd = true ;
		errorText = String.valueOf(e);
		repaint();
		}

	}

/**************************************************
** drawScale : Draw a scale
**************************************************/
	protected void drawScale(Graphics og, int x, int y, int w, int h, int MG) {

		// MG is pixels per millimetre: thin lines every MG pixels, bold ones every 5 * MG, then a
		// black border. A 780-pixel grid at MG 4 gets 196 thin vertical lines.
		int i;

		Color fluoColor = new Color(255, 224, 192);
		Color fluoColor2 = new Color(255, 192, 128);

		// Scale draw 
		og.setColor(fluoColor);

		// Length
	for ( i = 0; i <= w / MG; ++i) {
			og.drawLine(x + MG * i, y, x + MG * i, y + h);
	}
	for ( i = 0; i <= h / MG; ++i) {
			og.drawLine(x, y + MG * i, x + w, y + MG * i);
	}

		// Scale draw (5 mm)
		og.setColor(fluoColor2);

		// Length
	for ( i = 0; i <= w / MG / 5; ++i) {
			og.drawLine(x + MG * 5 * i, y, x + MG * 5 * i, y + h);
	}

	for ( i = 0; i <= h / MG / 5; ++i) {
			og.drawLine(x, y + MG * 5 * i, x + w, y + MG * 5 * i);
	}

		// Frame = outer frame
		og.setColor(Color.BLACK);
		og.drawRect(x, y, w, h);

	}



/**************************************************
** WaveView : Draw an ECG
**************************************************/
	protected void WaveView(Graphics og, int index) {

		// Local vars
		int i, n, w;

		int w1 = 0;
		int w2 = 0;
		int w3 = 0;

		w = 0;
		n = 0;

		try{

			// The column width for three-row mode, the same as in ECGpaint.
			int columnWidth = dispWidth / 2 - 1;

			for ( i = 0; i < chnLead[0] ; ++i){

				if (dispECGmode == 3){
					// Lead i goes to column i / 3 and row i % 3.
					w = calWidth + magnify + columnWidth * (i / 3);

					// 0-2（1列目）
					if (i < 3) {
						n = chnHeight * magnify * (i + 1);
						// Each call returns the sample after its last drawn one, and the next
						// column starts there, so the four columns follow one another in time
						// rather than showing the same moment.
						w1 = drawWaveform(og, chnLead[i + 1], index, w, n, magnify,
								columnWidth);

					} else {

						if (i < 6) {	// 3-5（2列目）
							n = chnHeight * magnify * (i - 2);
							w2 = drawWaveform(og, chnLead[i + 1], w1, w, n, magnify,
									columnWidth);

						} else {
							if (i < 9) {	// 6-8（3列目）
								n = chnHeight * magnify * (i - 5);
								w3 = drawWaveform(og, chnLead[i + 1], w2, w, n, magnify,
										columnWidth);

							} else {
								n = chnHeight * magnify * (i - 8);
								drawWaveform(og, chnLead[i + 1], w3, w, n, magnify,
										columnWidth);
							}
						}
					}

				} else {
					w = calWidth + magnify;
					// In six-row mode, leads 6 and up move to the right column with rows
					// restarting at the top. They begin at the same index as the left column, so
					// both columns cover the same moment.
					if (i >= 6) {
						w = w + dispWidth;
					}
					n = i < 6 ? chnHeight * magnify * (i + 1) : chnHeight
							* magnify * (i - 5);
					// When no right column is in use, a lead gets the full width.
					if (chnLead[0] > 6) {
						drawWaveform(og, chnLead[i + 1], index, w, n, magnify,
								dispWidth - magnify);
					} else {
						drawWaveform(og, chnLead[i + 1], index, w, n, magnify,
								dispWidth * 2 - magnify);
					}
				}
			}

		}
		catch (Exception e){
			showStatus(String.valueOf(e));
			errorInd = true;
			errorText = String.valueOf(e);
			repaint();
		}

	}

/**************************************************
** drawWaveform : Draw one lead
**************************************************/
	protected int drawWaveform(Graphics dg, int lead, int index, int w,
			int h, int magnify, int ww) throws Exception{

	// Draws one lead from sample index, with its baseline at y = h, its left edge at x = w,
	// magnify pixels per 40 ms and per gain-sized millimetre, across ww pixels; returns index plus
	// the number of samples consumed.
	int n = 0;
	int x, x1, third;
	int gain, samples;
	short max, min, point, lastPoint, maxW, lastMin, top, bottom;
	float fticks, fvticks, fxpos;

	// Font
	Font engFont = new Font("Times New Roman", Font.BOLD, 14);

	// Display object
	GetECG CH = new GetECG( lead);
	dg.setFont(engFont);
	dg.setColor(Color.BLUE);

	// Lead name
	dg.drawString(getLeadName(lead), w + 5, h - 20);

	// Edit data
	samples = rootFrame.sequence * rootFrame.block;
	// samples bounds every lead's read to the root frame's record length.
	gain = (sense == 0) ? 200 : ( (sense == 1) ? 100 : 50) ;
	// Shifts the baseline by the midpoint of the visible extremes, so that midpoint lands on the
	// row's baseline whatever the signal's offset: a midpoint worth 10 pixels moves h from 80 to
	// 90, and a sample at that level is drawn at y = 80.
	h = (int)(h + CH.WaveCenter(index, ww * 40 / magnify, samples) *
						magnify * rootFrame.resolution / gain);

	// Line drawing with anti-aliasing
	if ((smMode != 0) && (smMode != 2)) {
		dg.setColor(Color.black);
		Graphics2D g2 = (Graphics2D) dg;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
							RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setStroke(new BasicStroke((float) penWidth,
											BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));

		lastPoint = 0;
		n = 0;
		x1 = 0;
		// Pixels per sample: 2 ms sampling at magnify 4 gives 0.2, so five samples share one pixel
		// column.
		fticks = rootFrame.sampling * magnify / 40f;
		// fvticks is the next whole pixel at which a segment is drawn; samples before it only
		// widen the range held in maxW and min.
		fvticks = 0;
		fxpos = 0;
		maxW = 0;
		min = 0;
		boolean isFirst = true;

		// The filter restarts here because WaveCenter has just run it over the same samples.
		CH.fltInit();
		x = 0;
		while (x < ww && n + index < samples) {
			point = (short) (CH.Wavedata(n + index) * magnify
					* rootFrame.resolution / gain);
			if (isFirst) {
				lastPoint = maxW = min = point;
			}

			if (point > maxW) {
				maxW = point;
			} else {
				if (point < min) {
					min = point;
				}
			}

			++n;
			isFirst = false;

			fxpos = fxpos + fticks;
			x = (int) fxpos;
			if (fxpos < fvticks) {
				continue;
			}
			++fvticks;

			// Use the extreme farther from the last point
			if (Math.abs(lastPoint - maxW) < Math.abs(lastPoint - min)) {
				// Of the column's two extremes, the segment goes to the one farther from the
				// previous end, so narrow spikes stay visible after compression.
				maxW = min;
			}

			// Line drawing rendered
			g2.drawLine(w + x1, h - lastPoint, w + x, h - maxW);

			lastPoint = maxW;
			// The current sample starts the next column's range.
			min = maxW = point;
			x1 = x;

		}

	} else {

		// Eight steps of gray; the grayscale renderer shades the outer thirds of each column
		// lighter than its middle.
		Color grayColor[] = new Color[8];
		grayColor[0] = new Color(0, 0, 0);
		grayColor[1] = new Color(32, 32, 32);
		grayColor[2] = new Color(64, 64, 64);
		grayColor[3] = new Color(96, 96, 96);
		grayColor[4] = new Color(128, 128, 128);
		grayColor[5] = new Color(160, 160, 160);
		grayColor[6] = new Color(192, 192, 192);
		grayColor[7] = new Color(224, 224, 224);

		Color lightGray = grayColor[6];
		Color midGray = grayColor[4];

		max = min = lastPoint = lastMin = 0;
		int lastThird = 0;
		x1 = 0;
		n = 0;
		boolean isFirst = true;

		// Pen width above and below the level
		short penAbove = (short) (pWidth / 2);
		// The pen is split around the trace: width 2 gives 1 pixel above and 0 below, width 3
		// gives 1 and 1.
		short penBelow = (short) (pWidth - pWidth / 2 - 1);

		if (penBelow < 0) {
			penBelow = 0;
		}

		// Display parameters
		fticks = rootFrame.sampling * magnify / 40f;
		fvticks = 0;
		fxpos = 0;

		CH.fltInit();

		x = 0;
		while (x < ww && n + index < samples) {

			// Level in pixels
			point = (short) (CH.Wavedata(n + index) * magnify
					* rootFrame.resolution / gain);

			if (isFirst) {
				max = min = lastPoint = lastMin = point;
			}

			// Minimum and maximum
			if (point > max) {
				max = point;
			} else {
				if (point < min) {
					min = point;
				}
			}

			++n;

			isFirst = false;

			fxpos = fxpos + fticks;
			x = (int) fxpos;
			if (fxpos < fvticks) {
				continue;
			}

			++fvticks;

			// Add the pen width
			top = (short) (max + penAbove);
			// The column spans from bottom to top including the pen width; third is a third of
			// that span.
			bottom = (short) (min - penBelow);

			// A third of the range
			third = (top - bottom) / 3;

			// If min and max are next to each other
			if (top - bottom <= 3) {	// In minimum pixel units

				// A span of 3 pixels or less is drawn as one solid black line.
				dg.setColor(grayColor[0]);
				dg.drawLine(w + x, h - bottom, w + x, h - top);

			} else {
				// When the previous column lay at or below this one's bottom, the trace is rising.
				// A light stroke joins from the previous column, and this column is shaded
				// mid-gray in its outer thirds and darker in the middle.
				if (lastPoint - lastThird <= bottom) {
					dg.setColor(lightGray);
					dg.drawLine(w + x1, h - lastPoint, w + x1, h - bottom - third);

					dg.drawLine(w + x, h - lastPoint + lastThird, w + x, h - lastPoint);
					dg.setColor(midGray);
					dg.drawLine(w + x, h - lastPoint, w + x, h - bottom - third);
					dg.drawLine(w + x, h - top + third, w + x, h - top);

					// Polyline
					dg.setColor(grayColor[3]);
					dg.drawLine(w + x, h - bottom - third, w + x, h - top + third);
				} else {
					// The mirror case for a falling trace, where the previous column lay at or
					// above this one's top.
					if (lastMin + lastThird >= top) {
						dg.setColor(lightGray);
						dg.drawLine(w + x1, h - lastMin, w + x1, h - top + third);

						dg.drawLine(w + x, h - lastMin - lastThird, w + x, h
									- lastMin);
						dg.setColor(midGray);
						dg.drawLine(w + x, h - lastMin, w + x, h - top + third);
						dg.drawLine(w + x, h - bottom - third, w + x, h - bottom);

						// Polyline
						dg.setColor(grayColor[3]);
						dg.drawLine(w + x, h - top + third, w + x, h - bottom
									- third);

					} else {
						// Otherwise the columns overlap and only this column is drawn, with
						// mid-gray outer thirds around a darker middle.
						dg.setColor(grayColor[4]);
						dg.drawLine(w + x, h - bottom, w + x, h - bottom - third);
						dg.drawLine(w + x, h - top + third, w + x, h - top);

						// Polyline
						dg.setColor(grayColor[3]);
						dg.drawLine(w + x, h - bottom - third, w + x, h - top + third);

					}
				}

			}

			// The column's top, bottom and third are kept for shading the next one.
			lastPoint = top;
			lastMin = bottom;
			min = point;
			max = point;
			lastThird = third;
			x1 = x;

		}

	}

	// WaveView chains the columns of three-row mode on this value.
	return index + n;

}


/**************************************************
** SubWinView : Overall display
**************************************************/
	protected void SubWinView( Graphics sg, int lead, int index)
	{

		// Local var
		int i;
		int x1, x3;
		int max1, level, min1, mV;
		int n, k;
		int samples;
		float ratio;
		GetECG CH = new GetECG( lead) ;

		// Edit info
		samples = rootFrame.sequence * rootFrame.block;
		// The strip compresses the whole record into the width of the calibration strip plus both
		// ECG columns.
		subWinWidth = calWidth + dispWidth + dispWidth;

		// Base point of main window
		x3 = subWinWidth * index / samples;

		// i becomes the width in strip pixels of the span the main view shows. That view's
		// milliseconds (pixels * 40 / magnify) are turned into samples and scaled by subWinWidth /
		// samples; x3 is where startPoint falls in the strip.
		if (dispECGmode == 3){	// 3列

			i = (int)((dispWidth * 2 - magnify) * 40 * subWinWidth / samples
				/ rootFrame.sampling / magnify);

		} else {

			// Width of window
			if (chnLead[0] > 6){

				i = (int)((dispWidth - magnify) * 40 * subWinWidth / samples
					/ rootFrame.sampling / magnify);

			} else {

				i = (int)((dispWidth * 2 - magnify) * 40 * subWinWidth / samples
					/ rootFrame.sampling / magnify);
			}

		}

		// The expanded view shows a quarter of the time per pixel, hence 10 instead of 40.
		if (dispMode == 2){

			// Base point of main window
			x3 = subWinWidth * index / samples;

			// Width of expanded screen
			i = (int)((dispWidth * 2 - magnify) * 10 * subWinWidth / samples
				/ rootFrame.sampling / magnify);
		}

		// Keeps the highlighted span from running past the strip's right edge.
		if (i + x3 >  subWinWidth) i = subWinWidth - x3;

		// All display ranges
		sg.setClip(0, winHeight + magnify, subWinWidth + 1, subWinHeight + 1);
		sg.setColor(Color.WHITE);
		sg.fillRect(0, winHeight + magnify, subWinWidth, subWinHeight);

		// Location information
		Color bColor = new Color (255, 240, 208);
		sg.setColor(bColor);
		sg.fillRect(x3, winHeight + magnify, i, subWinHeight);

		// All the leads (Present lead)
		sg.setColor(Color.BLACK);
		sg.drawRect(0, winHeight + magnify, subWinWidth, subWinHeight);

		// Initial setting of max1, min1
		max1 = min1 = (int)(CH.Wavedata(0) * magnify * rootFrame.resolution / 100f / 2);
		// Levels use a fixed divisor of 100 and are then halved, independent of sense, so the
		// strip's scale does not follow sensitivity clicks.
		mV = (winHeight + magnify) + subWinHeight / 2;

		// Display parameters
		float xpos = 0;
		// Strip pixels per sample: 10000 samples in 796 pixels give about 0.08, so about 12
		// samples share a column.
		ratio = (float)subWinWidth / samples;
		x3 = 0;

		// Smooth process
		if ( smMode <= 1 ) {

			// Minimum and maximum
			sg.setColor(Color.BLACK);

			Graphics2D g2 = (Graphics2D) sg;
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
								RenderingHints.VALUE_ANTIALIAS_OFF);
			g2.setStroke(new BasicStroke());

			for (n = 0; n < samples; ++n) {
				level = (int)(CH.Wavedata( n) * magnify * rootFrame.resolution / 100f / 2);

				max1 = Math.max(max1, level);
				min1 = Math.min(min1, level);

				xpos = xpos + ratio;
				x1 = (int) xpos;

				// One vertical line per pixel
				if (x1 >= x3) {
					// Each time the position reaches a new pixel column, a vertical bar from the
					// column's maximum to its minimum is drawn, and the range restarts at the
					// current sample.
					sg.drawLine(x3, mV - max1, x3, mV - min1);
					++x3;
					min1 = level;
					max1 = level;
				}

			}

		} else {

			// Last point
			int lastLevel = min1;
			x3 = 0;

			Graphics2D g2 = (Graphics2D) sg;
			sg.setColor(Color.black);
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
								RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setStroke(new BasicStroke(1, BasicStroke.CAP_BUTT,
					BasicStroke.JOIN_MITER));

			for (n = 0; n < samples; ++n) {
				level = (int) (CH.Wavedata(n)
						* magnify * rootFrame.resolution / 100f / 2);

				max1 = Math.max(max1, level);
				min1 = Math.min(min1, level);

				xpos = xpos + ratio;
				x1 = (int) xpos;

				// Line to the extreme farther from the last point
				if (x1 >= x3) {
					// As in drawWaveform, the segment goes to whichever extreme is farther from
					// the previous end.
					if (Math.abs(lastLevel - max1) < Math.abs(lastLevel - min1)) {
						max1 = min1;
					}

					g2.drawLine(x3, mV - lastLevel, x3 + 1, mV - max1);

					++x3;
					lastLevel = max1;
					min1 = level;
					max1 = level;

				}

			}

			// Return line
			g2.setStroke(new BasicStroke());
		}

		// Time line for second display
		i = (int)(samples * rootFrame.sampling / 1000f);
		// i counts the whole seconds in the record, and the loop marks each second boundary at the
		// top and bottom edges, so a 10.0 s record gets marks at seconds 1 to 9.
		k = winHeight + magnify;

		for (n = 1; n < i; ++n){

			// position
			x3 = subWinWidth * n / i;

			// Upper part
			sg.drawLine(x3, k , x3, k + 10);

			// Lower part
			sg.drawLine(x3, k + subWinHeight, x3, k + subWinHeight - 10);
		}

		// letter
		Font engFont = new Font("Times New Roman", Font.BOLD, 14);
		sg.setFont(engFont);
		sg.setColor(Color.BLUE);
		// The label gives the lead shown and the record length in seconds.
		sg.drawString(getLeadName(lead) + "  " +
			String.valueOf(samples * rootFrame.sampling / 1000f) + " sec", 5, winHeight + 20);

	}


/**************************************************
** ScrollCont : Scroll bar control
**************************************************/
	protected void ScrollCont(int pos) {

		// i is the number of samples the current view shows, used as the scrollbar's visible
		// amount: two columns of 390 pixels at magnify 4 and 2 ms sampling give 390 * 2 * 40 / 4 /
		// 2 = 3900.
		int samples = rootFrame.sequence * rootFrame.block;
		int wiWidth = calWidth + dispWidth + dispWidth;
		int i = 0;

		if (dispMode == 1){

			// Width of window
			if (dispECGmode == 3){

				i = (int)(dispWidth * 2 * 40 / magnify / rootFrame.sampling);

			} else {

				if (chnLead[0] > 6){

					// In the two-column layout both columns show the same span, so only one
					// column's width counts.
					i = (int)(dispWidth * 40 / magnify / rootFrame.sampling);

				} else {

					i = (int)(dispWidth * 2 * 40 / magnify / rootFrame.sampling);

				}

			}

		} else {	// Expanded

			// The expanded view covers a quarter of the time per pixel, hence 10 instead of 40.
			i = (int)((dispWidth * 2 - magnify) * 10 / magnify / rootFrame.sampling);

		}

		// Scroll bar
		ECGScrollbar.setBounds(0, winHeight + 1, wiWidth, 16);

		// Scroll bar values
		ECGScrollbar.setValues(pos, i, 0, samples);

		// Increment settings
		ECGScrollbar.setBlockIncrement(i / 4);
		// Page steps are a quarter of the visible span and line steps a sixteenth. AWT limits the
		// value to the maximum minus the visible amount, so the view cannot scroll past the last
		// sample.
		ECGScrollbar.setUnitIncrement(i / 16);

	}

/**************************************************
** Scroll bar
**************************************************/
	public void adjustmentValueChanged(AdjustmentEvent e) {

		// The scrollbar works directly in sample indexes, so its value becomes the start sample.
		startPoint = e.getValue();
		repaint();
	}


/**************************************************
** drawIntScale : Draw a ruler
**************************************************/
	protected void drawIntScale(Graphics og, int srx, int sry, int fh, int ww, int rulWidth) {

		// Color
		og.setColor(Color.BLUE);

		// Ruler bar
		og.fillRect(srx, fh - 2, rulWidth, 5);

		// Ruler lines
		int lx;
		// Draws 50 ticks ww pixels apart, 25 before the tick at x = sry and 24 after it, keeping
		// only those strictly inside the bar; with ww 100 and sry 300, ticks fall at 200, 300, 400
		// and so on. Each tick reaches lineLength pixels above and below the bar at y = fh.
		for (int i = 0; i < 50; ++i){	// 50本

			lx = sry - 25 * ww + ww * i;

			if (lx > srx && lx < srx + rulWidth){
				og.drawLine(lx, fh - lineLength, lx, fh + 5 + lineLength);
			}

		}

	}

/**************************************************
**  Value display
**************************************************/
	protected void showValue(Graphics dg, int strX, int strY, String midStr) {

		// Color
		Color valSurf = new Color(255, 255, 192);		// Main part

		// Font
		int fontSize = 11;
		Font valFont = new Font("Arial", Font.PLAIN, fontSize);

		// Setting
		dg.setFont(valFont);

		// Text property
		FontMetrics metrics = dg.getFontMetrics();
		int textHeight = metrics.getHeight();
		// The box is 4 pixels wider than the text and one line high, with a gray shadow offset 2
		// pixels down and right.
		int textWidth = metrics.stringWidth(midStr)+4;

		// Shadow
		dg.setColor(Color.GRAY);
		dg.fillRect(strX + 2, strY + 2, textWidth, textHeight);

		// Text display
		dg.setColor(valSurf);
		dg.fillRect(strX, strY, textWidth, textHeight);

		// Back surface
		dg.setColor(Color.BLACK);
		dg.drawRect(strX, strY, textWidth, textHeight);

		// Character
		dg.drawString(midStr, strX + 3, strY + metrics.getAscent());

	}

/**************************************************
** getLeadName : Leadコードより文字列を返す
**************************************************/
	protected String getLeadName( int lead ){

		// Only the first 23 codes are searched, so the aliases at the end of the tables never
		// supply a name; an unknown code gives an empty string.
		for (int i = 0; i < 23; ++i ){
			if (leadCode[i] == lead) return leadName[i];
		}

		return "";

	}


/**************************************************
** Hi-Cut Filter, Get Filtered ECG
**************************************************/
	protected class GetECG {

		/**
		 * For a recorded lead this points at its frame; derived leads leave it null and read Lead1
		 * and Lead2 instead.
		 */
		MfFrame chnFrame = null;	// Frame of a recorded lead

		int calLead = -1;			// Derived lead code (-1: recorded lead)
		MfFrame Lead1 = null;
		MfFrame Lead2 = null;

		double a0 = 0, a1 = 0, a2 = 0;	// IIR coefficients
		double b0 = 0, b1 = 0, b2 = 0;	// IIR coefficients
		/**
		 * fDt holds the last two outputs in slots 0 and 1 and the last two inputs in slots 2 and
		 * 3.
		 */
		double[] fDt;				// IIR history
		final double p = 2.0 * Math.PI;

		/**
		 * c holds the FIR weights and d the samples around the current one; both are 2 * cent + 1
		 * long, with the current sample at cent.
		 */
		int[] c, d;					// FIR coefficients and data
		final int cent = 16;		// FIR center
		int cmax = 0;				// FIR half width

		/**
		 * True until the first Wavedata after fltInit has filled the sample window.
		 */
		boolean fInit = false;		// initialization completed or not (FIR)

		// Initialization
		GetECG( int leadCode ) {

			calLead = leadCode;

			// チャンネル設定
			for (int i = 0; i < rootFrame.chn ; ++i){

				// Lead 1
				if (getFrame( i).lead == MWF_ECG12_1){
					Lead1 = getFrame( i);
				}

				// Lead 2
				if (getFrame( i).lead == MWF_ECG12_2){
					Lead2 = getFrame( i);
				}

				if (getFrame( i).lead == leadCode){
					chnFrame = getFrame( i);
					calLead = -1;
					break;
				}

			}

			// A lead derived without leads I and II stays flat, as an unrecorded lead
			if (calLead != -1 && (Lead1 == null || Lead2 == null)) calLead = 0;

			// Filter initialization
			fltInit();

		}


		// Hi-Cut Filter initialization
		protected void fltInit( ) {
			// fltInit must run before each left-to-right pass, since both filters keep state
			// between consecutive Wavedata calls.
			if (FIR){	// FIR

				// Coefficients and data storage
				c = new int[cent * 2 + 1];
				d = new int[cent * 2 + 1];
				c[cent] = 10;
				cmax = 0;

				for (int i = 1; i <= cent; ++i) {
					// Weights follow sin(kx)/(kx) scaled to 10, with k = 2π · frequency · sampling
					// / 1000, stopping at the first weight that truncates to 0 or below, and at 16
					// each side at most. For 30 Hz and 2 ms sampling k is about 0.377, the seventh
					// tap is the last positive one, and cmax is 7.
					int x = (int) (10
							* Math.sin(p * frequency * rootFrame.sampling / 1000.0
									* i)
							/ (p * frequency * rootFrame.sampling / 1000.0 * i));
					if (x <= 0)
						break;
					++cmax;
					c[cent + cmax] = x;
					c[cent - cmax] = x;
				}

				fInit = true;
			} else {	// IIR

				fDt = new double[4];

				// omega is the cut-off in radians per sample: 30 Hz at 2 ms gives about 0.377.
				double omega = p * (rootFrame.sampling / 1000.0) * frequency;

				// Initialization
				b0 = omega * omega + omega * 2 * 1.414213562 + 4;
				// These are the coefficients of a second-order low-pass with damping √2
				// (Butterworth form), taken through the bilinear transform without pre-warping.
				// The b values divide and weight the output history and the a values weight the
				// inputs. Both sets sum to 4 · omega², so a constant input passes at unit gain.
				b1 = 2 * omega * omega - 8;
				b2 = omega * omega - omega * 2 * 1.414213562 + 4;
				a0 = omega * omega;
				a1 = 2 * omega * omega;
				a2 = omega * omega;

				for (int i = 0; i < 4; ++i) {
					fDt[i] = 0;
				}
			}
		}

		// Derived channel data
		private short caldata(int start) {
			short cal = 0;
			switch (calLead) {
				case MWF_ECG12_3: // Lead 3(Lead2 – Lead 1)
					cal = (short)(Lead2.ECG[start] - Lead1.ECG[start]);
					break;
				case MWF_ECG12_aVL: // aVL (Lead1 – Lead2 / 2)
					cal = (short)(Lead1.ECG[start] - (Lead2.ECG[start] / 2));
					break;
				case MWF_ECG12_aVR: // aVR (–(Lead1 + Lead2) / 2)
					cal = (short)(-((Lead1.ECG[start] + Lead2.ECG[start]) / 2));
					break;
				case -MWF_ECG12_aVR: // –aVR ((Lead1 + Lead2) / 2)
					cal = (short)((Lead1.ECG[start] + Lead2.ECG[start]) / 2);
					break;
				case MWF_ECG12_aVF: // aVF (Lead2 – Lead1 / 2)
					cal = (short)(Lead2.ECG[start] - (Lead1.ECG[start] / 2));
					break;
				// The recorded lead is read directly.
				case -1:
					cal = chnFrame.ECG[start]; // No derived channels
					break;
			}
			return cal;
		}

		// Get Filtered ECG
		protected short Wavedata(int start) {

			int i, n;
			int weightSum, dataSum;
			double da;
			int dwave;

			// The raw or derived sample; without HiCut it is returned unchanged.
			dwave = caldata( start);

			if (HiCut) {		// with Filter

				if (FIR) {		// FIR

					// Fill the data storage
					if (fInit) {	// 最初だけ
						// On the first call after fltInit, the window is filled with samples start
						// - cmax - 1 to start + cmax - 1. The shift below moves them one place and
						// appends start + cmax, which leaves sample start at the centre.
						for (i = -cmax - 1; i < cmax; ++i) {
							n = start + i;
							if (n >= 0
									&& n < rootFrame.sequence * rootFrame.block) {
								d[cent + i + 1] = caldata(start + i);
							} else {
								// Positions outside the record are marked with Integer.MIN_VALUE
								// and left out of both sums, so near the ends the average uses
								// only the weights of real samples.
								d[cent + i + 1] = Integer.MIN_VALUE;
							}
						}
					}

					// Calculation
					dataSum = 0;
					n = Integer.MIN_VALUE;
					// Each later call assumes it is for the sample after the previous one; a jump
					// would average the wrong neighbours until fltInit runs again.
					if ((start + cmax) < rootFrame.sequence * rootFrame.block) {
						n = caldata(start + cmax);
					} 
					weightSum = 0;
					for (i = cent - cmax; i < cent + cmax; ++i) {
						d[i] = d[i + 1];
						if (d[i] != Integer.MIN_VALUE) {
							dataSum = dataSum + d[i] * c[i];
							weightSum = weightSum + c[i];
						}
					}
					d[i] = n;

					if (d[i] != Integer.MIN_VALUE) {
						dataSum = dataSum + d[i] * c[i];
						weightSum = weightSum + c[i];
					}

					// The weighted mean of the window; the centre weight is counted whenever start
					// lies within the record, which keeps weightSum positive.
					dwave = dataSum / weightSum;
					fInit = false;

				} else {		// IIR

					// The difference equation y = (a0·x + a1·x₁ + a2·x₂ − b1·y₁ − b2·y₂) / b0, run
					// on the history in fDt.
					da = (a0 * dwave + a1 * fDt[2] + a2 * fDt[3]
							- b1 * fDt[0] - b2 * fDt[1])
							/ b0;
					fDt[1] = fDt[0];		// previous output
					fDt[0] = da;			// output
					fDt[3] = fDt[2];		// previous input
					fDt[2] = dwave;			// input
					// The full-precision output stays in fDt; only the returned value is
					// truncated.
					dwave = (int) da;

				}

			}

			return (short) dwave;

		} // Wavedata()

		// Waveform middle point
		protected short WaveCenter( int start, int pix, int maxs) {
			short wmax = 0, wmin = 0, wtmp;
			int i;
			boolean isFirst = true;

			// Scans up to pix samples from start, stopping at maxs, through Wavedata, so it
			// advances the filter state and callers reset it afterwards. It returns the midpoint
			// of the extremes, or 0 when the window is empty; extremes 300 and -100 give 100.
			for (i = 0; i < pix && (i + start) < maxs; i++) {
				wtmp = Wavedata(i + start);
				if (isFirst) {
					wmin = wtmp;
					wmax = wtmp;
					isFirst = false;
				}
				if (wtmp > wmax) {	//Maximum value
					wmax = wtmp;
				}
				if (wtmp < wmin) {	//Minimum value
					wmin = wtmp;
				}
			}

			return (short) ((wmax + wmin) / 2);
		}

	}


/**************************************************
** mouseClicked：マウス click
**************************************************/
	public void mouseClicked(MouseEvent e){

		int x = e.getX();
		int y = e.getY();

		// Filter area
		if ( y <= flPos.y && x >= flPos.x && x <= flPos.x + 80 ){

			// Toggle filter
			HiCut = ! HiCut;
			repaint();

		} else {

			// Main window
			if ( y <= winHeight && x >= calWidth + magnify && x <= dispWidth + dispWidth + magnify ){
	
				// Any click in the ECG area discards the current caliper or ruler.
				bsPos.x = bsPos.y = rfPos.x = rfPos.y = -1;
				dragMode = false;
				// Samples per main-view pixel, truncated: 2 ms sampling at magnify 4 gives 40 / 2
				// / 4 = 5.
				int samplesPerPixel = (int)(40f / rootFrame.sampling / magnify);
	
				// Magnify
				if ( dispMode >= 2 ){
	
					if (e.getClickCount() >= 2){	// Double click
						dispMode = 1;
	
						// Check with boundary values, adjust ECG start position
						if (chnLead[0] > 6){
							// Going back to the main view restarts at sample 0 if that view,
							// starting at startPoint, would run past the last sample.
							if (startPoint + (dispWidth + calWidth + magnify) * samplesPerPixel >=  rootFrame.sequence * rootFrame.block ){
								startPoint = 0;
							}
						} else {
							if (startPoint + (dispWidth * 2 + calWidth + magnify) * samplesPerPixel >=  rootFrame.sequence * rootFrame.block ){
								startPoint = 0;
							}
						}
	
	
					}
	
				} else {
	
					if (e.getClickCount() >= 2){	// Double click
						// Magnify channel number (from 0 to ..
						magnifyCHN = (y - chnHeight * magnify / 2) / (chnHeight * magnify);
						// Clamps the row to the rows actually drawn.
						int chnNumber = Math.min(chnLead[0], dispECGmode);	// Rows of leads
						--chnNumber;	// Last channel index
						if (magnifyCHN < 0) {
							magnifyCHN = 0;
						} else if (magnifyCHN > chnNumber) {
							magnifyCHN = chnNumber;
						}
	
						// Amplification start position
	
						// Three columns
						if (dispECGmode == 3){
	
							// Magnification start position: the columns follow one another in time
							startPoint = startPoint + (x - magnify - calWidth) * samplesPerPixel;
	
							// In three-row mode the columns follow one another in time, so the x
							// offset from the left edge converts straight into samples, and each
							// column to the right adds 3 to the row.
							if (x > dispWidth / 2 + calWidth + magnify){	// Past the first column
	
								if (x <= dispWidth + calWidth + magnify){	// Second column
	
									magnifyCHN = magnifyCHN + 3;
	
								} else {
	
									if (x <= dispWidth + dispWidth / 2 + calWidth + magnify){	// Third column
	
										magnifyCHN = magnifyCHN + 6;
	
									} else {	// Fourth column
										magnifyCHN = magnifyCHN + 9;
									}
								}
	
							}
	
	
						} else {	// 12本の時
	
	
							// Two columns
							if (chnLead[0] > 6 && x >= dispWidth + calWidth + magnify + magnify){
	
								// In two-column mode the right column shows the same span as the
								// left, so the offset is measured from the right column's own
								// edge, and its leads are 6 further down the list.
								magnifyCHN = magnifyCHN + 6;
								startPoint = startPoint + (x - (dispWidth + calWidth + magnify + magnify)) * samplesPerPixel;
	
							} else {	// Single column
	
								startPoint = startPoint + (x - magnify - calWidth) * samplesPerPixel;
	
							}
	
						}
	
						// A blank slot magnifies the last lead shown
						magnifyCHN = Math.min(magnifyCHN, chnLead[0] - 1);

						if (startPoint < 0){
							startPoint = 0;
						}
	
						dispMode = 2;
						// The over-all strip follows the magnified lead.
						subCHN = magnifyCHN;	// Copy to target
	
					}
				}
	
				repaint();
	
			} else {
	
				// Overall display on lower section
				if ( y >= winHeight + magnify && y <= winHeight + subWinHeight ){
	
					if (subWin){
	
						// ECG display start position
						int drawPointer = x * (rootFrame.sequence * rootFrame.block) / subWinWidth ;
						// The strip maps x linearly onto the record: x = 398 in a 796-pixel strip
						// of 10000 samples gives sample 5000.
						if (drawPointer < 0) drawPointer = 0;
						startPoint = drawPointer;
						repaint();

					}
	
				} else {
	
					// Sensitivity change
					if ( y <= winHeight && x <= calWidth ){
						// Clicks on the calibration strip cycle the sensitivity 0, 1, 2, 0.
						if (++sense > 2 ) sense = 0;
						repaint();
					}
	
				}
	
			}
		}

		// Every click restarts the tip timer and hides any tip.
		tipsReset(e);

	}


/**************************************************
** mouseDragged：マウス drag
**************************************************/
	public void mouseDragged(MouseEvent e){

		int x = e.getX();
		int y = e.getY();

		if ( y <= winHeight && x >= calWidth + magnify && x <= dispWidth + dispWidth + magnify ){	// in the main window

			if (dragMode ){	// in the dragging of caliper

				// Moving keeps the caliper's length: both ends shift by the same amount as the
				// pointer.
				bsPos.y = rfPos.y = y;
				bsPos.x = bsPos.x + x - rfPos.x;
				rfPos.x = x;

			} else {

				// Otherwise the drag stretches the end point away from the press position.
				rfPos.x = x;
				rfPos.y = y;

			}

			// Only the overlays change, so the off-screen image is reused.
			redraw = false;
			repaint();

		} else if ( subWin && y >= winHeight + magnify && y <= winHeight + magnify + subWinHeight ){

			// In the overall processing

			// Position
			int wx = x * (rootFrame.sequence * rootFrame.block) / subWinWidth ;
			// Dragging in the strip scrolls just as a click there does.
			if (wx < 0) wx = 0;
			startPoint = wx;
			repaint();

		}

		tipsReset(e);

	}


/**************************************************
** mousePressed()
**************************************************/
	public void mousePressed(MouseEvent e){

		int x = e.getX();
		int y = e.getY();

		// Main window
		if ( y <= winHeight && x >= calWidth + magnify && x <= dispWidth + dispWidth + magnify ){

			// With a complete caliper in the main view, a press within 4 pixels of its line grabs
			// it for moving; any other press starts a new measurement at the pointer.
			if (dispMode <= 1 && bsPos.x != -1 && rfPos.x != -1){	// in the main window and length is defined

				if (y >= bsPos.y - 2 - 2 && y <= bsPos.y + 2 + 2){ 	// Line dragging bar hit

					bsPos.y = rfPos.y = y;
					// Shifts both ends so the end point jumps to the pointer while the length
					// stays the same.
					bsPos.x = bsPos.x + x - rfPos.x;
					rfPos.x = x;

					dragMode = true ;
	
				} else {

					bsPos.x = x;
					bsPos.y = y;
					rfPos.x = rfPos.y = -1;
					dragMode = false;

				}

			} else {

				// In the expanded view every press starts a new measurement.
				bsPos.x = x;
				bsPos.y = y;
				rfPos.x = rfPos.y = -1;
				dragMode = false;

			}

		} else {

			// Overall display in the lower part
			if ( subWin && y >= winHeight + magnify && y <= winHeight + magnify + subWinHeight ){

				// ECG display start position
				int wx = x * (rootFrame.sequence * rootFrame.block) / subWinWidth ;
				if (wx < 0) wx = 0;
				startPoint = wx;
				repaint();

			}

		}

		tipsReset(e);

	}


/**************************************************
** mouseReleased()
**************************************************/
	public void mouseReleased(MouseEvent e){

		tipsReset(e);

	}


/**************************************************
** mouseMoved：マウス move
**************************************************/
	public void mouseMoved(MouseEvent e){

		if (tsMode) {
			// A visible tip is removed by repainting only the overlays.
			redraw = false;
			repaint();
		}

		tipsReset(e);

	}


/**************************************************
** mouseEntered：マウス入る
**************************************************/
	public void mouseEntered(MouseEvent e){
	}


/**************************************************
** mouseExited: mouse pointer goes out
**************************************************/
	public void mouseExited(MouseEvent e){

		if (tsMode) {
			redraw = false;
			repaint();
		}

		tipsReset(e);

	}


/**************************************************
**  Tips initialization
**************************************************/
	private void tipsReset(MouseEvent e){

		tsMode = false;
		tsTime = 0;
		// The pointer position is kept so the next tip appears just above where the mouse stopped.
		tsPos.x = e.getX();
		tsPos.y = e.getY();

	}


	// Error output
	protected void errorDisp(Graphics og, int lvl, String errorMsg){

		// Character size
		og.setFont(new Font("Arial", Font.PLAIN, 32));

		FontMetrics metrics = og.getFontMetrics();
		Dimension d = getSize();
		og.setColor(Color.WHITE);
		og.fillRect(0, 0, d.width, d.height);

		// Error color
		og.setColor(Color.RED);

		// The message is centred horizontally, with its baseline one ascent above the middle.
		int h = d.height / 2 - metrics.getAscent();
		int w = (d.width - metrics.stringWidth(errorMsg)) / 2;
		og.drawString(errorMsg, w, h);

	}

}
