/*
 * Lets the user pick a home-automation server found on the local network, fetch its item list and
 * pass the parsed items to the import screen. While the fragment is started, a DiscoveryChooser
 * reports servers to onInfo, which adds each new host and port to the list on the UI thread.
 * Tapping an entry calls getOpenHABConfiguration, which GETs the REST item list in the background.
 * A good answer goes to readOpenHABItemsConfiguration, which turns the XML into item controls; a
 * 401 answer opens askForUsernameAndPassword, which retries with the entered credentials. The host
 * OpenHABActivity holds the chosen server, its URL and the credentials shared by these steps.
 */
package com.belvelor.control.bindings.openhab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.belvelor.control.IContext;
import com.belvelor.control.R;
import com.belvelor.control.Talk2HUEApplication;
import com.belvelor.control.activation.RESTCallBackgroundTask;
import com.belvelor.control.bindings.IBinding;
import com.belvelor.control.discovery.DiscoveryChooser;
import com.belvelor.control.discovery.ServiceInfoListener;
import com.belvelor.control.itemcontrols.ItemControl;
import com.belvelor.control.itemcontrols.SwitchItemControl;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class OpenHABServerListFragment extends Fragment implements ServiceInfoListener {

    public static final String NEW_CONFIG_NAME = "CONFIG_NAME";

    private static final String TAG = "OpenHABServerList";

    private LayoutInflater mInflater;
    private ListView mServiceListView;
    private TextView mServicesText;
    /**
     * Holds the servers found so far, each shown through ServiceInfo.toString. It is created in
     * onCreateView, before onStart begins the discovery that fills it.
     */
    private ArrayAdapter<ServiceInfo> mServices = null;

    /**
     * The host activity, cast in onCreateView. It keeps the selected server and the credentials
     * across the list, the request and the login dialog.
     */
    private OpenHABActivity mListener;

    DiscoveryChooser mDiscovery = null;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.openhab_servers_list, container, false);
        mInflater = inflater;

        // Throws ClassCastException if the fragment is hosted by any other activity.
        mListener = (OpenHABActivity) getActivity();
        mServicesText = (TextView) rootView.findViewById(R.id.openhab_servers_note);
        // Shows the no-installation note until onInfo adds the first server.
        mServicesText.setText(getResources().getString(R.string.openhab_no_installation_found));

        mServices = new ArrayAdapter<ServiceInfo>(this.getActivity().getBaseContext(), android.R.layout.simple_list_item_1);
        mServiceListView = (ListView) rootView.findViewById(R.id.openhab_servers_list);
        mServiceListView.setAdapter(mServices);
        mServiceListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // The choice is stored on the activity first, so that a later login dialog can
                // retry against the same server.
                ServiceInfo info = mServices.getItem(position);
                mListener.setCurrentServiceInfo(info);
                getOpenHABConfiguration((Talk2HUEApplication)mListener.getApplication(), mListener, info);

            }
        });

        setHasOptionsMenu(true);

        return rootView;
    }

    public static boolean getOpenHABConfiguration(final Talk2HUEApplication app, final OpenHABActivity importer, ServiceInfo info) {
        boolean success = true;
        importer.setUrlString("http://"+info.host+":"+info.port);
        URL url = null;
        try {
            url = new URL(importer.getUrlString()+"/rest/items/");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        if (url != null) {
            Log.d(TAG, "Executing REST call: " + url.getPath());
            String requestType = "GET";
            Log.d(TAG, "username: " + importer.getUsername() + " password: ****");
            // The answer is handled in onPostExecute, on the UI thread once the call has ended, so
            // the screen is not blocked while the server answers (at most the task's 9 s timeout).
            final RESTCallBackgroundTask restTask = new RESTCallBackgroundTask("", importer.getUsername(), importer.getPassword(), requestType) {
                @Override
                protected void onPostExecute(Long result) {
                    // The answer can arrive after the user has left the screen. In that case it is
                    // dropped, so no dialog or fragment change is attempted on a finishing
                    // activity.
                    if (importer.isFinishing()) {
                        return;
                    }
                    if (getError() == RESTCallBackgroundTask.RESULT_OK) {
                        Log.d(TAG, "object result from asyncTask: " + result);
                        Log.d(TAG, "Result: " + getResult());

                        if (!readOpenHABItemsConfiguration(app, importer, getResult())) {
                            Talk2HUEApplication.staticShowSafeToast("Error while reading OpenHAB items from " + importer.getUrlString(), Toast.LENGTH_LONG);
                        }

                    } else {
                        Log.d(TAG, "Error: " + getError());
                        // A 401 status leads to the login dialog, which stores the credentials and
                        // calls this method again. Each further 401 opens the dialog once more.
                        if (getError() == 401) {
                            askForUsernameAndPassword(importer);
                        } else {
                            Talk2HUEApplication.staticShowSafeToast("Error while retrieving OpenHAB items from " + importer.getUrlString() + ": " + getError(), Toast.LENGTH_LONG);
                            Log.d(TAG, "Error: " + getError());
                        }
                    }
                }
            };
            restTask.setTimeoutInMs(9000);
            restTask.execute(url);
        }

        return success;
    }

    /**
     * Parses the XML item list and hands the resulting controls to the importer. Each child of the
     * root is read as one item, and among that item's children the last type, name, state or link
     * value wins; state and link are only logged. Returns false when the document or its root is
     * missing, or when any step throws.
     */
    public static boolean readOpenHABItemsConfiguration(Talk2HUEApplication app, IOpenHABImporter importer, String configFile) {
        boolean success = true;
        // The parser reads bytes, so the string is encoded as UTF-8 first.
        InputStream input = new ByteArrayInputStream(configFile.getBytes(Charset.forName("UTF-8")));
        if (input == null) {
            Log.d(TAG, "Config inputstream was null.");
            success = false;
        } else {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // The item list comes from the network, so entities and doctypes are not processed
            factory.setExpandEntityReferences(false);
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {
                // Parsing still goes ahead when the parser lacks this feature.
                Log.d(TAG, "Parser does not support disabling doctypes.");
            }

            IContext context = app.getContext();
            // Looked up once, and every control created below gets its executor from this binding.
            IBinding binding = context.getBindingFactory().getBinding(OpenHABExecutor.BINDING_OPENHAB, context);

            DocumentBuilder db;
            try {
                db = factory.newDocumentBuilder();
                Document dom = db.parse(input);
                if (dom == null) {
                    Log.d(TAG, "OpenHAB configuration could not be parsed.");
                    success = false;
                } else {

                    // Keyed by control id, so when two items share an id only the later one is
                    // kept.
                    Map<String,ItemControl> itemControls = new HashMap<String,ItemControl>();

                    Element rootElement = dom.getDocumentElement();
                    if (rootElement == null) {
                        Log.d(TAG, "OpenHAB root element could not be parsed.");
                        success = false;
                    } else {
                        NodeList nodes = rootElement.getChildNodes();
                        // The root's children include the whitespace text between item elements.
                        // Those nodes have no children, so their type stays empty and no control
                        // is made for them.
                        for (int i = 0; i < nodes.getLength(); i++)
                        {
                            Node n = nodes.item(i);
                            Log.d(TAG,"Found node: "+n.getNodeName());
                            String name = "";
                            String type = "";
                            String state = "";
                            String link = "";
                            NodeList list = n.getChildNodes();
                            for (int c = 0; c < list.getLength(); c++)
                            {
                                Node node = list.item(c);
                                if (node.getNodeName().equals("type")) {
                                    type = node.getTextContent();
                                } else if (node.getNodeName().equals("name")) {
                                    name = node.getTextContent();
                                } else if (node.getNodeName().equals("state")) {
                                    state = node.getTextContent();
                                } else if (node.getNodeName().equals("link")) {
                                    link = node.getTextContent();
                                }
                            }

                            Log.d(TAG,"Found node "+name+" type "+type+" state "+state+" link "+link);
                            ItemControl ic = null;
                            // Only these three server types are imported; any other type yields no
                            // control.
                            if (type.equals("SwitchItem")) {
                                ic = new SwitchItemControl(binding.getBindingExecutor(context),name,name);

                            } else if (type.equals("NumberItem") || type.equals("StringItem")) {
                                ic = new ItemControl(binding.getBindingExecutor(context),name,name, "");
                            }

                            if (ic != null) {
                                itemControls.put(ic.getId(),ic);
                            }
                        }
                        // The controls are set on the importer before the chooser fragment is
                        // opened.
                        importer.setItemControls(itemControls);
                        importer.openChooseImportItemsFragment();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }
        }
        return success;
    }


    /**
     * Shows a login dialog over the activity. Login stores both fields on the activity and, if a
     * server is selected, calls getOpenHABConfiguration again with them. Cancel only closes the
     * dialog.
     */
    public static void askForUsernameAndPassword(final OpenHABActivity activity) {
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialoglayout = inflater.inflate(R.layout.logincredentials, null);

        new AlertDialog.Builder(activity)
        .setView(dialoglayout)
        .setTitle(activity.getResources().getText(R.string.login))
        .setPositiveButton(activity.getResources().getText(R.string.login), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The fields are read from the dialog's view when Login is pressed, not when the
                // dialog opens.
                final EditText usernameInput = (EditText)dialoglayout.findViewById(R.id.field_user);
                final EditText passwordInput = (EditText)dialoglayout.findViewById(R.id.field_password);

                try {
                    activity.setUsername(usernameInput.getText().toString());
                    activity.setPassword(passwordInput.getText().toString());

                    Log.d(TAG,activity.getUsername() + " || ****");


                    // Without a selected server there is nothing to retry, so the credentials are
                    // only stored.
                    if (activity.getCurrentServiceInfo() != null) {
                        getOpenHABConfiguration((Talk2HUEApplication)activity.getApplication(), activity, activity.getCurrentServiceInfo());
                    }
                } catch( NullPointerException ex ) {
                    System.out.println( ">>> getText(): " + ex );
                }
            }
        })
        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        })
        .show();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Discovery runs only while the fragment is started. It looks for the
        // "_openhab-server._tcp." service type and reports each server it finds to onInfo.
        mDiscovery = new DiscoveryChooser(this.getActivity().getBaseContext(), this, "_openhab-server._tcp.");
        mDiscovery.setUp();
        mDiscovery.startDiscovery();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Discovery is stopped before it is torn down. The field is cleared so that the next
        // onStart builds a new chooser.
        if (mDiscovery != null) {
            mDiscovery.stopDiscovery();
            mDiscovery.tearDown();
        }
        mDiscovery = null;
    }

    @Override
    public void onInfo(String host, int port) {
        final ServiceInfo info = new ServiceInfo();
        info.host = host;
        info.port = port;
        final Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Thread(new Runnable() {
                @Override
                public void run() {
                    for (int i=0;i<mServices.getCount();i++) {
                        ServiceInfo storedInfo = mServices.getItem(i);
                        if (storedInfo.host.equals(info.host) && storedInfo.port.equals(info.port)) {
                            return;
                        }
                    }
                    mServices.add(info);
                    mServices.notifyDataSetChanged();
                    // The first entry replaces the note with a prompt to choose; later entries set
                    // the same text again.
                    mServicesText.setText(getString(R.string.openhab_choose_installation));
                }
            }));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.add_serviceinfo_manual, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
        case R.id.serviceinfo_add_manual:
            mListener.enterServiceInfo();
            break;
        default:
            break;
        }
        // Every menu item, handled or not, is reported as consumed.
        return true;
    }
}
