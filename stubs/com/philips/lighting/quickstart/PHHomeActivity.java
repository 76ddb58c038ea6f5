/*
 * Stand-in for the Philips Hue Java SDK quickstart's bridge screen PHHomeActivity: it searches
 * for bridges, lists them (IP and MAC) and connects the one chosen; a bridge connected before
 * (its IP kept in this screen's preferences) is connected again without asking. Once connected,
 * the bridge is selected with its heartbeat on and the app goes on through
 * BindingFactory.forwardToNextPage (the next binding to configure, or the talk screen).
 */
package com.philips.lighting.quickstart;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.philips.lighting.hue.sdk.PHAccessPoint;
import com.philips.lighting.hue.sdk.PHHueSDK;
import com.philips.lighting.hue.sdk.PHSDKListener;
import com.philips.lighting.model.PHBridge;
import com.belvelor.control.IContext;
import com.belvelor.control.Talk2HUEApplication;

import java.util.ArrayList;
import java.util.List;

public class PHHomeActivity extends Activity implements AdapterView.OnItemClickListener {

    public static final String TAG = "PHHomeActivity";

    private static final String PREFS_NAME = "PHHomeActivity";
    private static final String PREF_LAST_CONNECTED_IP = "last_connected_ip";

    private PHHueSDK phHueSDK;
    private TextView mNote;
    private ArrayAdapter<String> mAdapter;
    private List<PHAccessPoint> mAccessPoints = new ArrayList<>();
    private PHAccessPoint mConnectingAccessPoint = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        mNote = new TextView(this);
        mNote.setText("Searching for bridges...");
        layout.addView(mNote);
        ListView list = new ListView(this);
        mAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        layout.addView(list);
        setContentView(layout);

        phHueSDK = PHHueSDK.create();
        phHueSDK.registerSDKListener(listener);
        // This always searches first, so a bridge connected before is reconnected only if the
        // search finds it again. The quickstart connects straight to a stored IP and username, and
        // searches only when none is kept.
        phHueSDK.search();
    }

    @Override
    protected void onDestroy() {
        phHueSDK.unregisterSDKListener(listener);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        connect(mAccessPoints.get(position));
    }

    private void connect(PHAccessPoint accessPoint) {
        Log.d(TAG, "Connecting to bridge " + accessPoint.getIpAddress());
        mConnectingAccessPoint = accessPoint;
        phHueSDK.connect(accessPoint);
    }

    private PHSDKListener listener = new PHSDKListener() {

        @Override
        public void onAccessPointsFound(List<PHAccessPoint> accessPoints) {
            Log.d(TAG, "Access points found: " + accessPoints.size());
            mAccessPoints = accessPoints;
            mAdapter.clear();
            for (PHAccessPoint accessPoint : accessPoints) {
                mAdapter.add(accessPoint.getIpAddress() + " (" + accessPoint.getMacAddress() + ")");
            }
            mAdapter.notifyDataSetChanged();
            mNote.setText(accessPoints.isEmpty() ? "No bridge found." : "Please choose your bridge:");

            String lastConnectedIp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(PREF_LAST_CONNECTED_IP, null);
            for (PHAccessPoint accessPoint : accessPoints) {
                if (accessPoint.getIpAddress().equals(lastConnectedIp)) {
                    connect(accessPoint);
                    break;
                }
            }
        }

        // There is no push-link authentication step (onAuthenticationRequired) and no error or
        // connection-lost handling as in the quickstart. Only a found list and a connected bridge
        // ever arrive here.
        @Override
        public void onBridgeConnected(PHBridge bridge) {
            Log.d(TAG, "Bridge connected.");
            phHueSDK.setSelectedBridge(bridge);
            phHueSDK.enableHeartbeat(bridge);

            if (mConnectingAccessPoint != null) {
                SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
                editor.putString(PREF_LAST_CONNECTED_IP, mConnectingAccessPoint.getIpAddress());
                editor.commit();
            }

            IContext context = ((Talk2HUEApplication) getApplication()).getContext();
            context.getBindingFactory().forwardToNextPage(PHHomeActivity.this, context, true);
        }
    };
}
