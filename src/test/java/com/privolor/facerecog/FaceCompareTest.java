/*
 * Drives the single comparer of a FaceInitor whose pool holds one engine, under Robolectric, where
 * the dongle refuses, so every licensed call is expected to fail with a set code. JUnit makes a
 * new instance per test, so each test gets a fresh initor: setUp hands over the application
 * Context, inits and takes the only engine, and tearDown releases the initor. The Gather camera
 * scripts how many shots the real-time loops get and when they see a cancel, so each outcome (-6,
 * -7, -8, -100) can be reached. Single-shot calls are checked by return code, real-time ones by
 * the returned Bitmap plus getErrorCode.
 */
package com.privolor.facerecog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.privolor.rztilib.IFaceCompare;
import com.privolor.rztilib.ISceneGather;
import com.privolor.rztilib.RZTGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FaceCompareTest {
    /**
     * Used as a shot or cancel limit that a test never reaches, so that Gather never runs dry or
     * never cancels.
     */
    private static final int NEVER = Integer.MAX_VALUE;

    private final FaceInitor initor = new FaceInitor();
    /**
     * Feature bytes for the feature-compare calls; the tests assert only refusal, timeout or
     * cancel codes.
     */
    private final byte[] features = new byte[16];
    private IFaceCompare compare;

    @Before
    public void setUp() {
        // Set ahead of init, as every test here and in FaceInitorTest does.
        RZTGlobal.setContext(RuntimeEnvironment.getApplication());
        // A count of 1 builds a pool of one engine, so the create below takes it and any further
        // create gets an invalid comparer.
        initor.init("1");
        compare = initor.create();
    }

    @After
    public void tearDown() {
        initor.release();
    }

    /**
     * Any non-null bitmap serves here: a blank 8x8 one.
     */
    private static Bitmap face() {
        return Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
    }

    /** A camera that gives a new shot at each call, {@code shots} at most, and cancels after {@code cancelAfter}. */
    private static class Gather implements ISceneGather {
        private final int shots;
        private final int cancelAfter;
        /**
         * Shots handed out so far; isCancel compares it with cancelAfter, so a cancel takes effect
         * once that many shots are taken.
         */
        int taken;
        /**
         * The latest shot, which the real-time compares are expected to return as-is.
         */
        Bitmap last;

        Gather(int shots, int cancelAfter) {
            this.shots = shots;
            this.cancelAfter = cancelAfter;
        }

        public boolean isCancel() {
            // With cancelAfter 0 this is true before any shot; with NEVER it stays false.
            return taken >= cancelAfter;
        }

        public Bitmap gatherImage() {
            // Out of shots: null, the camera's way of giving no image, and taken is not counted
            // up.
            if (taken == shots) {
                return null;
            }
            taken++;
            last = face();
            return last;
        }
    }

    @Test
    public void createHandsOutOneEnginePerComparer() {
        // The pool's one engine already went to compare, so this second comparer starts without
        // one.
        IFaceCompare other = initor.create();
        assertTrue(compare.isValid());
        assertFalse(other.isValid());
        compare.release();
        assertFalse(compare.isValid());
        // Once compare gives its engine back, reset lets the other comparer take it.
        other.reset();
        assertTrue(other.isValid());
    }

    @Test
    public void registerFaceIsRefusedBehindTheLicence() {
        // With the dongle refusing, each licensed call is expected to give -4 and no feature comes
        // back, while a null bitmap gives -100 instead of -4.
        assertEquals(-4, compare.registerFace(face()));
        assertEquals(-4, compare.registerFace(new byte[8 * 8 * 3], 8, 8));
        assertEquals(-4, compare.recogFace(face()));
        assertNull(compare.getRecogFeature());
        assertEquals(-100, compare.registerFace((Bitmap) null));
    }

    @Test
    public void compareWithoutRegisteredFace() {
        // Nothing is registered: faceCompare expects -100, while compareOnce, which takes both
        // images, expects -1.
        assertEquals(-100, compare.faceCompare(face()));
        assertEquals(-1, compare.compareOnce(face(), face()));
    }

    @Test
    public void featureCompareIsRefusedBehindTheLicence() {
        assertEquals(-4, compare.featureCompare(face(), features, 1));
        assertEquals(-4, compare.featureCompare(new byte[8 * 8 * 3], 8, 8, features, 1));
        assertEquals(-100, compare.featureCompare((Bitmap) null, features, 1));
    }

    @Test
    public void realTimeFaceCompare() {
        // Cancelled before the first shot: no Bitmap and -7.
        assertNull(compare.faceCompare(new Gather(NEVER, 0), 5));
        assertEquals(-7, compare.getErrorCode());

        // The camera gives null at once: no Bitmap and -100.
        assertNull(compare.faceCompare(new Gather(0, NEVER), 5));
        assertEquals(-100, compare.getErrorCode());

        // the timeout is in seconds: a shot each 200 ms until it passes
        Gather gather = new Gather(NEVER, NEVER);
        // One second at a shot each 200 ms is about five shots, hence taken above 2; the last shot
        // comes back with -6.
        Bitmap shot = compare.faceCompare(gather, 1);
        assertSame(gather.last, shot);
        assertEquals(-6, compare.getErrorCode());
        assertTrue(gather.taken > 2);
    }

    @Test
    public void realTimeFeatureCompareTimesOut() {
        Gather gather = new Gather(NEVER, NEVER);
        // A timeout of 0 ends the loop with -8, returning gather.last, which is null if no shot
        // was taken.
        Bitmap shot = compare.featureCompare(features, 1, gather, 0);
        assertSame(gather.last, shot);
        assertEquals(-8, compare.getErrorCode());
    }

    @Test
    public void realTimeFeatureCompareWithoutCountHandsOn() {
        // cancelAfter 1: the first shot is taken, then isCancel turns true, so that shot comes
        // back with -7 rather than a timeout.
        Gather gather = new Gather(NEVER, 1);
        Bitmap shot = compare.featureCompare(features, gather, 5);
        assertSame(gather.last, shot);
        assertEquals(-7, compare.getErrorCode());
    }

    @Test
    public void errorCodeToString() {
        // Each code has its own message: -6 recognition timeout, -7 cancelled, -8 feature timeout,
        // -2 no face found, -3 compare failed, -1 engine not initialised, -100 unknown error.
        assertEquals("识别超时", compare.errorCodeToString(-6));
        assertEquals("操作被取消", compare.errorCodeToString(-7));
        assertEquals("特征识别超时", compare.errorCodeToString(-8));
        assertEquals("检测不到人脸", compare.errorCodeToString(-2));
        assertEquals("比对人脸失败", compare.errorCodeToString(-3));
        assertEquals("算法对象未初始化", compare.errorCodeToString(-1));
        assertEquals("未知错误", compare.errorCodeToString(-100));
    }
}
