package telvabex.plugins.shared.util;

import java.util.StringTokenizer;

/**
 * A timecode value: a frame count in one of the supported timecode formats.
 */

public class Timecode implements Comparable
{
	private static final boolean SHOW_FORMAT = false;
	private static final boolean WRAP24 = true;

public static final short WHOLE_SECONDS_FORMAT = 1;
public static final short DECIMAL_FORMAT = 10;
public static final short P15_FORMAT = 15;
public static final short P24_NTSC_FORMAT = 2398;
public static final short P24_FORMAT = 24;
public static final short PAL_FORMAT = 25;
public static final short NTSC_DF_FORMAT = 2997;
public static final short NTSC_NDF_FORMAT = 3000;
public static final short NTSC_EXACT_FORMAT = 30;
public static final short P50_FORMAT = 50;
public static final short P60_NTSC_DF_FORMAT = 5994;
public static final short P60_NTSC_NDF_FORMAT = 6000;
public static final short P60_FORMAT = 60;
public static final short HUNDREDTHS_FORMAT = 100;
public static final short[] AllFormats = {
	WHOLE_SECONDS_FORMAT, DECIMAL_FORMAT,
	P15_FORMAT,	P24_NTSC_FORMAT, P24_FORMAT, PAL_FORMAT,
	NTSC_DF_FORMAT, NTSC_NDF_FORMAT, NTSC_EXACT_FORMAT,
	P50_FORMAT,	P60_NTSC_DF_FORMAT, P60_NTSC_NDF_FORMAT, P60_FORMAT, HUNDREDTHS_FORMAT
};
public static short DefaultFormat;
public static short DefaultNonDropFormat;

public static boolean longHundrethsDisplay = true;
public static boolean showLeadingZero = false;
public static boolean noApostrophes = false;
private String					string;
private int										frames;
private short									format;
private short									invalidHours;						/* original hours value if wrapped */
public static final Timecode		ZERO = new Timecode(0, DECIMAL_FORMAT);
public static final Timecode		VARIOUS = new Timecode();				
	// Stands for several differing timecodes.

private static Class						staticClass;

	public static
Class		
getStaticClass()
	{
		if (staticClass == null) {
			// The class object is created once on first use through the private constructor.
			staticClass = new Timecode().getClass();
		}
		return staticClass;
	}

	// Used when we want to instantiate an empty timecode
	private
	Timecode()
	{
	}

	public static boolean
	isValidFormat(short format) {
		for (int i=0; i<AllFormats.length; i++) {
			if (format == AllFormats[i]) {
				return true;
			}
		}
		return false;
	}

	public boolean
	isNonDropNTSC()
	{
		return (format == NTSC_NDF_FORMAT || format == P60_NTSC_NDF_FORMAT || format == P24_NTSC_FORMAT);
	}

	public boolean
	isDropFrame()
	{
		return (format == NTSC_DF_FORMAT || format == P60_NTSC_DF_FORMAT);
	}

	public static short
	getFormatForFPS(double fps, boolean dropFrame)
	{
		if (fps > 29.95 && fps < 29.99) {
			return dropFrame ? NTSC_DF_FORMAT : NTSC_NDF_FORMAT;
		}
		else if (fps > 59.92 && fps < 59.96) {
			return dropFrame ? P60_NTSC_DF_FORMAT : P60_NTSC_NDF_FORMAT;
		}
		else if (fps > 23.97 && fps < 23.99) {
			return P24_NTSC_FORMAT;
		}
		else if (fps > 119.9 && fps < 120.1) {
			return P60_FORMAT;
		}
		else {
			// Other rates round to the nearest whole fps. 0 is returned if that is not a supported
			// format.
			short fmt = (short) (fps+0.5);
			if (isValidFormat(fmt)) {
				return fmt;
			} else {
				return 0;
			}
		}
	}

	public static short
	getClosestFormatForFPS(double fps)
	{
		double bestDiff = 1e10;
		short bestFormat = AllFormats[0];
		double f, diff;
		for (int i=0; i<AllFormats.length; i++) {
			f = getFPSForFormat(AllFormats[i]);
			diff = (f < fps) ? (fps-f)  : (f-fps) ;
			if (diff < bestDiff) {
				bestDiff = diff;
				bestFormat = AllFormats[i];
			}
		}
		return bestFormat;
	}

	public static double
	getFPSForFormat(short tcFmt)
	{
		return (tcFmt == NTSC_NDF_FORMAT || tcFmt == NTSC_DF_FORMAT) ?
			29.97 :
			(tcFmt == P60_NTSC_NDF_FORMAT || tcFmt == P60_NTSC_DF_FORMAT) ? 
			            59.94 :
			(tcFmt == P24_NTSC_FORMAT) ?
						23.976 :
			(tcFmt);
	}

	public static double
	getFPSForFormatExact(short tcFmt)
	{
		return (tcFmt == NTSC_NDF_FORMAT) ?
			29.970029970029973 :
			(tcFmt == P60_NTSC_NDF_FORMAT) ?
			59.940059940059946 :
 			(tcFmt == P24_NTSC_FORMAT) ?
			23.976023976023978 :
 			(tcFmt > 1000) ?
			(int)(tcFmt / 100.0 + 0.5) / 1.001 :
			(tcFmt);
	}

/**
 * Returns the frame rate as a rational: an int[2] holding the numerator and the denominator,
 * which are exact where the doubles are only approximate.
 */
	public static int[]
	getFPSForFormatRational(short tcFmt)
	{
		return (tcFmt == NTSC_NDF_FORMAT) ?
			new int[] { 30000, 1001 } :
			(tcFmt == P60_NTSC_NDF_FORMAT) ?
			new int[] { 60000, 1001 } :
 			(tcFmt == P24_NTSC_FORMAT) ?
			new int[] { 24000, 1001 } :
 			(tcFmt > 1000) ?
			new int[] { (int)(tcFmt / 100.0 + 0.5)*1000, 1001 } :
			new int[] { tcFmt, 1 };
	}

	/**
	 * Return the frequency with standard NTSC roundings (30000/1001 or 60000/1001)
	 */
	public static double
	getRoundedFPSForFormat(short tcFmt)
	{
		return (tcFmt == NTSC_NDF_FORMAT) ?
			29.97 :
			(tcFmt == P60_NTSC_NDF_FORMAT) ?
			59.94 :
			(tcFmt > 1000) ?
			tcFmt / 100.0 :
			(tcFmt);
	}

	public static double
	getNominalFPSForFormat(short tcFmt)
	{
		// Non-drop NTSC codes give the whole rate, e.g. 3000 gives 30. Drop-frame codes and codes
		// under 1000 give the rounded rate.
		return ((tcFmt == NTSC_DF_FORMAT) || (tcFmt == P60_NTSC_DF_FORMAT) || tcFmt<1000) ?
			getRoundedFPSForFormat(tcFmt) : ((tcFmt + 9) / 100);
	}

	public double	getRoundedFPS()		{ return getFPSForFormat(format); } // 29.97 for 29.97 timecodes
	public double	getExactFPS()		{ return getFPSForFormatExact(format); }
	public int		getWholeFPS()		{ return (format<1000) ? (int)format : (format+9)/100; } // 30 for 29.97 timecodes

	public 
	Timecode(int h, int m, int s, int f, short format)
	{
		string = null;
		this.format = format;
		frames = componentsToFrames(h, m, s, f, format);
		if (frames<0) {
			new Throwable("negative timecode "+h+":"+m+":"+s+":"+f+"/"+format).printStackTrace();
		}
		normalise(); // wrap to 24 hours
	}

	public static Timecode
	newTimecode(String string) {
		return newTimecode(string, (short)0);
	}

	public static Timecode
	fromSMPTE(int value, short format)
	{
		int					  h, m, s, f;
	
		if (value == -1)
			return null;

		// SMPTE packs one BCD byte per field from hours down to frames. -1 means no value.
		h = (value >> 24) & 0xff;
		m = (value >> 16) & 0xff;
		s = (value >>  8) & 0xff;
		f = (value      ) & 0xff;
		if (h < 0) h += 256;
		if (m < 0) m += 256;
		if (s < 0) s += 256;
		if (f < 0) f += 256;
	
		// BCD to decimal: 0x23 gives 2*10+3 = 23.
		h = h / 16 * 10 + h % 16;
		m = m / 16 * 10 + m % 16;
		s = s / 16 * 10 + s % 16;
		f = f / 16 * 10 + f % 16;
	
		// The frames limit of 29 assumes rates of 30 fps or less.
		if (h > 23 || m > 59 || s > 59 || f > 29) {
				System.out.println("Bad smpte timecode 0x"+Integer.toHexString(value));
			return null;
		}
	
		return new Timecode(h, m, s, f, format);
	}
	
	public static Timecode
	newTimecode(String string, short defaultFormat)
	{
		short	format; // actual format to use if default fmt is bad
		
		if (string == null || string.length() == 0) 
			return null;

		// count the colons in the string
		int numColons = Util.countChar(string, ':');

		// The separator chooses the format. ";" means drop-frame, "'" means 24p, and a "." three
		// characters from the end means hundredths. The caller's default is used only to pick
		// between the NTSC and whole-rate variant.
		if (string.indexOf(';') > 0) {
			format = (defaultFormat == P60_NTSC_DF_FORMAT) ? P60_NTSC_DF_FORMAT : NTSC_DF_FORMAT;
		} else if (string.indexOf('\'') > 0) {
			format = (defaultFormat == P24_NTSC_FORMAT) ? 
							P24_NTSC_FORMAT :
							P24_FORMAT;
		} else if (string.length() >= 3 && string.indexOf('.') == string.length()-3) {
			format = HUNDREDTHS_FORMAT;
		} else if (string.indexOf('.') > 0) {
			format = DECIMAL_FORMAT;
		} else if (numColons == 2) {
			format = WHOLE_SECONDS_FORMAT;
		} else if (numColons == 1) {
			format = WHOLE_SECONDS_FORMAT;
			// "MM:SS" style input is given zero hours so it parses as hours:minutes:seconds in
			// whole-seconds format.
			string = string.startsWith("-") ? "-0:" + string.substring(1) : "0:" + string;
		} else if (defaultFormat > 0) {
			try {
					// With no separators the default format is tried first. Any parse failure
					// falls back to the default non-drop format.
					int frames = stringToFrames(string, defaultFormat);
					return newTimecode(frames, defaultFormat);
			} catch (Exception e) {
					format = DefaultNonDropFormat;
				}
		} else {
				format = DefaultNonDropFormat;
			}

			System.out.println("newTime "+string+" default="+defaultFormat+" actual="+format);
			int frames = stringToFrames(string, format);
			return newTimecode(frames, format);
	}

	/**
	 * Convert a string to a timecode using a specific format
	 */
	public static Timecode
	newTimecode(short format, String string)
	{
		if (string == null || string.length() == 0)
			return null;
		int frames = stringToFrames(string, format);
		return newTimecode(frames, format);
	}

	private static Timecode ZERO_1 =	new Timecode(0, WHOLE_SECONDS_FORMAT);
	private static Timecode ZERO_10 =	new Timecode(0, DECIMAL_FORMAT);
	private static Timecode ZERO_24 =	new Timecode(0, P24_FORMAT);
	private static Timecode ZERO_25 =	new Timecode(0, PAL_FORMAT);
	private static Timecode ZERO_30 =	new Timecode(0, NTSC_EXACT_FORMAT);
	private static Timecode ZERO_100 =	new Timecode(0, HUNDREDTHS_FORMAT);
	private static Timecode ZERO_2997 =	new Timecode(0, NTSC_DF_FORMAT);
	private static Timecode ZERO_3000 =	new Timecode(0, NTSC_NDF_FORMAT);
	private static Timecode ZERO_2398 =	new Timecode(0, P24_NTSC_FORMAT);
	private static Timecode ZERO_5994 =	new Timecode(0, P60_NTSC_DF_FORMAT);
	private static Timecode ZERO_6000 =	new Timecode(0, P60_NTSC_NDF_FORMAT);
	private static Timecode ZERO_60 =	new Timecode(0, P60_FORMAT);
	private static Timecode ZERO_50 =	new Timecode(0, P50_FORMAT);
	private static Timecode ZERO_15 =	new Timecode(0, P15_FORMAT);

	private static Timecode recent[] = new Timecode[10];
	private static int recentPos = 0;

	public static Timecode
	newTimecode(int frames, short format)
	{
		// Zero values in the listed formats come from shared constants, so no new object is
		// created for them.
		if (frames == 0) {
			if (format == WHOLE_SECONDS_FORMAT)
				return ZERO_1;
			if (format == PAL_FORMAT)
				return ZERO_25;
			if (format == NTSC_EXACT_FORMAT)
				return ZERO_30;
			if (format == NTSC_DF_FORMAT)
				return ZERO_2997;
			if (format == NTSC_NDF_FORMAT)
				return ZERO_3000;
			if (format == DECIMAL_FORMAT)
				return ZERO_10;
			if (format == P24_FORMAT)
				return ZERO_24;
			if (format == HUNDREDTHS_FORMAT)
				return ZERO_100;
			if (format == P24_NTSC_FORMAT)
				return ZERO_2398;
			if (format == P60_NTSC_DF_FORMAT)
				return ZERO_5994;
			if (format == P60_NTSC_NDF_FORMAT)
				return ZERO_6000;
			if (format == P60_FORMAT)
				return ZERO_60;
			if (format == P50_FORMAT)
				return ZERO_50;
			if (format == P15_FORMAT)
				return ZERO_15;
		}
		// This is a small ring cache of the last 10 instances. Callers get shared objects, so a
		// returned Timecode must not be changed; frames is written directly only in constructors,
		// normalise and changeBasis.
		for (int i=0; i<recent.length; i++) {
			if (recent[i]!=null && recent[i].frames==frames && recent[i].format==format) {
				return recent[i];
			}
		}
		Timecode tc = new Timecode(frames, format);
		recent[recentPos] = tc;
		// The oldest slot is overwritten once all 10 are used.
		recentPos = (recentPos+1) % recent.length;
		return tc;
	}

	public static Timecode
	newTimecode(double seconds, short format)
	{
		double fps = getFPSForFormat(format);
		int frames = (int)(seconds * fps + 0.5);
		return newTimecode(frames, format);
	}

	// Get a timecode value from an exact float seconds value
	// (specifically, not rounded).
	public static Timecode
	newTimecodeExact(double seconds, short format)
	{
		double fps = getFPSForFormatExact(format);
		int frames = (int)(seconds * fps + 0.5);
		return newTimecode(frames, format);
	}

	private		Timecode(int frames, short format) {
		if (frames<0) {
			new Throwable("negative timecode "+frames+"/"+format+" (warning only)").printStackTrace();
		}

		this.frames = frames;
		this.string = null;
		this.format = format;

		if (format==0) {
			new IllegalArgumentException("tcfmt is zero").printStackTrace();
		} else if (!isValidFormat(format)) {
			throw new IllegalArgumentException("tcfmt "+format+" frames="+frames);
		}

		normalise(); // wrap to 24 hours
	}

	public static Timecode	fromRemote(double Frames, short tcFmt) {
		if (Frames == -1.0) {
			return null;
		} else {
			return newTimecode(Frames, tcFmt);
		}
	}

	public static void
	resetDefault()
	{
		if (DefaultNonDropFormat==NTSC_EXACT_FORMAT || DefaultNonDropFormat==NTSC_NDF_FORMAT) {
			DefaultFormat = NTSC_DF_FORMAT;
		} else {
			DefaultFormat = DefaultNonDropFormat;
		}
	}

	public static Timecode
	subtract(Timecode out, Timecode in)
	{
		// return a timecode that represents the duration between two timecode positions
		int frames;
		short format;

		if (out == null && in == null) {
			return newTimecode(0, DefaultFormat);	
		}
		if (out == null) {
			return newTimecode(0, in.format);
		}
		format = out.format;
		frames = out.frames;
		int inf = (in == null) ? 0 : in.getFrames(format);
		frames -= inf;

		// A negative difference of twelve hours or more is taken to cross midnight and is moved
		// forward by 24 hours. Smaller negatives stay negative.
		if (WRAP24 && frames < 0) {
			int TwelveHours = componentsToFrames(12, 0, 0, 0, format);
			if (frames <= -TwelveHours) {
				frames += TwelveHours+TwelveHours;
			}
		}

		return newTimecode(frames, format);
	}

	/** Return a value in seconds, which may be negative if 'in' is later than 'out'
	 */
	public static double
	diffInSeconds(Timecode out, Timecode in)
	{
		double diff;

		if (in==null && out==null) return 0;
		else if (in==null) { return out.getSecondsF(); }
		else if (out==null) { return -in.getSecondsF(); }

		if (in.format != out.format) {
			// Differing formats: compare the plain seconds values
			diff = out.getSecondsF() - in.getSecondsF();
		}
		else {
			double fps = getFPSForFormat(in.format);
			diff = ((out.frames - in.frames)/fps);
		}

		if (WRAP24 && diff < 0) {
			// An hour in real seconds for this format is nominal fps / actual fps * 3600. For
			// 29.97 that is 30/29.97*3600, about 3603.6 seconds.
			double HOURS = 60*60*getNominalFPSForFormat(in.format)/getFPSForFormat(in.format);
			if (diff <= -12*HOURS) {
				diff += 24*HOURS;
			}
		}

		return diff;
	}

	public static Timecode
	add(Timecode in, Timecode length)
	{
		if (in == null && length == null)
			return null;

		short format = (in == null) ? DefaultFormat : in.format;
		int lenf = (length == null) ? 0 : length.getFrames(format);
		int inf = (in == null) ? 0 : in.frames;
		return new Timecode(inf+lenf, format);
	}

	public static Timecode
	add(Timecode orig, int frames)
	{
		// add an arbitrary length of frames to a timecode
		return frames==0 ? orig : new Timecode(orig.frames+frames, orig.format);
	}

	public static Timecode
	add(Timecode orig, int frames, short framesFmt)
	{
		// add a length of frames at the specified format to a timecode
		if (frames==0) return orig;
		if (framesFmt!=orig.format && framesFmt!=0) {
			Timecode dur = new Timecode(frames, framesFmt);
			return add(orig, dur);
		}
		return new Timecode(orig.frames+frames, orig.format);
	}

	public static Timecode
	addSeconds(Timecode orig, double secs)
	{
		// add an arbitrary length of time to a timecode
		double fps = getFPSForFormat(orig.format);
		int frames = (int)(secs * fps + 0.5);
		return add(orig, frames);
	}

	public static Timecode
	addSecondsExact(Timecode orig, double secs)
	{
		// add an arbitrary length of time to a timecode
		double fps = getFPSForFormatExact(orig.format);
		int frames = (int)(secs * fps + 0.5);
		return add(orig, frames);
	}

	public Timecode
	negate()
	{
		return newTimecode(-this.frames, this.format);
	}

	public String
	getText() {
		if (string==null) {
			string = framesToString(frames, format).intern();
		}
		return string;
	}

	public int			getFrames() {
			return frames;
	}

	public int
	getSeconds() {
		// Return an integer number of seconds
		double fps = getFPSForFormat(format);
		return (int)(frames/fps);
	}

	/** Return a floating point number of seconds, for internal calculations
	 */
	public double
	getSecondsF() {
		double fps = getFPSForFormat(format);
		return frames/fps;
	}

	public double
	getSecondsExact() {
		double fps = getFPSForFormatExact(format);
		return frames/fps;
	}

	public String
	wasInvalid()
	{
		// Test for invalid timecode - returns null if valid, otherwise the string representation of the original value
		if (invalidHours == 0) // valid
			return null;
		// invalid, recompute original frames value
		boolean negative = (frames<0);
		int tmp = negative ? -frames : frames;
		int[] comps = getComponents(tmp, format);
		tmp = componentsToFrames(invalidHours, comps[1], comps[2], comps[3], format);
		return framesToString(negative ? -tmp : tmp, format);
	}

	private void
	normalise()
	{
		if (WRAP24) {
			// Enforce 24-hour wrapping

			// if negative, negate so components can be displayed correctly
			boolean negative = (frames < 0);
			// Components are worked out on the magnitude, because getComponents throws on negative
			// counts. The sign is put back straight away.
			if (negative) frames = -frames;

			int[] comps = getComponents();
			if (negative) frames = -frames;

			if (comps[0] < 24)
				return;

			// The original hours are kept so wasInvalid can rebuild the text from before the wrap.
			// Zero means no wrap happened.
			invalidHours = (short) comps[0];
			System.out.println("Wrapping timecode to 24 hours: "+toString()+"/"+format);
			// The stack trace is printed only for the first wrap; later wraps print just the
			// message.
			if (!showedWrapStacktrace) {
				(new Throwable("Wrap timecode")).printStackTrace();
			}
			showedWrapStacktrace = true;
			comps[0] %= 24;
			frames = componentsToFrames(comps[0], comps[1], comps[2], comps[3], format);
			if (negative) frames = -frames;
			// The cached text is cleared because frames changed after it may have been built.
			string = null; // getText() will refresh this next time it's accessed
		}
	}
	private static boolean showedWrapStacktrace;

	/** Ensure invalid negative timecode values are wrapped to be positive.
	 * (Invalid hours values > 24 are left alone, and wrapping will not work on them)
	 */
	public Timecode
	wrap()
	{
		if (frames >= 0) {
			return this;
		} else {
			int OneDay = componentsToFrames(24, 0, 0, 0, format);
			return newTimecode(frames+OneDay, format);
		}
	}

	public int
	getScaled(double scale, Timecode start)
	{
		// return the distance of this timecode (relative to start timecode)
		// measured in some arbitrary unit (eg pixels)
		double fps = getFPSForFormat(format);
		// The distance from start, converted to seconds and then times scale, truncated toward
		// zero.
		int f = (start==null) ? frames : frames - start.frames;
		return (int) ((double)f/fps * scale);
	}

	public Timecode
	addScaled(double scale, int x)
	{
		double fps = getFPSForFormat(format);
		// The inverse of getScaled, rounded to the nearest frame.
		int f = (int)(x * fps / scale + 0.5);
		return new Timecode(frames + f, format);
	}

	public int
	_toMovieTime(int timescale, Timecode start)
	{
		int f = (start == null) ? frames : (frames - start.frames);
		// An offset of 12 hours or more before the start is wrapped forward by a day
		if (WRAP24 && f < 0) {
			int TwelveHours = componentsToFrames(12, 0, 0, 0, format);
			if (f <= -TwelveHours) {
				f += TwelveHours+TwelveHours;
			}
		}
		return _toMovieTime(f, timescale);
	}

	public int
	_toMovieTime(int frame, int timescale)
	{
		double fps = getFPSForFormat(format);
		// Frames are converted to ticks at the given timescale, rounded to the nearest tick.
		return (int) ((double)frame * timescale / fps + 0.5);
	}

	public static Timecode
	fromMovieTime(int time, int timescale, Timecode start)
	{
		if (start == null)
			start = ZERO;
		double fps = getFPSForFormat(start.format);
		int f = (int) ((double)time * fps / timescale + 0.5);
		if (f==0)
			return start;
		else
			return new Timecode(start.frames + f, start.format);
	}

	public boolean
	isDecimal()
	{
		return (format==DECIMAL_FORMAT || format==HUNDREDTHS_FORMAT || format==WHOLE_SECONDS_FORMAT); 
	}

	public int
	getFrames(short targetFormat)
	{
		// Conversion keeps elapsed seconds by scaling with the rounded fps ratio and rounding to
		// the nearest frame. For example 30 frames at 25 go to 36 frames at 30.
		if (this.format == targetFormat) {
			return this.frames;
		} else {
			double fps = getFPSForFormat(this.format);
			double targetFps = getFPSForFormat(targetFormat);
			int	   targetFrames = (int)(this.frames * targetFps / fps + 0.5);
			return targetFrames;
		}
	}

	public static Timecode
	convert(Timecode orig, short targetFormat)
	{
		if (orig == null) {
			return null;
		}

		int targetFrames;

		if (targetFormat == orig.format) {
			return orig;
		} else if (((targetFormat == NTSC_NDF_FORMAT && orig.format == NTSC_EXACT_FORMAT) ||
			(targetFormat == NTSC_EXACT_FORMAT && orig.format == NTSC_NDF_FORMAT)))
		{
			// The whole-second NTSC formats considered to be essentially
			// equivalent
			targetFrames = orig.frames;
		} else if (((targetFormat == P60_NTSC_NDF_FORMAT && orig.format == P60_FORMAT) ||
			(targetFormat == P60_FORMAT && orig.format == P60_NTSC_NDF_FORMAT)))
		{
			// The whole-second NTSC formats considered to be essentially
			// equivalent
			targetFrames = orig.frames;
		} else if (((targetFormat == P24_FORMAT && orig.format == P24_NTSC_FORMAT) ||
			(targetFormat == P24_NTSC_FORMAT && orig.format == P24_FORMAT)))
		{
			// The whole-second NTSC formats considered to be essentially
			// equivalent
			targetFrames = orig.frames;
		} else {
			// Convert frame ranges to mean same time value

			double fps = getFPSForFormat(orig.format);
			double targetFps = getFPSForFormat(targetFormat);
			targetFrames = (int)(orig.frames * targetFps / fps + 0.5);
		}
		return new Timecode(targetFrames, targetFormat);
	}

	public Timecode
	changeBasis(short fmt) {
		if (fmt == format) return this;

		boolean negative = (frames < 0);

		// This keeps the displayed components, not the elapsed time. For example 01:00:00:00 at 25
		// becomes 01:00:00:00 at 30.
		int[] comps = getComponents((negative)?-frames:frames, format);

		Timecode result =
			new Timecode(comps[0], comps[1], comps[2], comps[3], fmt);

		// The sign is set directly on the new object after construction, since components were
		// worked out on the magnitude.
		if (negative) result.frames = -result.frames;
		return result;
	}

	public short
	getFormat()
	{
		return format;
	}

	public String
	getFormatStr()
	{
		String fmt = Double.toString((int)(getRoundedFPSForFormat(format)*100+0.5)/100.0);
		return (format == NTSC_NDF_FORMAT || format == P60_NTSC_NDF_FORMAT) ? fmt + " nd" : fmt;
	}

	public static String
	getFormatStr(short format)
	{
		String fmt = Double.toString((int)(getRoundedFPSForFormat(format)*100+0.5)/100.0);
		return (format == NTSC_NDF_FORMAT || format == P60_NTSC_NDF_FORMAT) ? fmt + " nd" : fmt;
	}

	/**
	 * Parse a formatStr like "29.97 nd" or "50" or variants and return
	 * the format number in the same format as the timecodeFormat attribute.
	 */
	public static short
	parseFormatStr(String fmt)
	{
		// "50" is compared as both "50" and "50.0", since getFormatStr always has a decimal part.
		String fmt2 = fmt + ".0";
		for (int i=0; i<AllFormats.length; i++) {
			if (getFormatStr(AllFormats[i]).equals(fmt) || getFormatStr(AllFormats[i]).equals(fmt2)) {
				return AllFormats[i];
			}
		}
		// -1 means the string matches no supported format.
		return -1; // unrecognised
	}

	// components
	public int[]
	getComponents()
	{
		return getComponents(frames, format);
		}

	// static utility methods
	public static String
	framesToString(int frames, short fmt)
	{
		StringBuffer	result = new StringBuffer();
		if (frames<0) {
			frames = -frames;
			result.append('-');
			}

		if (fmt == HUNDREDTHS_FORMAT && !longHundrethsDisplay) {
			// Rounded to tenths first, so 95 to 99 hundredths carry into the seconds.
			frames = (frames + 5) / 10 * 10;
		}
		int[] comp = getComponents(frames, fmt);
		int h = comp[0];
		int m = comp[1];
		int s = comp[2];
		int f = comp[3];

		if (showLeadingZero) {
			if (h < 10)
				result.append('0');
		}
		result.append(h);
		result.append(':');
		if (m < 10)
			result.append('0');
		result.append(m);
		result.append(':');
		if (s < 10)
			result.append('0');
		result.append(s);

		if (fmt == HUNDREDTHS_FORMAT && !longHundrethsDisplay) {
			fmt = DECIMAL_FORMAT;
			// Hundredths are shown as tenths, already rounded above. For example 47 becomes 5.
			f = (f+5) / 10;
		}
		if (fmt == WHOLE_SECONDS_FORMAT)
			;
		else	{
			if (fmt == DECIMAL_FORMAT || fmt == HUNDREDTHS_FORMAT)
				result.append('.');
			else if ((fmt == P24_NTSC_FORMAT || fmt == P24_FORMAT) && !noApostrophes)
				result.append('\'');
			else if (fmt == NTSC_DF_FORMAT || fmt == P60_NTSC_DF_FORMAT)
				result.append(';');
			else
				result.append(':');
			// Frame fields are two digits wide except for decimal formats, so tenths stay one
			// digit.
			if (f < 10 && fmt > DECIMAL_FORMAT)
				result.append('0');
			result.append(f);
		}

		// If this is a semi-resolution timecode, make it show an odd-line marker
		if ((fmt == P60_NTSC_DF_FORMAT || fmt == P60_NTSC_NDF_FORMAT) && frames % 2 == 1) {
			result.append("*");
		}

		return result.toString();
	}

		public static int[]
getComponents(int frames, short tcFmt)
	{
		// NTSC Drop Frame has its own calculation
		if (tcFmt == NTSC_DF_FORMAT) {
			return getComponentsDF(frames);
		}
		if (tcFmt == P60_NTSC_DF_FORMAT) {
			// The 60p drop-frame format stores two frames per 30 fps drop-frame frame, so the
			// count is halved before the 30 fps drop-frame split. The odd frame is lost here and
			// shown only by the "*" marker.
			return getComponentsDF(frames / 2);
		}
		if (!isValidFormat(tcFmt)) {
			throw new IllegalArgumentException("Bad timecode format " + tcFmt);
		}

		if (frames<0)
			throw new IllegalArgumentException("negative frames");

		// Split frames up, convert to components as above
		int fps;
		// Formats above 1000 (2398, 3000, 6000) count at their nominal whole rate
		if (tcFmt > 1000) {
			// (2398+9)/100 = 24, (3000+9)/100 = 30 and (6000+9)/100 = 60. Those frames are counted
			// at the whole rate even though real time runs at 1000/1001 of it.
			fps = (short)((tcFmt+9)/100);
		}
		else fps = tcFmt;
		
		int h = frames / (fps * 60 * 60);
		frames -= h * (fps * 60 * 60); 
		int m = frames / (fps * 60);
		frames -= m * (fps * 60);
		int s = frames / fps;
		frames -= s * fps;

		// If format is 6000 (semi-progressive NTSC) return f:2 by dividing f by 2
		if (tcFmt==P60_NTSC_NDF_FORMAT) {
			// Format 6000 holds 60 frames per second but displays frames 0..29, so the frame
			// component is halved. componentsToFrames doubles it again, so the odd frame does not
			// survive a round trip through components.
			frames /= 2;
		}
		
		return new int[] {h, m, s, frames};
	}

	private static int[]
	getComponentsDF(int frames)
	{
// There are 17982 frames in every ten minutes.
		int m = 10 * (frames / 17982);
		frames %= 17982;
// Round off to whole minute.
		int m1 = (frames - 2) / 1798;
		if (m1 < 0)
			m1 = 0;
			frames += m1 * 2;
// Integer frames.
		int f = frames % 30;
		frames -= f;
// Integer seconds.
		int s = frames / 30 % 60;
		frames -= s * 30;
// Minute consistency check
		int m2 = frames / 30 / 60;
		// The minute worked out from the frame count must agree with the rounded-off minute m1;
		// any mismatch throws rather than returning wrong components.
		if(m1 != m2)
			throw new RuntimeException("Consistency check failed on "+frames);
			m += m1;
//Convert minutes to hours.
			int h = m / 60;
			m %= 60;
			return new int[] {h, m, s, f};
	}


	public static int
	stringToFrames(String str, short fps)
	{
		if (!isValidFormat(fps)) {
			throw new IllegalArgumentException("Bad timecode format " + fps);
		}

		if (fps==NTSC_DF_FORMAT) {
			return stringToFramesDropFrame(str);
		}
		// First figure out if it's positive or negative
		boolean negative = str.startsWith("-");
		if (negative) {
			str = str.substring(1);
		}
		boolean oddField = str.endsWith("*");
		if (oddField) {
			str = str.substring(0, str.length() - 1);
		}

		// Handle semi resolution DF format
		if (fps==P60_NTSC_DF_FORMAT) {
			// get this in a variable so it's clearer what we're calculating
			int	   frames;
			// If this does not have a semicolon in it treat it as an NDF timecode
			if (str.indexOf(';') < 0) {
				int[] figures = parseFigures(str, ":", fps);
				int h = figures[0];
				int m = figures[1];
				int s = figures[2];
				int f = figures[3] / 2;
				// The frames value refers to an odd field, so oddField stays true
				// and will be incremented for the odd field just below
				// Otherwise, it's set to false here.
				oddField = figures[3] % 2 == 1;
				frames = componentsToFrames(h, m, s, f, fps);
			}
			// Otherwise it's a real DF timecode value, so parse it and double it
			else {
				frames = 2*stringToFramesDropFrame(str);
			}

			if (oddField) { frames++; }

			return (negative ? -frames : frames);
		}


		// Fixed fps
		int frames;
		try {
			int[] figures = parseFigures(str, (fps==P24_FORMAT) || (fps==P24_NTSC_FORMAT) ? ":'" : ":", fps);
			int h = figures[0];
			int m = figures[1];
			int s = figures[2];
			int f = figures.length < 4 ? 0 : figures[3];
			// Minutes, seconds and frames must not be negative, and frames must be under the
			// whole frame rate: 30 for 3000, and for 6000, whose frame field counts frame pairs; 24
			// for 2398. Only the hours may carry a sign.
			int maxFrames = (fps == P60_NTSC_NDF_FORMAT) ? 30 : (int) getNominalFPSForFormat(fps);
			if (m < 0 || s < 0 || f < 0 || f >= maxFrames) throw new RuntimeException();
			if (h < 0) {
				frames = -componentsToFrames(-h, m, s, f, fps);
			} else {
				frames = componentsToFrames(h, m, s, f, fps);
			}
			if (fps==P60_NTSC_NDF_FORMAT && oddField) { frames++; }
		} catch (Exception e) {
				throw new IllegalArgumentException("Error parsing timecode '" + str + "' (" + fps + ")");
		}
		return negative ? -frames : frames;
	}

	public static Timecode
	parseNonStandard(String str, int fps)
	{
		int frames;
		if (isValidFormat((short)fps)) {
			return newTimecode((short)fps, str);
		}
		int[] comps = parseFigures(str, ":.;", fps);
		if (comps[3] >= fps) {
			throw new IllegalArgumentException("Bad frames parsing timecode '" + str + "' (" + fps + ")");
		}
		// 12 fps frames are doubled into 24 fps. Any other unsupported rate is scaled into
		// hundredths, truncating.
		if (fps == 12) {
			comps[3] *= 2;
			fps = 24;
		} else {
			// For example frame 7 at 15 fps becomes 700/15 = 46 hundredths.
			comps[3] = (comps[3] * 100) / fps;
			fps = 100;
		}
		frames = componentsToFrames(comps[0], comps[1], comps[2], comps[3], fps);
		return new Timecode(frames, (short)fps);
	}

	/**
	 * Parse x colon separated components into y values, in order DAYS HOURS MINUTES
	 * SECONDS. Days are added to HOURS if present. If seconds is a double value then
	 * the frames part of the answer is deduced from it. Partial seconds are truncated
	 * from the SECONDS value.
	 */
	private static int[]
	parseFigures(String str, String pattern, int fps)
	{
		str = str.trim();
		boolean isDecimal = (fps == WHOLE_SECONDS_FORMAT || fps == DECIMAL_FORMAT || fps == HUNDREDTHS_FORMAT);
		int[] figures = new int[4];
		StringTokenizer st = new StringTokenizer(str, pattern);
		int n = st.countTokens();
		if (n == 1 && !(isDecimal && str.indexOf('.') >= 0)) {
			// No separators: split the digits into pairs from the right
			// e.g. "01020304"
			if (fps==DECIMAL_FORMAT) {
				// Tenths are a single digit, so pad the last value to two digits
				str = str.substring(0, str.length() - 1) + "0" + str.substring(str.length() - 1);
			}
			int num = isDecimal ? 3 : 4;
			int s, e;
			for (int i = 0; i < num; i++) {
				// Digits are taken in pairs from the right. The first figure (hours) takes every
				// digit still left, so "1234567" gives 123:45:67 for decimal formats.
				s = str.length() - 2*(num-i);
				e = s + 2;
				if (i == 0 || s < 0) {
					s = 0;
				}
				if (e <= s) {
					figures[i] = 0;
				} else {
					figures[i] = Integer.parseInt(str.substring(s, e));
				}
			}
		}
		else if ((isDecimal) && n > 0 && n <= 4) {
			// Decimal formats
			// e.g. DD:HH:MM:SS.SS, HH:MM:SS.SS, MM:SS.SS or SS.SS
			// Days are added to the hours.
			int d = (n > 3) ? Integer.parseInt(st.nextToken()) : 0;
			int h = (n > 2) ? Integer.parseInt(st.nextToken()) : 0;
			int m = (n > 1) ? Integer.parseInt(st.nextToken()) : 0;
			double secs = Double.parseDouble(st.nextToken());

			figures[0] = h + d*24;
			figures[1] = m;
			figures[2] = (int) secs;
			// Fractional seconds are rounded to whole frames at this rate. For example "1.26" at
			// rate 10 gives 1 second and 3 frames.
			figures[3] = (int) ((secs - figures[2])*fps + 0.5);

		}
		else if (n > 0 && n <= 5) {
			// A fifth leading figure counts days and is folded into hours as 24 per day.
			int d = (n > 4) ? Integer.parseInt(st.nextToken()) : 0;
			if (n > 4) {
				n = 4;
			}

			int num = 4;
			for (int i = 0; i < n; i++) {
				// Fewer than four figures are right-aligned, so "10:05" fills seconds and frames
				// and leaves hours and minutes at 0.
				figures[i+num-n] = Integer.parseInt(st.nextToken());
			}
			figures[0] += d*24;
		}
		else {
			throw new IllegalArgumentException(str);
		}

		return figures;
	}

	public static int
	componentsToFrames(int h, int m, int s, int f, int fps)
	{
		if (fps==NTSC_DF_FORMAT) {
			return (componentsToFramesDF(h, m, s, f));
		}

		if (fps==P60_NTSC_DF_FORMAT) {
			return (2*componentsToFramesDF(h, m, s, f));
		}

		// If format is 6000 (semi-progressive NTSC) the f:1 component is '2' multiplied
		if (fps==P60_NTSC_NDF_FORMAT) {
			// This is the inverse of the halving in getComponents. It turns a displayed 0..29
			// frame into a 0..58 count.
			f*=2;
		}
		
		// Formats above 1000 (inc 6000) count at their nominal whole rate
		if (fps>1000) {
			fps = (short)((fps+9)/100);
		}
		
		return (((h*60 + m)*60 + s) * fps + f);
	}

	private static int
	componentsToFramesDF(int h, int m, int s, int f)
	{
		// Seconds of 60 or more are carried into minutes first, so the per-minute drop is applied
		// to the right minute.
		if (s >= 60) {
			m += s/60;
			s %= 60;
		}
		// Whole ten-minute blocks are 17982 frames each. For example 1:00:00;00 gives
		// (60/10)*17982 = 107892 frames.
		int frames = ((h*60 + 10*(m/10)) / 10) * 17982;
		m %= 10;
		frames += (m*60 + s)*30;
		// Every minute past a ten-minute boundary drops two frame numbers. For example 00:01:00;02
		// gives 1800 - 2 + 2 = 1800.
		frames -= m*2;
		frames += f;
		return frames;
	}

	private static int
	stringToFramesDropFrame(String str)
	{

		// parse HH:MM:SS;FF format
		try {
			int[] figures = parseFigures(str, ":;", NTSC_DF_FORMAT);
			int h = figures[0];
			int m = figures[1];
			int s = figures[2];
			int f = figures[3];
			int fps = 30;
			if (m < 0 || s < 0 || f < 0 || f >= fps) {
				throw new RuntimeException();
			}
			if (h < 0) {
				return -componentsToFramesDF(-h, m, s, f);
			} else {
				return componentsToFramesDF(h, m, s, f);
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Error parsing timecode '" + str + "'");
		}
	}

	public String
	toString() {
		return getText();
	}

	public String
	toLeadingZeroStr() {
		String s;

		s = getText().replace('\'', ':');
		// Single-digit hours get a leading zero so the field widths are fixed.
		if (s.charAt(1) == ':') { s = "0" + s; }
		if (s.length() == 10) {
			// A ten-character result here is a tenths value, e.g. "01:02:03.4", which becomes
			// "01:02:03:04".
			s = s.replace('.', ':').substring(0, 9) + "0" + s.charAt(9);
		}
		return s;
	}

	public String
	toLeadingZeroSemicolonStr() {
		String s;

		s = getText();
		if (string.charAt(1) == ':') { s = "0" + s; }
		if (format == NTSC_DF_FORMAT) {
			s = s.replace(':', ';');
		}
		return s;
	}

	public String
	toLeadingZeroStrMinusOne() {
		String s;

		// This is the text for the frame just before this one, e.g. for an inclusive end point.
		s = framesToString(frames - 1, format).replace('\'', ':');
		if (s.charAt(1) == ':') { return "0" + s; }
		else					{ return s; }
	}

	public String
	toStringMinusOne()
	{
		return framesToString(frames -1, format);
	}

	// timecode sorting
	public int
	compareTo(Timecode other)
	{
		// Return number of frames between two timecode values.
		if (other==null) { return 1; }
		else if (other.format == format) { return frames - other.frames; }
		else { return frames - other.getFrames(format); }
	}

	public int
	compareToWrap24(Timecode other)
	{
		// Return number of frames between two timecode values,
		// wrapped into the range of +/- 12 hours.
		if (other==null) {
			return 1;
		} else {
			// The difference is kept within (-12h, +12h] so positions on either side of midnight
			// sort by the shorter way around.
			int diff = frames - other.getFrames(format);
			int TwelveHours = componentsToFrames(12, 0, 0, 0, format);
			if (diff < 0) {
				if (diff <= -TwelveHours) {
					diff += TwelveHours+TwelveHours;
				}
			} else {
				if (diff > TwelveHours) {
					diff -= TwelveHours+TwelveHours;
				}
			}
			return diff;
		}
	}

	public boolean
	within(Timecode in, Timecode out)
	{
		// Return true iff this is within the given two timecodes.
		// If the timecodes are not equal, then the one will be earlier in the day than the other. 

		if (in==null || out==null) {
			return true;
		}
		// If out is earlier in the day than in, the range crosses midnight, so the test becomes
		// "after in OR before out". The range is half-open: in is included and out is not.
		if (out.compareTo(in) < 0) {
			// the way in is later in the day than the way out
			// therefore return true if this lies after in and before midnight,
			// or if this lies after midnight and before out
			return (compareTo(in) >= 0) || (compareTo(out) <  0);
		} else {
			// the way in is before the way out
			return (compareTo(in) >= 0) && (compareTo(out) <  0);
		}
	}

	// Object interface
	public int
		compareTo(Object other)
		{
			return this.compareTo((Timecode)other);
		}

	public boolean
	equals(Object o)
	{
		if (!(o instanceof Timecode)) { return false; }
		Timecode other = (Timecode) o;
		// Any two zero timecodes are equal whatever their format. This matches hashCode, which
		// uses only frames.
		if (other.frames == 0 && frames == 0) { // shortcut exit
			return true;
		}
		if (other.frames == frames && other.format == format) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Values with the same frames but different formats share a hash. That is consistent with
	 * equals but can cause collisions.
	 */
	public int
	hashCode() { return frames; }

	/**
	 * Return the relationship between two ranges (in1-out1 and in2-out2):
	 *  -3 before (including touching), -2 enclosing the start, -1 overlapping the start,
	 *   0 congruent, 1 enclosed, 2 overlapping the end, 3 after.
	 */
	public static int
	compare(Timecode in1, Timecode out1, Timecode in2, Timecode out2)
	{
		if (in1.equals(in2) && out1.equals(out2)) {
			return 0;
		} else if (out1.compareTo(in2) <= 0) {
			return -3; // before, including touching by one frame
		}	else if (in1.compareTo(in2) < 0) {
			if (out1.compareTo(out2) < 0) {
			return -2; // enclosing start (including exactly)
			} else {
				return -1; // overlapping start
			}
		} else if (in1.equals(in2)) {
			if (out1.compareTo(out2) < 0) {
			return 1; // enclosed exactly
			} else {
				return -1; // overlapping start (big p2 within p1)
			}
		} else if (out1.compareTo(out2) <= 0) {
			return 1; // enclosed
		} else if (in1.compareTo(out2) < 0 ) {
			return 2; // overlapping end
		} else {
			return 3; // after
		}
	}
}
