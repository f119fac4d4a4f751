/*
 * Hides the system bars through View system-UI visibility flags instead of window flags. The
 * constructor turns the flag bits into two visibility masks and a test mask. enterFullscreen and
 * exitFullscreen only apply a mask to the root view. The listener registered by setup then reads
 * the visibility the system reports, decides whether the bars are hidden, updates barsVisible and
 * notifies visibilityListener. Until setup is called, areBarsVisible stays true and no change is
 * reported.
 */
package com.alnolia.anime.support;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

import com.alnolia.logging.Logger;
import com.alnolia.anime.app.KankanApplication;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ImmersiveFullscreenController extends LegacyFullscreenController {
	private static final Logger logger = Logger.getLogger(ImmersiveFullscreenController.class);
    /**
     * The field initializers at the bottom run before this body, so the |= steps add to
     * LOW_PROFILE. Example on API 16 with flags 2: fullscreenVisibility becomes
     * LOW_PROFILE|LAYOUT_FULLSCREEN|FULLSCREEN and testFlagMask becomes LOW_PROFILE|FULLSCREEN.
     */
    protected ImmersiveFullscreenController(Activity activity, View rootView, int flags) {
        super(activity, rootView, flags);
        if ((flags & 2) != 0) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                logger.verbose("4.0 FLAG_FULLSCREEN");
            } else{
                normalVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                fullscreenVisibility |= (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
                // The 0xf mask leaves these one-bit flags unchanged, since each lies in the low
                // four bits.
                testFlagMask |= 0xf & View.SYSTEM_UI_FLAG_FULLSCREEN;
                logger.verbose("4.1 FLAG_FULLSCREEN");
            }
        }

        if((flags & 6) != 0) {
            // Navigation flags are added only on API 16 or later, when soft keys are present and
            // the application's isMeizu is false.
            if(!AppUtils.hasSoftKeys(activity) || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || KankanApplication.instance.isMeizu ){
                logger
                        .verbose("4.0  or 4.1 no virtural or meizu");

            } else{
                normalVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                fullscreenVisibility |= (View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                // IMMERSIVE keeps the navigation bar hidden while the user interacts, instead of
                // bringing it back on the first touch, and exists only from KitKat.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
                	logger.verbose("KITKAT has virtural add IMMERSIVEl");
                    fullscreenVisibility|= View.SYSTEM_UI_FLAG_IMMERSIVE;
                }
                testFlagMask |= 0xf & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                logger.verbose("4.1 has virtural");
            }
        }
    }

    /**
     * Replaces the parent's window-flag setup rather than extending it.
     */
    @Override
    public void setup() {
        rootView.setOnSystemUiVisibilityChangeListener(systemUiListener);
    }

    @Override
    public void enterFullscreen() {
        rootView.setSystemUiVisibility(fullscreenVisibility);
    }

    @Override
    public void exitFullscreen() {
        rootView.setSystemUiVisibility(normalVisibility);
    }

    @Override
    public boolean areBarsVisible() {
        return barsVisible;
    }

    /**
     * This is separate from the parent's private field of the same name, and areBarsVisible is
     * overridden to read this one.
     */
    private boolean barsVisible = true;

    private View.OnSystemUiVisibilityChangeListener systemUiListener = new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int vis) {
            logger
                    .debug("vis={} vis & mTestFlags) != 0={}",vis , (vis & testFlagMask) != 0);
          
            // If any tested bit is still set, the bars count as hidden. Once the system clears all
            // of them, for example after a touch, the bars are treated as shown.
            if ((vis & testFlagMask) != 0) {
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // Before API 16 the status bar is hidden with the window FULLSCREEN flag,
                    // because the constructor added no status-bar visibility bit there.
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                        WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
                }

                visibilityListener.onVisibilityChanged(false);
                barsVisible = false;
                logger.info("false");
            } else {
                // Reapplying normalVisibility keeps its layout flags, so the content stays laid
                // out the same way after the bars return.
                rootView.setSystemUiVisibility(normalVisibility);
                if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // Clears only FULLSCREEN. The LAYOUT_NO_LIMITS flag added above stays set.
                    activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
                visibilityListener.onVisibilityChanged(true);
                barsVisible = true;
                logger.info("true");
            }
        }
    };

    private int normalVisibility = 0;
    private int fullscreenVisibility = View.SYSTEM_UI_FLAG_LOW_PROFILE;
    private int testFlagMask = View.SYSTEM_UI_FLAG_LOW_PROFILE;
}
