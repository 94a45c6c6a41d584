/*
 * Drives a SpeedNotificator through a scripted run of speeds and swaps its callback object before
 * each stretch, so that any notification the script does not allow calls Assert.fail. Each stretch
 * uses one of three callback objects: one allows only the 80 notice, one only the 100 notice, one
 * neither. An allowed call is only logged, so the test fails on a forbidden notice, not on a
 * missing one.
 */
package com.telmerel.app.utils;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class SpeedNotficationTest {

    private Logger logger = Logger.getLogger( "NotificationTest" );

    /**
     * Each callback object fails on whichever notice its stretch forbids and logs the one it
     * allows.
     */
    private SpeedNotificator.ISpeedNotificatorCallbacks iSpeedNotificatorCallbacks80;
    private SpeedNotificator.ISpeedNotificatorCallbacks iSpeedNotificatorCallbacks100;
    private SpeedNotificator.ISpeedNotificatorCallbacks iSpeedNotificatorCallbacksNothing;

    private SpeedNotificator speedNotificator;

    @Before
    public void setUp(){
        iSpeedNotificatorCallbacks80 = new SpeedNotificator.ISpeedNotificatorCallbacks() {
            @Override
            public void show80Notification() {
                logger.log(Level.INFO,"80 km/h notification");
            }

            @Override
            public void show100Notification() {
                Assert.fail("Wrong callback: 100");
            }
        };

        iSpeedNotificatorCallbacks100 = new SpeedNotificator.ISpeedNotificatorCallbacks() {
            @Override
            public void show80Notification() {
               Assert.fail("Wrong callback: 80");
            }

            @Override
            public void show100Notification() {
                logger.log(Level.INFO,"100 km/h notification");
            }
        };

        iSpeedNotificatorCallbacksNothing = new SpeedNotificator.ISpeedNotificatorCallbacks() {
            @Override
            public void show80Notification() {
                Assert.fail("Wrong callback: 80");
            }

            @Override
            public void show100Notification() {
                Assert.fail("Wrong callback: 100");
            }
        };

        // The notificator starts with the 80 callbacks, but the test swaps in other callbacks
        // before its first speed update.
        speedNotificator = new SpeedNotificator(iSpeedNotificatorCallbacks80);
    }

    @Test
    public void testSpeedNotification() {

        // Does nothing
        speedNotificator.setNotificator(iSpeedNotificatorCallbacksNothing);
        updateSpeed(50);
        updateSpeed(60);
        updateSpeed(70);

        speedNotificator.setNotificator(iSpeedNotificatorCallbacks80);
        updateSpeed(78);
        updateSpeed(80); //<- notification
        updateSpeed(81);


        // No notice may fire from here through 72: neither staying above 80 nor dipping to 78 and
        // rising to 84 may repeat the 80 notice.
        speedNotificator.setNotificator(iSpeedNotificatorCallbacksNothing);
        updateSpeed(85);
        updateSpeed(90);
        updateSpeed(78);
        updateSpeed(84);
        updateSpeed(73);

        updateSpeed(72);
        // After the drop to 72, the climb through 90 and 95 may raise the 80 notice but is not
        // required to.
        speedNotificator.setNotificator(iSpeedNotificatorCallbacks80);
        updateSpeed(90);
        updateSpeed(95);

        speedNotificator.setNotificator(iSpeedNotificatorCallbacks100);
        updateSpeed(100); //<- notification
        updateSpeed(105);
        updateSpeed(110);

        speedNotificator.setNotificator(iSpeedNotificatorCallbacksNothing);
        updateSpeed(90);
        updateSpeed(80);
        updateSpeed(70);

        // After falling back to 70, rising to 85 is the case marked to raise the 80 notice again.
        speedNotificator.setNotificator(iSpeedNotificatorCallbacks80);
        updateSpeed(70);
        updateSpeed(85); //<- notification
    }

    /**
     * Logs each speed before feeding it, so a failure can be traced back to the speed that caused
     * it.
     */
    private void updateSpeed(int newSpeedValue){
        logger.log(Level.INFO,"Speed: " + newSpeedValue);
        speedNotificator.checkSpeedAndShowNotification( newSpeedValue );
    }

}
