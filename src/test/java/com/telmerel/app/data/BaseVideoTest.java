package com.telmerel.app.data;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public abstract class BaseVideoTest {

    Video video;

    /**
     * Each test gets a new Video, so no state carries over between tests.
     */
    @Before
    public void init() {
        video = new Video();
    }

}
