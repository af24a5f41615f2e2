/*
 * Checks FaceInitor's engine pool and dongle handling under Robolectric, where the dongle always
 * refuses. init's count sets how many comparers create can hand out with an engine, and poolSize
 * measures that by creating until one comes back invalid. Other tests check that parameters reach
 * no engine before a successful init, what version and dongle ID come back without a licence, and
 * that release followed by init behaves like the first init.
 */
package com.privolor.facerecog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.jni.KRRFace;

import com.privolor.rztilib.RZTGlobal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FaceInitorTest {
    private final FaceInitor initor = new FaceInitor();

    @Before
    public void setUp() {
        RZTGlobal.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        initor.release();
    }

    /** How many comparers the pool hands out with an engine. */
    private int poolSize() {
        int n = 0;
        while (initor.create().isValid()) {
            n++;
        }
        return n;
    }

    @Test
    public void initBuildsThePoolAndTheDongleRefuses() {
        // init returns false because the dongle's reset fails, yet all three engines are still
        // made.
        assertFalse(initor.init("3"));
        assertFalse(initor.isValid());
        assertEquals(0, initor.getDongleID());
        assertEquals(3, poolSize());
        // KRRFace.Initial: the dongle's reset fails
        assertTrue(ShadowLog.getLogsForTag(FaceTools.TAG).stream()
                .anyMatch(item -> item.msg.equals("[0]初始化算法失败 -106")));
    }

    @Test
    public void countNotANumberOrBelowOneGivesPoolOfOne() {
        // A second init on the same initor builds a new pool of one even though the first was
        // drained.
        initor.init("abc");
        assertEquals(1, poolSize());
        initor.init("0");
        assertEquals(1, poolSize());
    }

    @Test
    public void parametersReachNoEngineBeforeInitSucceeds() {
        initor.init("1");
        initor.create();
        // Drops the logs from init so only the setters' output is checked.
        ShadowLog.clear();
        // None of these setters may log: none of them reaches an engine while init has not
        // succeeded.
        initor.setParameters(0.8f, 0.9f);
        initor.setFitParameters(100, 300, 50, 200);
        initor.setParameter(FaceTools.PARAM_FACEMINSIZE, 120);
        // the engine in slot 0 is handed out: reaching it would log a NullPointerException
        assertTrue(ShadowLog.getLogsForTag(FaceTools.TAG).isEmpty());
        assertFalse(initor.isValid());
    }

    @Test
    public void versionIsTheEngines16BytesAndDongleIdZero() {
        initor.init("2");
        // slot 0's engine is handed out
        initor.create();
        // The version is 16 characters even with slot 0's engine handed out; the dongle ID stays 0
        // without a licence.
        assertEquals(16, initor.getVersionID().length());
        assertEquals(0, initor.getDongleID());
    }

    @Test
    public void releaseThenInitWorksTheSame() {
        initor.init("2");
        initor.release();
        assertFalse(initor.isValid());
        // After release, init still fails on the dongle but rebuilds the full pool of two.
        assertFalse(initor.init("2"));
        assertEquals(2, poolSize());
        // an engine's release drops the dongle's channel: the next engine opens it again
        new KRRFace(RuntimeEnvironment.getApplication()).ReleaseFit();
        assertEquals(-106, new KRRFace(RuntimeEnvironment.getApplication()).Initial(""));
    }
}
