/*
 * Maps names, checked against strings rebuilt by decode, to Verizon Ads SDK classes, and builds a
 * table of named handlers. Each handler reads an identifier, session, creative info or ad content
 * from a Verizon object, or attaches a VAST controller listener. Every name compared in
 * findClassByName and every key stored by createHandlerMap comes from decode, which reads the
 * static character table filled by the static initializer, so that table exists before any lookup
 * runs. Each handler unpacks its argument list and calls a package-level access method, which
 * calls a private getter that makes the one Verizon call. The static counters flowIndexA and
 * flowIndexB are shared by all of these methods and rewritten by most of them.
 */
package com.ironsource.adqualitysdk.sdk.verizon;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.verizon.ads.AdContent;
import com.verizon.ads.AdSession;
import com.verizon.ads.CreativeInfo;
import com.verizon.ads.DataStore;
import com.verizon.ads.VASAds;
import com.verizon.ads.Waterfall;
import com.verizon.ads.WaterfallResult;
import com.verizon.ads.edition.BuildConfig;
import com.verizon.ads.inlineplacement.InlineAdAdapter;
import com.verizon.ads.inlineplacement.InlineAdView;
import com.verizon.ads.interstitialplacement.InterstitialAd;
import com.verizon.ads.interstitialplacement.InterstitialAdAdapter;
import com.verizon.ads.interstitialvastadapter.InterstitialVASTAdapter;
import com.verizon.ads.interstitialvastadapter.VASTActivity;
import com.verizon.ads.interstitialwebadapter.InterstitialWebAdapter;
import com.verizon.ads.interstitialwebadapter.WebViewActivity;
import com.verizon.ads.support.VASActivity;
import com.verizon.ads.support.VASPlacement;
import com.verizon.ads.vastcontroller.VASTController;
import com.verizon.ads.vastcontroller.VASTVideoView;
import com.verizon.ads.webcontroller.WebController;
import com.verizon.ads.webview.MRAIDExpandedActivity;
import com.verizon.ads.webview.VASAdsMRAIDWebView;
import com.verizon.ads.webview.VASAdsWebView;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Resolves Verizon Ads SDK classes by encoded name and exposes accessors on them.
 */
public final class VerizonClassResolver extends ClassResolverBase {
    /**
     * Shared counters rewritten on entry to and exit from most methods. Each new value is a
     * counter plus a positive constant, taken modulo 128, and both start at 0 or 1, so both always
     * stay within 0 to 127.
     */
    private static int flowIndexA = 0;
    private static int flowIndexB = 1;
    /**
     * Character table read by decode. It holds exactly 1001 entries, so for every decode call the
     * offset plus the length must be at most 1001, or the read throws
     * ArrayIndexOutOfBoundsException.
     */
    private static char[] encodedChars;
    /**
     * Multiplier that decode mixes into every output character together with that character's
     * position.
     */
    private static long constantKey;

    static {
        // Builds the table once, when the class loads, so decode never sees a null table after a
        // load that succeeded.
        try {
            char[] chars = new char[1001];
            // asCharBuffer turns each pair of bytes into one char, in the big-endian order that
            // ByteBuffer uses by default, and get copies exactly 1001 of them into the array.
            ByteBuffer.wrap(""
                    .getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 1001);
            encodedChars = chars;
            constantKey = 2695967536242106343L;
        } catch (Throwable thrown) {
            // A failure here is thrown as it is through rethrow, so loading the class fails
            // instead of leaving decode with no table.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns the AdSession of an interstitial by delegating to getInterstitialAdSession. It is
     * called by a handler in createHandlerMap, and the counter updates around the call do not
     * change the value returned.
     */
    static AdSession accessInterstitialAdSession(InterstitialAd ad) {
        int entry = flowIndexA + 97;
        flowIndexB = entry % 128;
        if (entry % 2 == 0) {}
        AdSession session = getInterstitialAdSession(ad);
        int exit = flowIndexB + 49;
        flowIndexA = exit % 128;
        if ((exit % 2 != 0 ? 59 : 72) != 72) {
            ((VerizonClassResolver) null).superHashCode();
            return session;
        }
        return session;
    }

    /**
     * Returns the CreativeInfo of a VASPlacement through getPlacementCreativeInfo. Its handler
     * casts list element 0 to VASPlacement, so any other element type fails with
     * ClassCastException before this runs.
     */
    static CreativeInfo accessPlacementCreativeInfo(VASPlacement placement) {
        int entry = flowIndexB + 119;
        flowIndexA = entry % 128;
        int parity = entry % 2 != 0 ? 0 : 1;
        CreativeInfo info = getPlacementCreativeInfo(placement);
        if (parity == 0) {
            ((VerizonClassResolver) null).superHashCode();
        }
        return info;
    }

    /**
     * Returns the content text of an AdContent through getContentText. It is called by the handler
     * whose argument list holds the AdContent at index 0.
     */
    static String accessContentText(AdContent content) {
        int entry = flowIndexB + 101;
        flowIndexA = entry % 128;
        if (entry % 2 != 0) {}
        String text = getContentText(content);
        int exit = flowIndexB + 47;
        flowIndexA = exit % 128;
        if ((exit % 2 != 0 ? 1 : 0) != 1) {
            return text;
        }
        int length = ((Object[]) null).length;
        return text;
    }

    /**
     * Returns the creative id of a CreativeInfo through getCreativeId. It is normally fed the
     * CreativeInfo obtained by another handler that goes through accessPlacementCreativeInfo.
     */
    static String accessCreativeId(CreativeInfo info) {
        int entry = flowIndexB + 87;
        flowIndexA = entry % 128;
        if (entry % 2 != 0) {}
        String creativeId = getCreativeId(info);
        int exit = flowIndexA + 35;
        flowIndexB = exit % 128;
        if ((exit % 2 == 0 ? 24 : 41) != 24) {
            return creativeId;
        }
        ((VerizonClassResolver) null).superHashCode();
        return creativeId;
    }

    /**
     * Returns the placement id of an interstitial through getInterstitialPlacementId. It uses the
     * same InterstitialAd argument as accessInterstitialAdSession, but a separate handler reaches
     * it.
     */
    static String accessInterstitialPlacementId(InterstitialAd ad) {
        int entry = flowIndexA + 45;
        flowIndexB = entry % 128;
        int parity = entry % 2 == 0 ? 0 : 1;
        String placementId = getInterstitialPlacementId(ad);
        if (parity != 1) {
            int trap = 3 / 0;
        }
        return placementId;
    }

    /**
     * Returns the Verizon site id through getSiteId. This is the only accessor that takes no
     * argument, so its handler ignores the list it receives.
     */
    static String accessSiteId() {
        int entry = flowIndexA + 53;
        flowIndexB = entry % 128;
        if (entry % 2 == 0) {}
        String siteId = getSiteId();
        int exit = flowIndexA + 103;
        flowIndexB = exit % 128;
        if (exit % 2 == 0) {}
        return siteId;
    }

    /**
     * Returns the placement id of an inline banner view through getInlinePlacementId. It is the
     * inline counterpart of accessInterstitialPlacementId.
     */
    static String accessInlinePlacementId(InlineAdView view) {
        int entry = flowIndexA + 31;
        flowIndexB = entry % 128;
        if (entry % 2 == 0) {}
        String placementId = getInlinePlacementId(view);
        int exit = flowIndexB + 97;
        flowIndexA = exit % 128;
        if (exit % 2 != 0) {}
        return placementId;
    }

    /**
     * Returns the AdContent held by a VAST interstitial adapter through getVastAdapterContent. The
     * result can then be passed to the text and metadata handlers.
     */
    static AdContent accessVastAdapterContent(InterstitialVASTAdapter adapter) {
        int entry = flowIndexA + 35;
        flowIndexB = entry % 128;
        if (entry % 2 == 0) {}
        AdContent content = getVastAdapterContent(adapter);
        int exit = flowIndexA + 93;
        flowIndexB = exit % 128;
        if (exit % 2 == 0) {}
        return content;
    }

    /**
     * Returns the AdContent held by a web interstitial adapter through getWebAdapterContent. It is
     * the web counterpart of accessVastAdapterContent.
     */
    static AdContent accessWebAdapterContent(InterstitialWebAdapter adapter) {
        int entry = flowIndexA + 117;
        flowIndexB = entry % 128;
        int parity = entry % 2 == 0 ? 1 : 0;
        AdContent content = getWebAdapterContent(adapter);
        if (parity != 0) {
            ((VerizonClassResolver) null).superHashCode();
        }
        int exit = flowIndexB + 37;
        flowIndexA = exit % 128;
        if (exit % 2 != 0) {}
        return content;
    }

    /**
     * Returns the demand source recorded in a CreativeInfo through getDemandSource.
     */
    static String accessDemandSource(CreativeInfo info) {
        int entry = flowIndexB + 107;
        flowIndexA = entry % 128;
        int marker = entry % 2 != 0 ? 25 : 97;
        String demandSource = getDemandSource(info);
        if (marker != 97) {
            int trap = 53 / 0;
        }
        int exit = flowIndexA + 35;
        flowIndexB = exit % 128;
        if ((exit % 2 == 0 ? 28 : 56) != 28) {
            return demandSource;
        }
        int length = ((Object[]) null).length;
        return demandSource;
    }

    /**
     * Returns the AdSession of an inline view through getInlineAdSession.
     */
    static AdSession accessInlineAdSession(InlineAdView view) {
        int entry = flowIndexB + 91;
        flowIndexA = entry % 128;
        if (entry % 2 != 0) {}
        AdSession session = getInlineAdSession(view);
        int exit = flowIndexB + 109;
        flowIndexA = exit % 128;
        if (exit % 2 != 0) {}
        return session;
    }

    /**
     * Returns the metadata map of an AdContent through getContentMetadata. The map comes back
     * unchanged and is not copied here, so callers see the same map the AdContent returns.
     */
    static Map accessContentMetadata(AdContent content) {
        int entry = flowIndexB + 111;
        flowIndexA = entry % 128;
        int marker = entry % 2 != 0 ? 31 : 24;
        Map<String, Object> map = getContentMetadata(content);
        if (marker != 24) {
            int length = ((Object[]) null).length;
        }
        int exit = flowIndexB + 49;
        flowIndexA = exit % 128;
        if (exit % 2 != 0) {}
        return map;
    }

    /**
     * Installs a listener on a VASTController through setControllerListener. It returns nothing,
     * so its handler returns null.
     */
    static void accessSetControllerListener(VASTController controller, VASTController.VASTControllerListener listener) {
        int entry = flowIndexB + 119;
        flowIndexA = entry % 128;
        if (entry % 2 != 0) {}
        setControllerListener(controller, listener);
        int exit = flowIndexB + 125;
        flowIndexA = exit % 128;
        if (exit % 2 != 0) {}
    }

    /**
     * Passes the prefix on to ClassResolverBase unchanged. This class keeps no per-instance state
     * of its own.
     */
    public VerizonClassResolver(String prefix) {
        super(prefix);
    }

    /**
     * Reads a value from the shared property store, keyed by the Verizon BuildConfig class and a
     * name from decode. It returns null if anything in the lookup throws, including decode or the
     * store itself.
     */
    @Override
    public final String getSdkName() {
        int entry = flowIndexA + 117;
        flowIndexB = entry % 128;
        int marker = entry % 2 == 0 ? 8 : 6;
        String value;
        try {
            PropertyStore propertyStore;
            Class<BuildConfig> configClass;
            String key;
            // Both branches fetch the same store and class. They differ only in the arguments
            // passed to decode, and the branch is picked by the parity of the counter sum.
            if (marker != 6) {
                propertyStore = SdkRegistry.getInstance().getPropertyStore();
                configClass = BuildConfig.class;
                long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                key = decode(88 >> (elapsedCpuTime < 1L ? -1 : elapsedCpuTime == 1L ? 0 : 1),
                        (char) (13500 >> TextUtils.lastIndexOf("", 'F', 0)),
                        -1 >>> (byte) KeyEvent.getModifierMetaStateMask()).intern();
            } else {
                propertyStore = SdkRegistry.getInstance().getPropertyStore();
                configClass = BuildConfig.class;
                long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                // For any positive CPU time the comparison gives 1, so the length is 13 minus 1,
                // which is 12. TextUtils.lastIndexOf finds nothing in an empty string and returns
                // -1, so the key is 31136 plus 1, which is 31137.
                key = decode(13 - (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1),
                        (char) (31136 - TextUtils.lastIndexOf("", '0', 0)),
                        -1 - (byte) KeyEvent.getModifierMetaStateMask()).intern();
            }
            // The store is consulted only after the key has been built. Any throw before or during
            // this call skips the counter update below and returns null from the catch.
            value = propertyStore.get(configClass, key);
        } catch (Throwable th) {
            return null;
        }
        int exit = flowIndexA + 89;
        flowIndexB = exit % 128;
        if (exit % 2 == 0) {}
        return value;
    }

    /**
     * Resolves a name in two stages. A switch on the hash picks one candidate, then equals against
     * a decoded string confirms it, so a different name with a colliding hash does not match. A
     * confirmed match sets index and leaves the labeled block; a failed check or an unknown hash
     * sets index to -1, and the second switch turns index into a class.
     */
    @Override
    final Class findClassByName(String name) {
        // A null name throws NullPointerException here, before any comparison is made.
        int hashCode = name.hashCode();
        int miss = 23;
        int one = 1;
        int zero = 0;
        int index;
        // break resolved skips the index = -1 assignment that follows the switch. A plain break
        // leaves only the switch and so reaches that fallback.
        resolved: {
            switch (hashCode) {
                case -1985702360:
                    {
                        int length = 14 - ImageFormat.getBitsPerPixel(0);
                        char key = (char) (KeyEvent.getMaxKeyCode() >> 16);
                        long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
                        // The ternary is inverted: a failed match gives 1 and a match gives 0, so
                        // the body runs only on a match. Any non-negative thread clock makes the
                        // comparison 1, which gives an offset of 58.
                        if ((!name.equals(decode(length, key,
                                (currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1) + 57)
                                .intern()) ? 1 : zero) != 1) {
                            int step = flowIndexB + 107;
                            flowIndexA = step % 128;
                            if (step % 2 != 0) {}
                            index = 2;
                            break resolved;
                        }
                        break;
                    }
                case -1886126167:
                    {
                        long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
                        // currentThreadTimeMillis is never negative, so the comparison with -1
                        // gives 1 and the length is 44.
                        int length = (currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1) + 43;
                        char key = (char) ((android.os.Process.myTid() >> 22) + 64303);
                        float complexToFraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                        // complexToFraction of zero data is 0.0, so its sign term is 0 and the
                        // offset is 269.
                        if (name.equals(decode(length, key,
                                (complexToFraction > 0.0F ? 1 : complexToFraction == 0.0F ? 0 : -1) + 269).intern())) {
                            int step = flowIndexB + 81;
                            flowIndexA = step % 128;
                            int parity = step % 2;
                            index = 9;
                            break resolved;
                        }
                        break;
                    }
                case -1770293112:
                    // normalizeMetaState(0) has no meta bits to add, so it returns 0 and the
                    // decoded name has length 6.
                    if (name.equals(decode(KeyEvent.normalizeMetaState(0) + 6,
                            (char) (ViewConfiguration.getScrollBarFadeDuration() >> 16),
                            TextUtils.indexOf("", "", 0, 0) + 500).intern())) {
                        index = 18;
                        break resolved;
                    }
                    break;
                case -1695562663:
                    {
                        int length = ExpandableListView.getPackedPositionGroup(0L) + 17;
                        char key = (char) TextUtils.getTrimmedLength("");
                        long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                        // A positive CPU time gives a sign of 1, so the offset is 633 minus 1,
                        // which is 632. The key is the trimmed length of an empty string, which is
                        // 0.
                        if (name.equals(decode(length, key, 633 - (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1))
                                .intern())) {
                            index = 27;
                            break resolved;
                        }
                        break;
                    }
                case -1577933199:
                    if (name.equals(decode(12 - TextUtils.indexOf("", '0', 0, 0), (char) (TextUtils.indexOf("", '0') + 1),
                            Gravity.getAbsoluteGravity(0, 0) + 373).intern())) {
                        index = 12;
                        break resolved;
                    }
                    break;
                case -1275452944:
                    if (name.equals(decode(TextUtils.indexOf("", '0', 0, 0) + 14, (char) Color.blue(0),
                            685 - (ViewConfiguration.getPressedStateDuration() >> 16)).intern())) {
                        index = 30;
                        break resolved;
                    }
                    break;
                case -1247968508:
                    {
                        long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
                        // Here a match maps to one and a mismatch to 0, so the body runs on a
                        // match. The length is 46 minus 1, which is 45, for any non-negative
                        // thread clock.
                        if ((!name.equals(decode(46
                                - (currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1),
                                (char) ((ViewConfiguration.getScrollBarSize() >> 8) + 34334),
                                View.resolveSizeAndState(0, 0, 0) + 212).intern()) ? 0 : one) != 0) {
                            index = 7;
                            break resolved;
                        }
                        break;
                    }
                case -1093658057:
                    {
                        // AndroidCharacter.getMirror('0') returns the character unchanged because
                        // a digit has no mirror form. The length is therefore 59 minus 48, which
                        // is 11.
                        int length = 59 - AndroidCharacter.getMirror('0');
                        float scrollFriction = ViewConfiguration.getScrollFriction();
                        if (name.equals(decode(length,
                                (char) ((scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) + 30564),
                                12 - (ViewConfiguration.getScrollBarFadeDuration() >> 16)).intern())) {
                            index = 0;
                            break resolved;
                        }
                        break;
                    }
                case -1041559633:
                    if (name.equals(decode(Color.alpha(0) + 15, (char) ((ViewConfiguration.getTouchSlop() >> 8) + 6827),
                            Color.blue(0) + 728).intern())) {
                        index = 33;
                        break resolved;
                    }
                    break;
                case -934975289:
                    {
                        int length = (android.os.Process.myPid() >> 22) + 23;
                        long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                        // On a mismatch this gives one, and the code breaks out to the -1
                        // fallback. Only a match falls through to set index 20.
                        if ((name.equals(decode(length,
                                (char) (1 - (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1)),
                                522 - (ViewConfiguration.getEdgeSlop() >> 16)).intern()) ? 0 : one) != 0) {
                            break;
                        }
                        index = 20;
                        break resolved;
                    }
                case -832601017:
                    if (name.equals(decode(53 - TextUtils.indexOf("", '0'), (char) (ImageFormat.getBitsPerPixel(0) + 38786),
                            73 - View.getDefaultSize(0, 0)).intern())) {
                        index = 3;
                        break resolved;
                    }
                    break;
                case -744650788:
                    {
                        int length = (ViewConfiguration.getDoubleTapTimeout() >> 16) + 22;
                        char key = (char) (ViewConfiguration.getScrollBarFadeDuration() >> 16);
                        float complexToFloat = TypedValue.complexToFloat(0);
                        if (name.equals(decode(length, key, (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1) + 663)
                                .intern())) {
                            index = 29;
                            break resolved;
                        }
                        break;
                    }
                case -716864842:
                    {
                        float complexToFloat = TypedValue.complexToFloat(0);
                        // complexToFloat(0) is 0.0, so the sign term is 0 and the length is 9.
                        int length = 9 - (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1);
                        char key = (char) (android.os.Process.myTid() >> 22);
                        long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
                        if (name.equals(decode(length, key,
                                561 - (currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1))
                                .intern())) {
                            index = 22;
                            break resolved;
                        }
                        break;
                    }
                case -679258090:
                    {
                        int length = 37 - ExpandableListView.getPackedPositionGroup(0L);
                        char key = (char) (ViewConfiguration.getLongPressTimeout() >> 16);
                        long uptimeMillis = SystemClock.uptimeMillis();
                        // The device has been up for a positive time, so the sign of uptimeMillis
                        // is 1 and the offset is 386.
                        if (name.equals(decode(length, key, 387 - (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1)).intern())) {
                            int step = flowIndexA + 95;
                            flowIndexB = step % 128;
                            if (step % 2 == 0) {}
                            index = 13;
                            break resolved;
                        }
                        break;
                    }
                case -550936197:
                    if (name.equals(decode((ViewConfiguration.getJumpTapTimeout() >> 16) + 12,
                            (char) View.MeasureSpec.makeMeasureSpec(0, 0), TextUtils.getCapsMode("", 0, 0) + 127)
                            .intern())) {
                        index = 4;
                        break resolved;
                    }
                    break;
                case -498709917:
                    {
                        // The mirror of '0' is '0' itself, so the length is 48 minus 26, which is
                        // 22.
                        int length = AndroidCharacter.getMirror('0') - 26;
                        long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
                        long uptimeMillis = SystemClock.uptimeMillis();
                        if (name.equals(decode(length,
                                (char) (27170
                                - (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1)),
                                (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1) + 448).intern())) {
                            int step = flowIndexA + 39;
                            flowIndexB = step % 128;
                            if (step % 2 == 0) {}
                            index = 16;
                            break resolved;
                        }
                        break;
                    }
                case -127691628:
                    if (name.equals(decode(KeyEvent.getDeadChar(0, 0) + 29, (char) (46413 - View.resolveSize(0, 0)),
                            TextUtils.indexOf("", "", 0, 0) + 471).intern())) {
                        index = 17;
                        break resolved;
                    }
                    break;
                case 19250561:
                    {
                        int length = 11 - TextUtils.lastIndexOf("", '0');
                        char key = (char) (TextUtils.getCapsMode("", 0, 0) + 27334);
                        long uptimeMillis = SystemClock.uptimeMillis();
                        // A positive uptime gives a sign of 1, so the offset is 257. The length is
                        // 11 minus (-1), which is 12, because lastIndexOf finds nothing in an
                        // empty string.
                        if (name.equals(decode(length, key, (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1) + 256).intern())) {
                            index = 8;
                            break resolved;
                        }
                        break;
                    }
                case 60535239:
                    {
                        int length = KeyEvent.normalizeMetaState(0) + 22;
                        long elapsedRealtime = SystemClock.elapsedRealtime();
                        if (name.equals(decode(length,
                                (char) (39650 - (elapsedRealtime < 0L ? -1 : elapsedRealtime == 0L ? 0 : 1)),
                                KeyEvent.normalizeMetaState(0) + 587).intern())) {
                            int step = flowIndexB + 95;
                            flowIndexA = step % 128;
                            index = step % 2 != 0 ? 99 : 25;
                            break resolved;
                        }
                        break;
                    }
                case 316592339:
                    if (name.equals(decode((ViewConfiguration.getScrollDefaultDelay() >> 16) + 9,
                            (char) (ViewConfiguration.getScrollDefaultDelay() >> 16),
                            (android.os.Process.myTid() >> 22) + 569).intern())) {
                        index = 23;
                        break resolved;
                    }
                    break;
                case 320151695:
                    {
                        float scrollFriction = ViewConfiguration.getScrollFriction();
                        if (name.equals(decode(15 - (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1),
                                (char) (10765 - TextUtils.getOffsetBefore("", 0)), Color.red(0) + 435).intern())) {
                            index = 15;
                            break resolved;
                        }
                        break;
                    }
                case 658170611:
                    // A match maps to 90 and a mismatch to 0, so any non-zero result means the
                    // name was confirmed.
                    if ((name.equals(decode(15 - (ViewConfiguration.getFadingEdgeLength() >> 16),
                            (char) TextUtils.indexOf("", ""), (ViewConfiguration.getMaximumFlingVelocity() >> 16) + 545)
                            .intern()) ? 90 : zero) != 0) {
                        index = 21;
                        int step = flowIndexB + 15;
                        flowIndexA = step % 128;
                        if (step % 2 != 0) {}
                        break resolved;
                    }
                    break;
                case 791823967:
                    {
                        int length = TextUtils.indexOf("", "", 0, 0) + 21;
                        char key = (char) (ExpandableListView.getPackedPositionGroup(0L) + 58646);
                        long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
                        if (name.equals(decode(length, key, (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1) + 190)
                                .intern())) {
                            index = 6;
                            break resolved;
                        }
                        break;
                    }
                case 904737560:
                    {
                        long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
                        if (name.equals(decode(53 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1),
                                (char) (ViewConfiguration.getMaximumFlingVelocity() >> 16),
                                139 - (KeyEvent.getMaxKeyCode() >> 16)).intern())) {
                            index = 5;
                            break resolved;
                        }
                        break;
                    }
                case 1082677956:
                    {
                        int length = AndroidCharacter.getMirror('0') - 27;
                        long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
                        // A mismatch gives 0, which is not 1, so it breaks to the -1 fallback. A
                        // match continues to the index choice below.
                        if ((name.equals(decode(length,
                                (char) ((currentThreadTimeMillis < -1L ? -1 : currentThreadTimeMillis == -1L ? 0 : 1)
                                - 1), 698 - View.MeasureSpec.getMode(0)).intern()) ? 1 : zero) != 1) {
                            break;
                        }
                        int step = flowIndexA + 15;
                        flowIndexB = step % 128;
                        index = step % 2 == 0 ? 34 : 31;
                        break resolved;
                    }
                case 1229221076:
                    {
                        int length = 13 - (ViewConfiguration.getEdgeSlop() >> 16);
                        long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
                        // A double negation again: a mismatch gives 1 and breaks, and a match
                        // gives 0 and sets index 34.
                        if ((!name.equals(decode(length,
                                (char) (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1),
                                ExpandableListView.getPackedPositionType(0L) + 743).intern()) ? 1 : zero) != 1) {
                            index = 34;
                            break resolved;
                        }
                        break;
                    }
                case 1327838359:
                    // A match maps to 41 and a mismatch to 23. Only a result other than 23 sets
                    // index 26.
                    if ((name.equals(decode(TextUtils.indexOf("", "", 0) + 23, (char) View.MeasureSpec.getMode(0),
                            609 - KeyEvent.normalizeMetaState(0)).intern()) ? 41 : 23) != 23) {
                        index = 26;
                        break resolved;
                    }
                    break;
                case 1379339461:
                    // A match maps to 29 and a mismatch to 98. Only a result other than 98 sets
                    // index 11.
                    if ((name.equals(decode(41 - TextUtils.indexOf("", '0'),
                            (char) (ExpandableListView.getPackedPositionType(0L) + 45721),
                            (android.os.Process.myTid() >> 22) + 331).intern()) ? 29 : 98) != 98) {
                        index = 11;
                        break resolved;
                    }
                    break;
                case 1580628368:
                    if (name.equals(decode(16 - View.MeasureSpec.getSize(0), (char) View.MeasureSpec.getSize(0),
                            (byte) KeyEvent.getModifierMetaStateMask() + 507).intern())) {
                        int step = flowIndexA + 63;
                        flowIndexB = step % 128;
                        index = step % 2 == 0 ? 35 : 19;
                        break resolved;
                    }
                    break;
                case 1629516599:
                    if (name.equals(decode(8 - ImageFormat.getBitsPerPixel(0),
                            (char) (ViewConfiguration.getMinimumFlingVelocity() >> 16),
                            578 - (ViewConfiguration.getWindowTouchSlop() >> 8)).intern())) {
                        index = 24;
                        break resolved;
                    }
                    break;
                case 1715070728:
                    {
                        int length = 13 - TextUtils.lastIndexOf("", '0', 0);
                        long uptimeMillis = SystemClock.uptimeMillis();
                        // A positive uptime makes the sign 1, so the key is 1 minus 1, which is 0.
                        // getCapsMode on an empty string with no requested modes is 0, so the
                        // offset is 649.
                        if (name.equals(decode(length, (char) (1 - (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1)),
                                649 - TextUtils.getCapsMode("", 0, 0)).intern())) {
                            index = 28;
                            break resolved;
                        }
                        break;
                    }
                case 1785823050:
                    if (name.equals(decode(18 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24),
                            (char) (60235 - TextUtils.lastIndexOf("", '0', 0, 0)),
                            313 - (ViewConfiguration.getPressedStateDuration() >> 16)).intern())) {
                        index = 10;
                        break resolved;
                    }
                    break;
                case 1790335218:
                    if (name.equals(decode((android.os.Process.myTid() >> 22) + 9,
                            (char) (ViewConfiguration.getDoubleTapTimeout() >> 16),
                            (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 719).intern())) {
                        index = 32;
                        break resolved;
                    }
                    break;
                case 1942105373:
                    {
                        int length = 11 - ImageFormat.getBitsPerPixel(0);
                        char key = (char) (ExpandableListView.getPackedPositionChild(0L) + 1);
                        float complexToFloat = TypedValue.complexToFloat(0);
                        // A mismatch yields miss, which is 23, and leaves for the fallback. Only a
                        // match yields 53 and goes on.
                        if ((name.equals(decode(length, key, 423 - (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1))
                                .intern()) ? 53 : miss) != 53) {
                            break;
                        }
                        int step = flowIndexB + 1;
                        flowIndexA = step % 128;
                        index = step % 2 != 0 ? 60 : 14;
                        break resolved;
                    }
                case 2112693234:
                    {
                        float maxVolume = AudioTrack.getMaxVolume();
                        float length = PointF.length(0.0F, 0.0F);
                        long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
                        // getMaxVolume is positive, so the length is 35. PointF.length(0, 0) is
                        // 0.0, so the key stays 52715.
                        if (name.equals(decode((maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 34,
                                (char) (52715 - (length > 0.0F ? 1 : length == 0.0F ? 0 : -1)),
                                (packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1) + 24).intern())) {
                            int step = flowIndexB + 3;
                            flowIndexA = step % 128;
                            if (step % 2 != 0) {}
                            index = 1;
                            break resolved;
                        }
                        break;
                    }
                default:
                    break;
            }
            // Reached by every plain break above and by the default case, so index is -1 for any
            // name that is not confirmed.
            index = -1;
        }
        // Turns index into a Verizon class. Indices 0 to 13 come in pairs, so two different names
        // resolve to each of those seven classes, while 14 to 34 each name a single class or
        // listener type.
        switch (index) {
            case 0:
            case 1:
                return VASActivity.class;
            case 2:
            case 3:
                return WebViewActivity.class;
            case 4:
            case 5:
                return VASTActivity.class;
            case 6:
            case 7:
                return MRAIDExpandedActivity.class;
            case 8:
            case 9:
                return InlineAdView.class;
            case 10:
            case 11:
                return VASAdsMRAIDWebView.class;
            case 12:
            case 13:
                return VASAdsWebView.class;
            case 14:
                return CreativeInfo.class;
            case 15:
                return InterstitialAd.class;
            case 16:
                return InterstitialAd.InterstitialAdListener.class;
            case 17:
                return InterstitialAdAdapter.InterstitialAdAdapterListener.class;
            case 18:
                return VASAds.class;
            case 19:
                return InlineAdView.InlineAdListener.class;
            case 20:
                return InlineAdAdapter.InlineAdAdapterListener.class;
            case 21:
                return InlineAdAdapter.class;
            case 22:
                return AdContent.class;
            case 23:
                return AdSession.class;
            case 24:
                return DataStore.class;
            case 25:
                return InterstitialWebAdapter.class;
            case 26:
                return InterstitialVASTAdapter.class;
            case 27:
                return VASActivity.VASActivityConfig.class;
            case 28:
                return VASTController.class;
            case 29:
                return VASTController.VASTControllerListener.class;
            case 30:
                return WebController.class;
            case 31:
                return WebController.WebControllerListener.class;
            case 32:
                return Waterfall.class;
            case 33:
                return WaterfallResult.class;
            case 34:
                return VASTVideoView.class;
            // Covers -1 and any index without a case of its own, so an unrecognized name yields
            // null rather than an exception.
            default:
                return null;
        }
    }

    /**
     * Builds a fresh map on every call, with one handler per access method, each stored under an
     * interned key from decode. Every handler ignores its InvocationArgs and reads its receivers
     * from the list by position. If two decoded keys were equal, the later put would replace the
     * earlier handler.
     */
    @Override
    final Map<String, ClassResolverBase.ActionHandler> createHandlerMap() {
        HashMap hashMap = new HashMap();
        VerizonClassResolver verizonClassResolver = this;
        int siteIdLength = (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 9;
        long packedPositionForGroup = ExpandableListView.getPackedPositionForGroup(0);
        // Key for the site id handler. A scroll-bar fade duration below 65536 shifts to 0, which
        // gives a length of 9, and Color.red(0) is 0, which gives an offset of 756.
        hashMap.put(decode(siteIdLength, (char) (48043 - (packedPositionForGroup < 0L ? -1 : packedPositionForGroup == 0L ? 0 : 1)),
                Color.red(0) + 756).intern(), new ClassResolverBase.ActionHandler() {
            @Override
            public final Object invoke(List<Object> list, InvocationArgs invocationArgs) {
                // Needs no element from list, so this handler also works with an empty list.
                return VerizonClassResolver.accessSiteId();
            }
        });
        hashMap.put(decode((KeyEvent.getMaxKeyCode() >> 16) + 26, (char) Color.argb(0, 0, 0, 0),
                765 - (ViewConfiguration.getEdgeSlop() >> 16)).intern(), new ClassResolverBase.ActionHandler() {
            @Override
            public final Object invoke(List<Object> list, InvocationArgs invocationArgs) {
                // The list must hold an InterstitialAd at index 0. An empty list throws
                // IndexOutOfBoundsException, and a different type throws ClassCastException.
                return VerizonClassResolver.accessInterstitialPlacementId((InterstitialAd) list.get(0));
            }
        });
        hashMap.put(decode(View.resolveSize(0, 0) + 24, (char) (26208 - TextUtils.indexOf("", '0', 0, 0)),
                791 - Color.alpha(0)).intern(), new ClassResolverBase.ActionHandler() {
            @Override
            public final Object invoke(List<Object> list, InvocationArgs invocationArgs) {
                // Shares its argument shape with the placement id handler above. Only the key and
                // the value read differ.
                return VerizonClassResolver.accessInterstitialAdSession((InterstitialAd) list.get(0));
            }
        });
        hashMap.put(decode(20 - Color.blue(0), (char) ((ViewConfiguration.getScrollBarFadeDuration() >> 16) + 49198),
                (ViewConfiguration.getEdgeSlop() >> 16) + 815).intern(), new ClassResolverBase.ActionHandler() {
            @Override
            public final Object invoke(List<Object> list, InvocationArgs invocationArgs) {
                // Reads the placement id from an InlineAdView that must sit at index 0.
                return VerizonClassResolver.accessInlinePlacementId((InlineAdView) list.get(0));
            }
        });
        float minVolume = AudioTrack.getMinVolume();
        long uptimeMillis = SystemClock.uptimeMillis();
        // AudioTrack.getMinVolume is 0.0, so the length stays 18. A positive uptime makes the key
        // 46134, and resolveOpacity(0, 0) returns 0, leaving the offset at 835.
        hashMap.put(decode(18 - (minVolume > 0.0F ? 1 : minVolume == 0.0F ? 0 : -1),
                (char) ((uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1) + 46133),
                Drawable.resolveOpacity(0, 0) + 835).intern(), new ClassResolverBase.ActionHandler() {
            @Override
            public final Object invoke(List<Object> list, InvocationArgs invocationArgs) {
                return VerizonClassResolver.accessInlineAdSession((InlineAdView) list.get(0));
            }
        });
        long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
        int creativeInfoLength = (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1) + 14;
        char creativeInfoKey = (char) View.MeasureSpec.getSize(0);
        float length = PointF.length(0.0F, 0.0F);
        hashMap.put(decode(creativeInfoLength, creativeInfoKey, 853 - (length > 0.0F ? 1 : length == 0.0F ? 0 : -1)).intern(),
                new ClassResolverBase.ActionHandler() {
            @Override
            public final Object invoke(List<Object> list, InvocationArgs invocationArgs) {
                // Takes a VASPlacement, which is the type that exposes getCreativeInfo, and passes
                // its CreativeInfo back to the caller.
                return VerizonClassResolver.accessPlacementCreativeInfo((VASPlacement) list.get(0));
            }
        });
        // lastIndexOf on an empty string is -1, so the length is 13. A positive uptime below makes
        // the key 1 minus 1, which is 0.
        int creativeIdLength = 12 - TextUtils.lastIndexOf("", '0');
        long creativeIdUptimeMillis = SystemClock.uptimeMillis();
        hashMap.put(decode(creativeIdLength, (char) ((creativeIdUptimeMillis < 0L ? -1 : creativeIdUptimeMillis == 0L ? 0 : 1) - 1),
                867 - (byte) KeyEvent.getModifierMetaStateMask()).intern(), new ClassResolverBase.ActionHandler() {
            @Override
            public final Object invoke(List<Object> list, InvocationArgs invocationArgs) {
                // Expects a CreativeInfo at index 0, typically the result returned by the creative
                // info handler.
                return VerizonClassResolver.accessCreativeId((CreativeInfo) list.get(0));
            }
        });
        hashMap.put(decode(ExpandableListView.getPackedPositionChild(0L) + 16,
                (char) ((ViewConfiguration.getMaximumFlingVelocity() >> 16) + 15268),
                ImageFormat.getBitsPerPixel(0) + 882).intern(), new ClassResolverBase.ActionHandler() {
            @Override
            public final Object invoke(List<Object> list, InvocationArgs invocationArgs) {
                // Reads the demand source from the same CreativeInfo argument shape as the
                // creative id handler.
                return VerizonClassResolver.accessDemandSource((CreativeInfo) list.get(0));
            }
        });
        hashMap.put(decode(31 - Drawable.resolveOpacity(0, 0), (char) (KeyEvent.keyCodeFromString("") + 12128),
                896 - TextUtils.getTrimmedLength("")).intern(), new ClassResolverBase.ActionHandler() {
            @Override
            public final Object invoke(List<Object> list, InvocationArgs invocationArgs) {
                // Expects an InterstitialWebAdapter at index 0 and returns the AdContent that the
                // adapter holds.
                return VerizonClassResolver.accessWebAdapterContent((InterstitialWebAdapter) list.get(0));
            }
        });
        // A maximum fling velocity below 65536 shifts to 0, so the length is 28. complexToFloat(0)
        // is 0.0, which keeps the offset at 927.
        int vastContentLength = 28 - (ViewConfiguration.getMaximumFlingVelocity() >> 16);
        float scrollFriction = ViewConfiguration.getScrollFriction();
        float complexToFloat = TypedValue.complexToFloat(0);
        hashMap.put(decode(vastContentLength, (char) ((scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) + 20024),
                927 - (complexToFloat > 0.0F ? 1 : complexToFloat == 0.0F ? 0 : -1)).intern(), new ClassResolverBase.ActionHandler() {
            @Override
            public final Object invoke(List<Object> list, InvocationArgs invocationArgs) {
                // The VAST counterpart of the web content handler. The AdContent it returns can
                // feed the text and metadata handlers.
                return VerizonClassResolver.accessVastAdapterContent((InterstitialVASTAdapter) list.get(0));
            }
        });
        hashMap.put(decode(10 - KeyEvent.keyCodeFromString(""), (char) ((ViewConfiguration.getTouchSlop() >> 8) + 52396),
                (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 955).intern(), new ClassResolverBase.ActionHandler() {
            @Override
            public final Object invoke(List<Object> list, InvocationArgs invocationArgs) {
                // Expects the AdContent at index 0 and returns its content text.
                return VerizonClassResolver.accessContentText((AdContent) list.get(0));
            }
        });
        // Thread priorities run from -20 to 19, so adding 20 gives 0 to 39. Shifting that right by
        // 6 always gives 0, so the length is 11.
        int metadataLength = (android.os.Process.getThreadPriority(0) + 20 >> 6) + 11;
        float metadataComplexToFloat = TypedValue.complexToFloat(0);
        hashMap.put(decode(metadataLength, (char) (metadataComplexToFloat > 0.0F ? 1 : metadataComplexToFloat == 0.0F ? 0 : -1),
                965 - ExpandableListView.getPackedPositionGroup(0L)).intern(), new ClassResolverBase.ActionHandler() {
            @Override
            public final Object invoke(List<Object> list, InvocationArgs invocationArgs) {
                // Returns the metadata map of the AdContent at index 0.
                return VerizonClassResolver.accessContentMetadata((AdContent) list.get(0));
            }
        });
        // getDeadChar(0, 0) has no dead key to combine, so it returns 0 and the length is 25.
        // Color.green(0) is 0, so the key is 62336.
        int listenerLength = 25 - KeyEvent.getDeadChar(0, 0);
        char listenerKey = (char) (Color.green(0) + 62336);
        long packedPositionForChild = ExpandableListView.getPackedPositionForChild(0, 0);
        hashMap.put(decode(listenerLength, listenerKey, 975 - (packedPositionForChild < 0L ? -1 : packedPositionForChild == 0L ? 0 : 1)).intern(),
                new ClassResolverBase.ActionHandler() {
            @Override
            public final Object invoke(List<Object> list, InvocationArgs invocationArgs) {
                // Needs two elements: the controller at index 0 and the listener at index 1. A
                // list shorter than two throws IndexOutOfBoundsException before setListener is
                // called.
                VerizonClassResolver.accessSetControllerListener((VASTController) list.get(0), (VASTController.VASTControllerListener) list.get(1));
                // The setter returns void, so the handler reports null to its caller.
                return null;
            }
        });
        int exit = flowIndexB + 75;
        flowIndexA = exit % 128;
        if ((exit % 2 != 0 ? 87 : 8) != 8) {
            int trap = 79 / 0;
            return hashMap;
        }
        // The caller receives the new map directly. It is not copied or cached here, so each call
        // builds every handler again.
        return hashMap;
    }

    /**
     * Calls the static VASAds.getSiteId, which needs no ad object.
     */
    private static String getSiteId() {
        int entry = flowIndexA + 115;
        flowIndexB = entry % 128;
        if (entry % 2 == 0) {}
        String siteId = VASAds.getSiteId();
        int exit = flowIndexB + 75;
        flowIndexA = exit % 128;
        if (exit % 2 != 0) {}
        return siteId;
    }

    /**
     * Reads the placement id straight from the interstitial. A null interstitialAd throws
     * NullPointerException, which propagates out through the accessor.
     */
    private static String getInterstitialPlacementId(InterstitialAd interstitialAd) {
        int entry = flowIndexB + 91;
        flowIndexA = entry % 128;
        if (entry % 2 != 0) {}
        String placementId = interstitialAd.getPlacementId();
        int exit = flowIndexB + 123;
        flowIndexA = exit % 128;
        if ((exit % 2 != 0 ? 37 : 22) != 22) {
            int length = ((Object[]) null).length;
            return placementId;
        }
        return placementId;
    }

    /**
     * Reads the session from the interstitial. accessInterstitialAdSession reaches it only through
     * the handler keyed in createHandlerMap.
     */
    private static AdSession getInterstitialAdSession(InterstitialAd interstitialAd) {
        int entry = flowIndexA + 69;
        flowIndexB = entry % 128;
        if (entry % 2 == 0) {}
        AdSession adSession = interstitialAd.getAdSession();
        int exit = flowIndexA + 121;
        flowIndexB = exit % 128;
        if (exit % 2 == 0) {}
        return adSession;
    }

    /**
     * Reads the placement id from the inline view, with the same null behaviour as the
     * interstitial getter.
     */
    private static String getInlinePlacementId(InlineAdView inlineAdView) {
        int entry = flowIndexB + 97;
        flowIndexA = entry % 128;
        if (entry % 2 != 0) {}
        String placementId = inlineAdView.getPlacementId();
        int exit = flowIndexA + 47;
        flowIndexB = exit % 128;
        if ((exit % 2 == 0 ? 0 : 1) != 0) {
            return placementId;
        }
        ((VerizonClassResolver) null).superHashCode();
        return placementId;
    }

    /**
     * Reads the session from the inline view.
     */
    private static AdSession getInlineAdSession(InlineAdView inlineAdView) {
        int entry = flowIndexB + 97;
        flowIndexA = entry % 128;
        int marker = entry % 2 != 0 ? 85 : 30;
        AdSession adSession = inlineAdView.getAdSession();
        if (marker == 85) {
            ((VerizonClassResolver) null).superHashCode();
        }
        int exit = flowIndexA + 101;
        flowIndexB = exit % 128;
        if (exit % 2 == 0) {}
        return adSession;
    }

    /**
     * Reads the CreativeInfo that the placement exposes. Whatever getCreativeInfo returns is
     * passed on unchanged, including null.
     */
    private static CreativeInfo getPlacementCreativeInfo(VASPlacement vASPlacement) {
        int entry = flowIndexA + 87;
        flowIndexB = entry % 128;
        int marker = entry % 2 == 0 ? 8 : 81;
        CreativeInfo creativeInfo = vASPlacement.getCreativeInfo();
        if (marker == 8) {
            int trap = 71 / 0;
        }
        int exit = flowIndexB + 85;
        flowIndexA = exit % 128;
        if ((exit % 2 != 0 ? 0 : 1) != 1) {
            int trap = 79 / 0;
            return creativeInfo;
        }
        return creativeInfo;
    }

    /**
     * Reads the creative id from the CreativeInfo. A null CreativeInfo, for example from a
     * placement that has none, throws NullPointerException here.
     */
    private static String getCreativeId(CreativeInfo creativeInfo) {
        int entry = flowIndexB + 47;
        flowIndexA = entry % 128;
        int parity = entry % 2 != 0 ? 0 : 1;
        String creativeId = creativeInfo.getCreativeId();
        if (parity == 0) {
            int trap = 0 / 0;
        }
        int exit = flowIndexA + 91;
        flowIndexB = exit % 128;
        if ((exit % 2 == 0 ? 24 : 65) != 24) {
            return creativeId;
        }
        int length = ((Object[]) null).length;
        return creativeId;
    }

    /**
     * Reads the demand source from the CreativeInfo, with the same null behaviour as
     * getCreativeId.
     */
    private static String getDemandSource(CreativeInfo creativeInfo) {
        int entry = flowIndexA + 37;
        flowIndexB = entry % 128;
        if (entry % 2 == 0) {}
        String demandSource = creativeInfo.getDemandSource();
        int exit = flowIndexB + 87;
        flowIndexA = exit % 128;
        if ((exit % 2 != 0 ? 1 : 0) != 0) {
            int length = ((Object[]) null).length;
            return demandSource;
        }
        return demandSource;
    }

    /**
     * Reads the AdContent that the web adapter holds.
     */
    private static AdContent getWebAdapterContent(InterstitialWebAdapter interstitialWebAdapter) {
        int entry = flowIndexA + 21;
        flowIndexB = entry % 128;
        int parity = entry % 2 == 0 ? 1 : 0;
        AdContent adContent = interstitialWebAdapter.getAdContent();
        if (parity != 0) {
            int length = ((Object[]) null).length;
        }
        return adContent;
    }

    /**
     * Reads the AdContent that the VAST adapter holds.
     */
    private static AdContent getVastAdapterContent(InterstitialVASTAdapter interstitialVASTAdapter) {
        int entry = flowIndexA + 109;
        flowIndexB = entry % 128;
        if (entry % 2 == 0) {}
        AdContent adContent = interstitialVASTAdapter.getAdContent();
        int exit = flowIndexA + 11;
        flowIndexB = exit % 128;
        if (exit % 2 == 0) {}
        return adContent;
    }

    /**
     * Reads the content text through AdContent.getContent.
     */
    private static String getContentText(AdContent adContent) {
        int entry = flowIndexB + 19;
        flowIndexA = entry % 128;
        int parity = entry % 2 != 0 ? 1 : 0;
        String content = adContent.getContent();
        if (parity != 0) {
            int length = ((Object[]) null).length;
        }
        int exit = flowIndexA + 105;
        flowIndexB = exit % 128;
        if (exit % 2 == 0) {}
        return content;
    }

    /**
     * Returns the map that AdContent.getMetadata yields, without copying it.
     */
    private static Map<String, Object> getContentMetadata(AdContent adContent) {
        int entry = flowIndexB + 11;
        flowIndexA = entry % 128;
        int parity = entry % 2 != 0 ? 0 : 1;
        Map<String, Object> metadata = adContent.getMetadata();
        if (parity == 0) {
            ((VerizonClassResolver) null).superHashCode();
        }
        int exit = flowIndexA + 37;
        flowIndexB = exit % 128;
        if (exit % 2 == 0) {}
        return metadata;
    }

    /**
     * Installs the listener by calling setListener on the controller. What the controller does
     * with an earlier listener is left to setListener.
     */
    private static void setControllerListener(VASTController vASTController, VASTController.VASTControllerListener vASTControllerListener) {
        int entry = flowIndexA + 121;
        flowIndexB = entry % 128;
        int parity = entry % 2 == 0 ? 1 : 0;
        vASTController.setListener(vASTControllerListener);
        if (parity == 1) {
            int trap = 25 / 0;
        }
    }

    // Decodes a string from the shared character table; the index lives in a shared lock-guarded holder.
    private static String decode(int length, char key, int offset) {
        String result;
        // The loop index is a static field, so two threads decoding at once would overwrite each
        // other's position. The lock makes each whole decode run alone.
        synchronized (DecodeState.lock) {
            // A length of 0 returns an empty string, and a negative length throws
            // NegativeArraySizeException.
            char[] chars = new char[length];
            DecodeState.index = 0;
            while (DecodeState.index < length) {
                // Output char i is table entry offset plus i, XORed with i times constantKey and
                // with key. The long result is cut to its low 16 bits by the char cast. For
                // example, length 6 at offset 500 reads entries 500 to 505.
                chars[DecodeState.index] = (char) (encodedChars[DecodeState.index + offset] ^ DecodeState.index * constantKey ^ key);
                DecodeState.index++;
            }
            // The String is built inside the lock from a local array, so the result no longer
            // depends on the shared index.
            result = new String(chars);
        }
        return result;
    }

    // Rethrows a checked throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased when the code runs, so the original throwable propagates
        // unchanged. The declared RuntimeException return type lets callers write throw
        // rethrow(x).
        throw (T) thrown;
    }

    /**
     * Delegates to the superclass hashCode.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
