/*
 * Sets up the Universal Image Loader singleton once and hands it out. getImageLoader builds
 * display options with memory and disk caching and a 500 ms fade-in, then a configuration with
 * five threads and a memory cache size from computeMemoryCache. The isInited check means only the
 * first caller's Context shapes the configuration. The class also holds two static string tables,
 * a Typeface cache and an X500Principal, none of which the methods here read.
 */
package nl.obleza.nosvideo.image;

import android.content.Context;
import android.graphics.Typeface;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.Hashtable;

import javax.security.auth.x500.X500Principal;

public class ImageLoaderConfig {

    /**
     * Every code is six characters long, padded with trailing underscores, for example "storm_".
     */
    static private String[] weatherCodes = {"bd____","bdg1__","bdg2__","bdg3__","bdgr1_","bdgr2_","bdgr3_","bdr1__","bdr2__","bdr3__","bds1__","bds2__","bds3__","bdsg__","bdsn1_","bdsn2_","bdsn3_","bdsns1","bdsns2","bdsns3","bdsr1_","bdsr2_","bdsr3_","bdsrs1","bdsrs2","bdsrs3","bw____","bwek__","bwg1__","bwg2__","bwg3__","bwgr1_","bwgr2_","bwgr3_","bwgs1_","bwgs2_","bwhs1_","bwhs2_","bwr1__","bwr2__","bwr3__","bws1__","bws2__","bws3__","bwsg__","bwsn1_","bwsn2_","bwsn3_","bwsnr1","bwsnr2","bwsns1","bwsns2","bwsns3","bwsr1_","bwsr2_","bwsr3_","bwsrs1","bwsrs2","bwsrs3","ms____","nb____","ns____","so____","storm_","wb____","wbg1__","wbg2__","wbg3__","wbgr1_","wbgr2_","wbgr3_","wbr1__","wbr2__","wbr3__","wbs1__","wbs2__","wbs3__","wbsg__","wbsn1_","wbsn2_","wbsn3_","wbsns1","wbsns2","wbsns3","wbsr1_","wbsr2_","wbsr3_","wbsrs1","wbsrs2","wbsrs3"};

    static private String[] weatherIcons = {"icon_weather_clouds","icon_weather_rainlightning","icon_weather_rainlightning","icon_weather_rainlightning","icon_weather_haillight","icon_weather_hail","icon_weather_hail","icon_weather_rainlight","icon_weather_rain","icon_weather_rain","icon_weather_rainlight","icon_weather_rain","icon_weather_rain","icon_weather_snowlightning","icon_weather_snowlight","icon_weather_snow","icon_weather_snow","icon_weather_snowlight","icon_weather_snow","icon_weather_snow","icon_weather_rainsnow","icon_weather_rainsnow","icon_weather_rainsnow","icon_weather_rainsnow","icon_weather_rainsnow","icon_weather_rainsnow","icon_weather_suncloud","icon_weather_suncloudglazedfrost","icon_weather_suncloudrainlightning","icon_weather_suncloudrainlightning","icon_weather_suncloudrainlightning","icon_weather_suncloudhail","icon_weather_suncloudhail","icon_weather_suncloudhail","icon_weather_suncloudglazedfrost","icon_weather_suncloudglazedfrost","icon_weather_suncloudglazedfrost","icon_weather_suncloudglazedfrost","icon_weather_suncloudrain","icon_weather_suncloudrain","icon_weather_suncloudrain","icon_weather_suncloudrain","icon_weather_suncloudrain","icon_weather_suncloudrain","icon_weather_suncloudsnowlightning","icon_weather_suncloudsnow","icon_weather_suncloudsnow","icon_weather_suncloudsnow","icon_weather_suncloudsnow","icon_weather_suncloudsnow","icon_weather_suncloudsnow","icon_weather_suncloudsnow","icon_weather_suncloudsnow","icon_weather_suncloudrainsnow","icon_weather_suncloudrainsnow","icon_weather_suncloudrainsnow","icon_weather_suncloudrainsnow","icon_weather_suncloudrainsnow","icon_weather_suncloudrainsnow","icon_weather_suncloud","icon_weather_mist","icon_weather_suncloudmist","icon_weather_sun","icon_weather_rainheavy","icon_weather_suncloud","icon_weather_suncloudrainlightning","icon_weather_suncloudrainlightning","icon_weather_suncloudrainlightning","icon_weather_suncloudhail","icon_weather_suncloudhail","icon_weather_suncloudhail","icon_weather_suncloudrain","icon_weather_suncloudrain","icon_weather_suncloudrain","icon_weather_suncloudrain","icon_weather_suncloudrain","icon_weather_suncloudrain","icon_weather_suncloudsnowlightning","icon_weather_suncloudsnow","icon_weather_suncloudsnow","icon_weather_suncloudsnow","icon_weather_suncloudsnow","icon_weather_suncloudsnow","icon_weather_suncloudsnow","icon_weather_suncloudrainsnow","icon_weather_suncloudrainsnow","icon_weather_suncloudrainsnow","icon_weather_suncloudrainsnow","icon_weather_suncloudrainsnow","icon_weather_suncloudrainsnow"};

	/**
	 * Hashtable synchronizes each get and put, so threads can share this static map without an
	 * outer lock.
	 */
	private static final Hashtable<String, Typeface> typefaceCache = new Hashtable<>();

	/**
	 * Built once at class load from a fixed distinguished-name string.
	 */
	private static final X500Principal debugPrincipal = new X500Principal("CN=Android Debug,O=Android,C=US");

	/**
	 * The builder chain runs only while ImageLoader.getInstance().isInited() is false. Once configured, later calls skip it
	 * and leave their Context unused.
	 */
	public static ImageLoader getImageLoader(Context context) {
		if (!ImageLoader.getInstance().isInited()) {
			// These options become the default for every display call that passes no options of
			// its own.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.displayer( new FadeInBitmapDisplayer(500) )
				.build();
			// The singleton lives for the whole process, so it is given the application context
			// rather than the caller's context, which may be short-lived.
			ImageLoaderConfiguration imageLoaderConfig = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
				.threadPoolSize(5)
				.defaultDisplayImageOptions(options)
				.memoryCacheSize(computeMemoryCache(context))
				.build();
			ImageLoader.getInstance().init(imageLoaderConfig);
		}
		return ImageLoader.getInstance();
	}

	/**
	 * Sizes the memory cache from half the screen width. Each integer division truncates before
	 * the multiply. For widthPixels 1080: width 540, thumbWidth 540/100*40 = 200, thumbHeight
	 * 200/16*9 = 108, and the result is 540*297*20 + 200*108*250 = 3,207,600 + 5,400,000 =
	 * 8,607,600. This is room for 20 half-width 16:9 frames plus 250 thumbnails.
	 */
	private static int computeMemoryCache(Context context) {
		final int width = context.getResources().getDisplayMetrics().widthPixels / 2;

		int thumbWidth = width / 100 * 40;
		int thumbHeight = thumbWidth / 16 * 9;

		return width * (width / 16 * 9) * 20 +
			thumbWidth * thumbHeight * 250;
	}
}
