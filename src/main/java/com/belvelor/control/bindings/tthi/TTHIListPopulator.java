/*
 * Fills a sorted list for a TTHI item by running the item's "_populate" command through
 * TTHIExecutor's static method with error toasts off. The spoken reply is parsed as XML. The text
 * of each entry element becomes both key and value in a TreeMap, so entries come out sorted by
 * text and duplicates collapse. Null is returned when the reply is empty or cannot be parsed. The
 * other ListPopulator methods return empty values or do nothing.
 */
package com.belvelor.control.bindings.tthi;

import android.util.Log;
import android.util.Pair;

import com.belvelor.control.IContext;
import com.belvelor.control.commands.CommandResult;
import com.belvelor.control.commands.ListChangeListener;
import com.belvelor.control.commands.ListPopulator;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TTHIListPopulator implements ListPopulator {
    public static final String TAG = "TTHIListPopulator";
    private IContext mContext;
    private String mItemName;

    public TTHIListPopulator(IContext context,String itemName){
        mItemName = itemName;
        mContext = context;
    }

    public TreeMap<String,String> populateList(){
        TreeMap<String,String> list = null;
        String result = "";

        // The suffix lands on the command part, e.g. "music.playlist" runs command
        // "playlist_populate". hasResult true makes the executor wait for the reply.
        CommandResult commandResult = TTHIExecutor.executeItemControl(mItemName+"_populate",true,"",false);

        // A failed or timed-out command leaves result empty, which ends in a null list below.
        if(commandResult.isSuccessful()){
            result = commandResult.getSpeakableMessage(mContext.getApp());
        }
        // Strips a leading b' wrapper, so "b'<l>…</l>'" becomes "<l>…</l>" once the trailing quote
        // is removed below.
        if(result.length() > 2 && result.startsWith("b'")){
            result = result.substring(2);
        }

        // The trailing quote is removed whether or not the b' prefix was present.
        if(result.endsWith("'")){
            result = result.substring(0,result.length()-1);
        }

        if(result == null || result.isEmpty()){
            Log.d(TAG,"Query result was empty.");
        } else {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            try {
                // The map is created before parsing, so an exception at any later step resets it
                // to null instead of returning a partial list.
                list = new TreeMap<>();
                // refuse document type declarations so no external entities get resolved
                try {
                    dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                } catch (ParserConfigurationException e) {
                    // If the parser does not support that feature, entity expansion is turned off
                    // instead.
                    dbf.setExpandEntityReferences(false);
                }
                InputStream bIn = new ByteArrayInputStream(result.getBytes("UTF-8"));
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document dom = db.parse(bIn);
                Element docEl = null;
                if (dom == null) {
                    Log.d(TAG, "TTHI configuration could not be parsed.");
                    list = null;
                }else{
                    docEl = dom.getDocumentElement();
                    if(docEl == null){
                        Log.d(TAG, "TTHI root element could not be parsed.");
                        list = null;
                    }else{
                        //get a nodelist of entry elements
                        NodeList nl = docEl.getElementsByTagName("entry");
                        for ( int i = 0 ; i < nl.getLength();i++) {
                            Node item = nl.item(i);
                            Log.d(TAG,"Found element: "+item.getTextContent());
                            // Key and value are the same text, so two entries with equal text
                            // leave a single map entry.
                            list.put(item.getTextContent(),item.getTextContent());
                        }
                    }
                }
            }catch(Exception e){
                // Any failure, including encoding, parser setup or malformed XML, yields null.
                e.printStackTrace();
                list = null;
            }
        }
        return list;
    }

    /**
     * Returns an empty string rather than an item name, and createParams likewise returns a pair
     * of empty strings.
     */
    public String getControlItem(){
        return "";
    }


    public Pair<String,String> createParams(String commandParamInput){
        return new Pair<>("","");
    }

    /**
     * Listeners are not stored, so no change events are ever delivered.
     */
    public void addChangeListener(ListChangeListener listener){

    };

    public String getNoEntriesPrompt(){
        return "";
    }
}
