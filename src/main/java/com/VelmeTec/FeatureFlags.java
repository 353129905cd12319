package com.VelmeTec;

import com.VelmeTec.cache.ResourceCache;

/**
 * <p>
 * Optional feature manager.
 * </p>
 */
public final class FeatureFlags 
{
	/**
	 * Various feature flag meanings bitmap.
	 */
	public static int featureFlags;
	/**
	 * Color channels' size order: [Red Green Blue Alpha Depth Stencil].
	 */
	public static int eglConfig[];
	/**
	 * Music relative volume.
	 */
	public static int musicVolume;
	/**
	 * SFX relative volume.
	 */
	public static int sfxVolume;
	
	/**
	 * "Memory" setting.
	 */
	public static final int FEATURE_MEMORY = 0x0001;
	/**
	 * Set on R800 devices.
	 */
	public static final int FEATURE_DEVICE_R800 = 0x0002;
	/**
	 * Music volume presence.
	 */
	public static final int FEATURE_MUSIC_VOLUME = 0x0004;
	/**
	 * SFX volume presence.
	 */
	public static final int FEATURE_SFX_VOLUME = 0x0008;
	/**
	 * Flurry session presence.
	 */
	public static final int FEATURE_FLURRY = 0x0010;
	/**
	 * Facebook presence.
	 */
	public static final int FEATURE_FACEBOOK = 0x0020;
	/**
	 * Google checkout purchase implementation.
	 */
	public static final int FEATURE_BILLING = 0x0400;
	/**
	 * Tapjoy advertisement support.
	 */
	public static final int FEATURE_TAPJOY = 0x8000;
	/**
	 * Tapjoy advertisement banner.
	 */
	public static final int FEATURE_TAPJOY_BANNER = 0x10000;
	/**
	 * Chartboost advertisement support.
	 */
	public static final int FEATURE_CHARTBOOST = 0x40000;
	/**
	 * Push notification support.
	 */
	public static final int FEATURE_PUSH = 0x2000000;
	
	/**
	 * App rater support.
	 */
	public static final int FEATURE_RATER = 0x4000000;
	/**
	 * Let the screen time out instead of keeping it on.
	 */
	public static final int FEATURE_SCREEN_TO = 0x8000000;
		
	/**
	 * <p>
	 * Looks up the setting and returns the feature value.
	 * </p>
	 * @param key
	 * Setting key.
	 * @param lines
	 * Source lines.
	 * @param feature
	 * Feature key mask.
	 * @return
	 * Feature numeric value.
	 */
	private static int readFeatureValue(final String key, final String lines[], final int feature)
	{
		// compute line value
		String value = DeviceUtils.parseKeyValue(null, key);
		// process lines
		if ( (value == null) && (lines != null) ) 
		{
			// The key is first looked up with a null line. Lines are scanned only if that yields
			// nothing, and the first line that gives a value wins.
			int line = 0;
    		do 
	        {
				value = DeviceUtils.parseKeyValue(lines[line], key);		    	    	
	        } while ( (++line < lines.length) && (value == null) );
		}
    	// store data
        if ( value != null )
        {
        	// A present but non-numeric value falls through, clears the flag and returns -1, the
        	// same as a missing key.
        	featureFlags |= feature;
        	// get the value
        	try 
        	{
        	    return Integer.parseInt(value);
        	} catch(final Exception e) {}
        }
		// remove current flag
   		featureFlags &= ~feature;
        return -1;
	}
	
	/**
	 * <p>
	 * Looks up the setting and returns the feature state.
	 * </p>
	 * @param key
	 * Setting key.
	 * @param active
	 * Flag set value.
	 * @param lines
	 * Source lines.
	 * @param feature
	 * Feature key mask.
	 * @return
	 * True if feature is set ON.
	 */
	private static boolean readFeatureFlag(final String key, final String active, final String lines[], final int feature)
	{
		// compute line value
		String value = DeviceUtils.parseKeyValue(null, key);
		// process lines
		if ( (value == null) && (lines != null) ) 
		{
			int line = 0;
    		do 
	        {
				value = DeviceUtils.parseKeyValue(lines[line], key);		    	    	
	        } while ( (++line < lines.length) && (value == null) );
		}
    	// store data
        if ( (value != null) && (value.equalsIgnoreCase(active)) ) 
        {
    		// The comparison ignores case, so "on" also enables the feature.
    		featureFlags |= feature;
    		return true;
    	}
		// remove current flag
   		featureFlags &= ~feature;
        return false;
	}
	
	/**
	 * <p>
	 * Looks up the setting and stores the EGL size.
	 * </p>
	 * @param key
	 * Setting key.
	 * @param lines
	 * Source lines.
	 * @param eglConfig
	 * [Red Green Blue Alpha Depth Stencil] size values.
	 * @param index
	 * Cell to populate.
	 * @return
	 * 0 for setting error and 1 otherwise.
	 */
	private static int readEglValue(final String key, final String lines[], final int eglConfig[], final int index)
	{
		// compute line value
		String value = DeviceUtils.parseKeyValue(null, key);
		// process lines
		if ( (value == null) && (lines != null) ) 
		{
			int line = 0;
    		do 
	        {
				value = DeviceUtils.parseKeyValue(lines[line], key);		    	    	
	        } while ( (++line < lines.length) && (value == null) );
		}
    	// store data
        if ( (value != null) )
        {
        	// get the value
        	try 
        	{
        	    // Returns 1 only for a parsed value, so the caller can sum the six results.
        	    eglConfig[index] = Integer.parseInt(value);
        	    return 1;
        	} catch(final Exception e) {}
        }
   		return 0;
	}
	
	/**
	 * <p>
	 * Reads settings from the text file.
	 * </p>
	 */
	public static void loadFeatures()
	{
		// load input data
		final byte input[] = (byte[])ResourceCache.loadRaw("features.txt", 16);
		// A missing file returns before featureFlags is reset, so the earlier flags and eglConfig
		// stay in force.
		if ( input == null ) return;
		// split to text lines
		final String lines[] = LineSplitter.split(new String(input), "\r\n"); 
        // standard settings
        featureFlags = 0;
        readFeatureFlag("FACEBOOK", "ON", lines, FEATURE_FACEBOOK);
        readFeatureFlag("Flurry", "ON", lines, FEATURE_FLURRY);
        musicVolume = readFeatureValue("MusicVol", lines, FEATURE_MUSIC_VOLUME);
        // Only the upper bound is clamped, so a missing or unparsable volume stays -1.
        if ( musicVolume > 100 ) musicVolume = 100;
        sfxVolume = readFeatureValue("SfxVol", lines, FEATURE_SFX_VOLUME);
        if ( sfxVolume > 100 ) sfxVolume = 100;
        readFeatureFlag("Memory", "ON", lines, FEATURE_MEMORY);
        // The R800 bit comes from the device model, not the file. Each read clears only its own
        // bit, so this bit survives the reads that follow.
        if 
        (
        	DeviceUtils.isDevice("R800i") ||
        	DeviceUtils.isDevice("R800a") ||
        	DeviceUtils.isDevice("R800x")
        ) featureFlags |= FEATURE_DEVICE_R800;
        readFeatureFlag("GB", "ON", lines, FEATURE_BILLING);
        readFeatureFlag("Tapjoy", "ON", lines, FEATURE_TAPJOY);
        readFeatureFlag("TapjoyBanner", "ON", lines, FEATURE_TAPJOY_BANNER);
        readFeatureFlag("Chartboost", "ON", lines, FEATURE_CHARTBOOST);
        readFeatureFlag("Push", "ON", lines, FEATURE_PUSH);
        readFeatureFlag("Rater", "ON", lines, FEATURE_RATER);
        readFeatureFlag("ScreenTO", "ON", lines, FEATURE_SCREEN_TO);
        // EGL can be optionally defined
        eglConfig = new int[6];
        // All six calls always run, because + does not short-circuit. Every size must parse for
        // the sum to reach 6. For example, five given sizes sum to 5 and the array becomes null,
        // so startGame calls setEGLConfigChooser(false) instead.
        if
        (
        	readEglValue("EGL_RED_SIZE", lines, eglConfig, 0) + // red
        	readEglValue("EGL_GREEN_SIZE", lines, eglConfig, 1) + // green
        	readEglValue("EGL_BLUE_SIZE", lines, eglConfig, 2) + // blue
        	readEglValue("EGL_ALPHA_SIZE", lines, eglConfig, 3) + // alpha
        	readEglValue("EGL_DEPTH_SIZE", lines, eglConfig, 4) + // depth
        	readEglValue("EGL_STENCIL_SIZE", lines, eglConfig, 5) // stencil
        	!= 6 
        ) eglConfig = null;
        // release file lines
    	if ( lines != null )
    	{
	    	// Drops the references to each line once all settings have been read.
	    	for ( int line = 0 ; line < lines.length; line++ ) lines[line] = null;
    	}
	}
}
