/*
 * Hosts the HUE group configuration screens in the hue_groups container: a chooser fragment is
 * added on first creation, and onAddGroup pushes an edit fragment onto the back stack. The
 * fragments call back through the IHUEGroupEditor methods, and create, edit, delete and light
 * blinking are passed to the HUEManager singleton. mSelectedGroup is set by onChooseGroup, read by
 * getSelectedGroup and onEditGroup, and saved by identifier so that it survives recreation.
 * mSomethingWasChanged records that groups were altered, so leaving through home opens the talk
 * activity.
 */
package com.belvelor.control.bindings.hue;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.MenuItem;

import com.philips.lighting.model.PHGroup;
import com.philips.lighting.model.PHLight;
import com.belvelor.control.R;
import com.belvelor.control.Talk2HUEApplication;
import com.belvelor.control.activation.ActivityOpenHelper;

import java.util.List;

public class HUEGroupConfActivity extends FragmentActivity implements IHUEGroupEditor {

    public final static String TAG = "HUEGroupActivity";
    private final static String STATE_SELECTED_GROUP = "selected_group";

    /**
     * The group picked for editing. After recreation it is looked up again by identifier, and it
     * stays null if HUEManager no longer lists a group with that identifier.
     */
    PHGroup mSelectedGroup = null;
    /**
     * Set by a delete, a create or an edit; when set, leaving from the chooser via home opens the talk
     * activity first.
     */
    boolean mSomethingWasChanged = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.huegroups);

        mSomethingWasChanged = false;

        // Recreated (e.g. the screen turned): the group being edited is found again by its
        // identifier before the restored edit fragment reads it.
        if (savedInstanceState != null && savedInstanceState.getString(STATE_SELECTED_GROUP) != null) {
            // This is a linear scan over every group. If several groups share the identifier, the
            // last match wins, and a null group list leaves the field null.
            List<PHGroup> groups = HUEManager.getInstance(((Talk2HUEApplication) getApplication()).getContext()).getAllGroups();
            for (int i = 0; groups != null && i < groups.size(); i++) {
                if (groups.get(i).getIdentifier().equals(savedInstanceState.getString(STATE_SELECTED_GROUP))) {
                    mSelectedGroup = groups.get(i);
                }
            }
        }

        // The chooser is added only on a fresh start. After recreation the FragmentManager
        // restores its own fragments, so adding another would stack a duplicate chooser over them.
        if (findViewById(R.id.hue_groups) != null) {
            if (savedInstanceState == null) {
                HUEGroupConfChooseGroupFrag firstFragment = new HUEGroupConfChooseGroupFrag();
                // The launching intent's extras become the chooser's arguments unchanged.
                firstFragment.setArguments(getIntent().getExtras());
                getSupportFragmentManager().beginTransaction().add(R.id.hue_groups, firstFragment).commit();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key is written only for a non-null group, which is why onCreate checks the string
        // for null before searching.
        if (mSelectedGroup != null) {
            outState.putString(STATE_SELECTED_GROUP, mSelectedGroup.getIdentifier());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d("TAG", "onOptionsItemSelected id: " + item.getItemId());

        switch (item.getItemId()) {
            case android.R.id.home:
                // An empty back stack means the chooser is on top. Home then falls through to the
                // default handling, after opening the talk activity if a change was made.
                // Otherwise one pop returns from the edit fragment to the chooser.
                if (getSupportFragmentManager().getBackStackEntryCount() < 1) {
                    if (mSomethingWasChanged) {
                        ActivityOpenHelper.openTalkActivity(this, true);
                    }
                    return super.onOptionsItemSelected(item);
                } else {
                    Log.d(TAG, "Doing pop on back stack from options.");
                    getSupportFragmentManager().popBackStack();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * When an up navigation occurs we need to close the edit dialog if
     * we are at the top of the navigation stack, else we simply pop the
     * dialog stack back.
     */
    @Override
    public boolean onNavigateUp() {
        Log.d("TAG", "onNavigateUp");
        Log.d(TAG, "Back stack count: " + getSupportFragmentManager().getBackStackEntryCount());
        // Unlike the home handler, a stack holding exactly one entry also falls through to the
        // default up navigation instead of popping.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            Log.d(TAG, "Opening save dialog.");
            return super.onNavigateUp();
        }

        Log.d(TAG, "Doing pop on back stack.");
        getSupportFragmentManager().popBackStack();

        return true;
    }

    @Override
    public void onAddGroup() {
        // Create fragment for defining the settings of a group
        Bundle args = new Bundle();
        // With this flag set, the edit fragment starts with no light activated and an empty name,
        // and its OK button calls onCreateGroup rather than onEditGroup.
        args.putBoolean(HUEGroupEditFragment.ARG_CREATE_GROUP, true);

        // The edit fragment replaces the chooser and goes on the back stack, so popping brings the
        // chooser back.
        HUEGroupEditFragment editNewFragment = new HUEGroupEditFragment();
        editNewFragment.setArguments(args);

        // Add the fragment to the activity without animation
        getSupportFragmentManager().beginTransaction().replace(R.id.hue_groups, editNewFragment).addToBackStack(null).commit();
    }

    @Override
    public void onDeleteCommand(PHGroup group) {
        Log.d(TAG, "Delete group " + group.getName());

        // The flag is set before the delete, and the top back-stack entry is popped afterwards.
        mSomethingWasChanged = true;
        Talk2HUEApplication app = (Talk2HUEApplication)getApplication();
        HUEManager.getInstance(app.getContext()).deleteGroup(group);

        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onChooseGroup(PHGroup group) {
        mSelectedGroup = group;
    }

    @Override
    public void onEditGroup(String name, List<PHLight> lights) {
        Log.d(TAG, "Edit group " + name);

        mSomethingWasChanged = true;
        Talk2HUEApplication app = (Talk2HUEApplication)getApplication();
        // mSelectedGroup is the group being updated, so onChooseGroup (or restoration) must have
        // set it first.
        HUEManager.getInstance(app.getContext()).updateGroup(mSelectedGroup, name, lights);

        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onCreateGroup(String name, List<PHLight> lights) {
        Log.d(TAG, "Add group " + name);

        mSomethingWasChanged = true;
        Talk2HUEApplication app = (Talk2HUEApplication)getApplication();
        // Creation does not pop the back stack. Instead it sleeps one second on the calling
        // thread, ignores any interruption, and then opens the talk activity.
        HUEManager.getInstance(app.getContext()).addGroup(name, lights);

        // Wait a second before opening the talk activity
        try {
            Thread.sleep(1000);
        } catch (Exception e) {

        }

        ActivityOpenHelper.openTalkActivity(this, true);
    }

    @Override
    public void onLightSelected(PHLight light) {
        Log.d(TAG, "Selected " + light.getName());
        Talk2HUEApplication app = (Talk2HUEApplication)getApplication();
        // A tap on a light in the edit list only makes that light blink; it changes no group.
        HUEManager.getInstance(app.getContext()).makeLightBlink(light);
    }

    /**
     * Null until onChooseGroup runs (kept across a recreation); the edit fragment in edit mode
     * dereferences it without a check.
     */
    @Override
    public PHGroup getSelectedGroup() {
        return mSelectedGroup;
    }

    @Override
    public void onCancelGroupEdit() {
        // Cancelling pops back to the chooser and leaves mSomethingWasChanged as it was.
        getSupportFragmentManager().popBackStack();
    }
}
