/*
 * Runs a background loop that, once per frame, switches on every light of one group (or all
 * lights) and sets each one's hue and saturation from two rollers, then advances the rollers.
 * Starting requires the lava_lamp item to be purchased according to BillingService. The static
 * mRunning flag is shared between the caller and the loop thread, and clearing it ends the loop.
 * mServiceInstance exposes the created service statically, and onBind returns null, so clients
 * cannot bind to it.
 */
package com.belvelor.control.bindings.hue;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.philips.lighting.hue.listener.PHLightListener;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.model.PHBridge;
import com.philips.lighting.model.PHBridgeResource;
import com.philips.lighting.model.PHGroup;
import com.philips.lighting.model.PHHueError;
import com.philips.lighting.model.PHLight;
import com.philips.lighting.model.PHLightState;
import com.belvelor.control.IContext;
import com.belvelor.control.billing.BillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HUELavaLampService extends Service {
    /**
     * Set by startLavaLamp and cleared by stopLavaLamp; the loop runs while it is true. Because it
     * is static, all instances share one flag.
     */
    private static boolean mRunning = false;
    /**
     * Assigned in onCreate and cleared in onDestroy, so it is null whenever no service instance
     * exists.
     */
    static HUELavaLampService mServiceInstance = null;

    private Thread mThread = null;

    @Override
    public void onCreate() {
        Log.d("TalkActivity", "Lava lamp service onCreate");
        super.onCreate();

        mServiceInstance = this;
    }

    @Override
    public void onDestroy() {
        // The loop must not outlive the service, nor the static field keep it.
        stopLavaLamp();
        mServiceInstance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void startLavaLamp(IContext context, String group) {

        if (BillingService.mServiceInstance != null && BillingService.mServiceInstance.isItemPurchased("lava_lamp")) {

            Log.d(getClass().getSimpleName(), "Starting lava lamp thread.");
            // Any earlier loop is stopped and joined first, so this service drives at most one
            // loop thread.
            stopLavaLamp();
            mThread = new Thread(new LavaLamp(context, group));
            // The flag is raised before start so the new thread does not see false and exit at
            // once.
            mRunning = true;
            mThread.start();
        } else {
            Log.d(getClass().getSimpleName(), "Lava lamp not purchased.");
        }
    }

    public void stopLavaLamp() {
        Log.d(getClass().getSimpleName(), "Stopping lava lamp thread.");

        if (mRunning && mThread != null) {
            mRunning = false;

            try {
                // The interrupt wakes the loop's sleep, so join waits at most for the current
                // frame's updates rather than the full 2000 ms. The loop then sees mRunning false
                // and returns.
                mThread.interrupt();
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mThread = null;
        }
    }


    public class LavaLamp implements Runnable, PHLightListener {
        /**
         * A null identifier selects every light.
         */
        String mGroupIdentifier = "-";
        private int mFrameDurationInMs = 2000;
        private IntervalRoller mHueRoller = new IntervalRoller(6000, 14000, 2000, 300);
        private IntervalRoller mSaturationRoller = new IntervalRoller(170, 240, 10, 0);

        IContext mContext;
        LavaLamp(IContext context, String group) {
            mGroupIdentifier = group;
            mContext = context;
        }

        @Override
        public void run() {
            PHHueSDK phHueSDK = PHHueSDK.create();

            if (phHueSDK == null) {
                Log.d("Lavalamp", "HUE not available.");
                return;
            }

            PHBridge bridge = phHueSDK.getSelectedBridge();

            if (bridge == null) {
                Log.d("Lavalamp", "HUE bridge not available.");
                return;
            }

            // Lights are read from the cache once. Lights or group members added later are not
            // picked up until the lamp is restarted.
            List<PHLight> allLights = bridge.getResourceCache().getAllLights();

            List<PHLight> groupLights = new ArrayList<>();

            if (mGroupIdentifier != null) {
                PHGroup group = bridge.getResourceCache().getGroups().get(mGroupIdentifier);

                // An unknown group ends the thread while mRunning stays true; a later stopLavaLamp
                // still joins the finished thread.
                if (group == null) {
                    Log.d(getClass().getSimpleName(), "Group not found: " + mGroupIdentifier);
                    return;
                }

                List<String> lampIdentifiers = group.getLightIdentifiers();

                for (PHLight light : allLights) {
                    if (lampIdentifiers.contains(light.getIdentifier())) {
                        groupLights.add(light);
                    }
                }

            } else {
                groupLights = allLights;
            }


            while (mRunning) {

                // The counter is each light's position in this frame and is passed as the offset,
                // so lights in one frame get values spread around the roller's current one.
                int counter = 0;

                Log.d(getClass().getSimpleName(), "Setting the lamps around hue " + mHueRoller.getCurrent() + " saturation: " + mSaturationRoller.getCurrent());

                for (PHLight light : groupLights) {
                    PHLightState lightState = new PHLightState();
                    lightState.setOn(true);
                    lightState.setHue(mHueRoller.getCurrentWithOffset(counter));
                    lightState.setSaturation(mSaturationRoller.getCurrentWithOffset(counter));

                    // Results go to this listener, whose callbacks are all empty, so failed
                    // updates are not noticed and the loop keeps going.
                    bridge.updateLightState(light, lightState, this);
                    counter++;
                }

                // Both rollers advance once per frame, after every light has been sent its state.
                mHueRoller.next();
                mSaturationRoller.next();

                try {
                    Thread.sleep(mFrameDurationInMs);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onReceivingLightDetails(PHLight phLight) {

        }

        @Override
        public void onReceivingLights(List<PHBridgeResource> list) {

        }

        @Override
        public void onSearchComplete() {

        }

        @Override
        public void onSuccess() {

        }

        @Override
        public void onError(int i, String s) {

        }

        @Override
        public void onStateUpdate(Map<String, String> stringStringMap, List<PHHueError> list) {

        }
    }
}
