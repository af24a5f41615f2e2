/*
 * Runs the plug-in as a host would, against image files named on the command line, printing each
 * result code with its message. The first image is registered, and each later one is compared both
 * by faceCompare and by featureCompare against the feature from getRecogFeature. Both real-time
 * loops then run over a Camera that walks the same list. Logs go to standard output, so the
 * plug-in's own messages appear in the run too.
 */
package com.privolor.facerecog;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.privolor.rztilib.IFaceCompare;
import com.privolor.rztilib.ISceneGather;
import com.privolor.rztilib.RZTGlobal;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays the host's part: mvn -q test -Dtest=FaceExample -Dimages=a.png,b.png[,...] [-Dcount=N]
 */
@RunWith(RobolectricTestRunner.class)
public class FaceExample {
    private IFaceCompare compare;

    private void print(String call, int code) {
        System.out.println(call + ": " + code + " " + compare.errorCodeToString(code));
    }

    @Test
    public void run() {
        ShadowLog.stream = System.out;
        RZTGlobal.setContext(RuntimeEnvironment.getApplication());
        // With no -Dimages the split gives one empty name, so images[0] still exists and the loop
        // below is skipped.
        String[] images = System.getProperty("images", "").split(",");

        FaceInitor initor = new FaceInitor();
        // count sets the engine pool size; it defaults to 1.
        System.out.println("init: " + initor.init(System.getProperty("count", "1")));
        System.out.println("isValid: " + initor.isValid());
        System.out.println("getVersionID: " + initor.getVersionID().trim());
        System.out.println("getDongleID: " + initor.getDongleID());

        compare = initor.create();
        // Registration comes first: faceCompare without it gives -100, as FaceCompareTest shows.
        print("registerFace " + images[0], compare.registerFace(BitmapFactory.decodeFile(images[0])));
        for (int i = 1; i < images.length; i++) {
            Bitmap bmp = BitmapFactory.decodeFile(images[i]);
            print("faceCompare " + images[i], compare.faceCompare(bmp));
            // Compares against the feature from getRecogFeature with count 1; that feature is null
            // when the dongle refuses.
            print("featureCompare " + images[i], compare.featureCompare(bmp, compare.getRecogFeature(), 1));
        }

        // The returned Bitmap is ignored and the outcome read from getErrorCode; each fresh Camera
        // starts again at the first image.
        compare.faceCompare(new Camera(images), 1);
        print("faceCompare(gather, 1)", compare.getErrorCode());
        compare.featureCompare(compare.getRecogFeature(), 1, new Camera(images), 1);
        print("featureCompare(features, 1, gather, 1)", compare.getErrorCode());

        // The comparer is released before the initor that made it.
        compare.release();
        initor.release();
    }

    /** Decodes the listed images afresh at each call, then gives null. */
    private static class Camera implements ISceneGather {
        private final String[] images;
        /**
         * Index of the next image; past the end gatherImage gives null, which ends a real-time
         * loop with -100.
         */
        private int next;

        Camera(String[] images) {
            this.images = images;
        }

        public boolean isCancel() {
            // Never cancels, so the loops end only on a result, the timeout or the null after the
            // last image.
            return false;
        }

        public Bitmap gatherImage() {
            return next < images.length ? BitmapFactory.decodeFile(images[next++]) : null;
        }
    }
}
