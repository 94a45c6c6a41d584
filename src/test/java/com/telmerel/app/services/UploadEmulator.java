/*
 * Builds a frames manager through the shared test helper and runs 25 rounds of rate setting and
 * polling against it under Robolectric, checking the current rate after each round.
 */
package com.telmerel.app.services;

import com.androidquery.AQuery;
import com.telmerel.app.MyApplication;
import com.telmerel.app.activities.Main;
import com.telmerel.app.api.Api;

import java.io.IOException;

import junit.framework.Assert;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each round sets 12 fps, then polls 4 frames. The current rate must stay at 12 or above in every
 * round.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadEmulator {

    private Api mApi;
    private static final int COUNT_TO_SEND = 4;

    @Before
    public void setUp() {
        MyApplication.version = "test";
        Main acitivity = Robolectric.buildActivity(Main.class).get();
        mApi = new Api(new AQuery(acitivity));
    }

    @Test
    public void normalBehaviour() throws IOException {
        // The helper fills the manager with 1000 frames, 100 ms apart from 122314400 ms, all under
        // one video guid.
        FramesPackageManager framesPackageManager = FramesPackageManagerTest.getProcessedPackageManager(122314400, 100, 1000, 100);
        for (int i =0; i < 25; i ++) {
            framesPackageManager.setUploadFps(12);
            // The polled frames are not used; only the rate afterwards is checked.
            framesPackageManager.poll(COUNT_TO_SEND, framesPackageManager.getLastVideoGuid() ,false);
            Assert.assertTrue("", framesPackageManager.getCurrentFps() >= 12);
        }
    }

}
