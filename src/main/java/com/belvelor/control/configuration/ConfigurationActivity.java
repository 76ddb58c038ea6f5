/*
 * Hosts one fragment container in which the user picks a configuration, chooses between its item
 * controls and its commands, and then edits, adds or deletes them. Each fragment calls back into
 * this activity through IConfigurationEditor. Forward navigation replaces the container's fragment
 * and pushes the transaction on the back stack, and save, cancel or error callbacks pop it again.
 * The loaded Configuration and the command or item control being edited are kept in fields that
 * the fragments read back through the getters, so each selection callback sets its field before
 * showing the editor. Within this class the configuration is written to disk only from the save
 * dialog, which is shown on leaving or on picking another configuration.
 */
package com.belvelor.control.configuration;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.belvelor.control.Context;
import com.belvelor.control.R;
import com.belvelor.control.activation.ActivityOpenHelper;
import com.belvelor.control.commands.Command;
import com.belvelor.control.itemcontrols.ItemControl;
import com.belvelor.control.maintenance.Configuration;

/**
 * The {@link Activity} to configure Talk2HUE.
 * 
 */
public class ConfigurationActivity extends FragmentActivity implements
        IConfigurationEditor {
    /** ConfigurationActivity main log TAG. */
    public static final String TAG = "ConfigurationActivity";

    /** The currently loaded {@link Configuration}. */
    private Configuration mCurrentConfiguration = null;

    /** The current Command being loaded in the editor. */
    private Command mCurrentCommand = null;

    /** The current ItemControl being loaded in the editor. */
    private ItemControl mCurrentItemControl = null;

    /**
     * Called when the activity is first created.
     * 
     * @param savedInstanceState
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.configuration);

        // The fragment is only added when the layout provides the container view; without it
        // nothing is added.
        if (findViewById(R.id.configuration_container) != null) {
            // On recreation the fragment manager restores the existing fragments and back stack
            // itself, so adding the chooser again would put a second copy on top.
            if (savedInstanceState != null) {
                return;
            }

            // Add the fragment of Choose Configurations
            ChooseConfigurationFragment chooseConfiguration = new ChooseConfigurationFragment();
            // Pass any extras in.
            chooseConfiguration.setArguments(getIntent().getExtras());
            // The chooser is added without addToBackStack, so it is the root: the back stack count
            // is 0 while it shows and 1 once a configuration has been chosen.
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.configuration_container, chooseConfiguration)
                    .commit();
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

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG,
                "Back stack count: "
                        + getSupportFragmentManager().getBackStackEntryCount());

        // Save the configuration being edited before exiting.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            // A count of 1 means the screen directly above the configuration chooser is showing.
            // Passing true makes either dialog answer open the talk activity.
            saveCurrentConfiguration(true);
        }

        // AlertDialog.show does not block, so this pop or finish runs at once, before the user has
        // answered the save dialog.
        super.onBackPressed();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        Log.d("TAG", "onOptionsItemSelected id: " + item.getItemId());

        boolean result = true;

        switch (item.getItemId()) {
        case android.R.id.home:
            // At depth 0 or 1 there is no editor screen to go back to, so up leaves through the
            // save dialog. Deeper, it acts like back and pops one level.
            if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                Log.d(TAG, "Opening save dialog from options.");
                saveCurrentConfiguration(true);
            } else {
                Log.d(TAG, "Doing pop on back stack from options.");
                getSupportFragmentManager().popBackStack();
            }
            break;
        default:
            // Any other menu item goes to the default handling, and its result is returned.
            result = super.onOptionsItemSelected(item);
            break;
        }
        return result;
    }

    @Override
    public boolean onNavigateUp() {
        boolean result = true;

        Log.d("TAG", "onNavigateUp");
        Log.d(TAG,
                "Back stack count: "
                        + getSupportFragmentManager().getBackStackEntryCount());

        // This follows the same split as the home item. At depth 0 or 1 the save prompt is shown
        // and the platform's up navigation runs at once, and its result is returned. Otherwise one
        // level is popped and true reports the event as handled.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            Log.d(TAG, "Opening save dialog.");
            saveCurrentConfiguration(true);
            result = super.onNavigateUp();
        } else {
            Log.d(TAG, "Doing pop on back stack.");
            getSupportFragmentManager().popBackStack();
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onChooseConfiguration(final String configuration) {
        // If a Configuration had already been loaded, save it before loading
        // the new one.
        saveCurrentConfiguration(false);

        // Construct the new Configuration.
        mCurrentConfiguration = new Configuration(Context.getStaticContext(),
                configuration);

        // Load the Configuration Objects for the currently chosen configuration
        mCurrentConfiguration.loadConfigurationFromFolder(configuration, false);

        // Add the fragment of Choose Items or Commands
        ChooseItemsOrCommands newFragment = new ChooseItemsOrCommands();
        // The earlier save call passes false, so it only prompts and does not leave. The field is
        // replaced before the fragment is shown, so getCurrentConfiguration returns the new
        // configuration from then on.
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();

        // Replace whatever is in the configuration_container view with this
        // fragment,
        // and add the transaction to the back stack so the user can navigate
        // back
        transaction.replace(R.id.configuration_container, newFragment);
        // This entry is the one that makes the back stack count 1, which onBackPressed checks.
        transaction.addToBackStack(null);

        // Commit the transaction
        transaction.commit();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onChooseEditItems() {
        // Add the fragment of Choose Items
        ChooseItemsFragment newFragment = new ChooseItemsFragment();
        // The depth becomes 2, and back returns to the items-or-commands chooser.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.configuration_container, newFragment)
                .addToBackStack(null).commit();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onChooseEditCommands() {
        // Add the fragment of Choose Commands
        ChooseCommandsFragment newFragment = new ChooseCommandsFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.configuration_container, newFragment)
                .addToBackStack(null).commit();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onChooseItem(final ItemControl itemControl) {
        // Save the current item control
        mCurrentItemControl = itemControl;

        // Add the fragment of Edit Item Control
        EditItemControlFragment newFragment = new EditItemControlFragment();
        // The false flag tells the editor it works on the existing control held in
        // mCurrentItemControl, whereas onAddItemControl passes true. Arguments must be set before
        // the fragment is attached, so they are set before the transaction.
        Bundle args = new Bundle();
        args.putBoolean("create_itemcontrol", false);
        newFragment.setArguments(args);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.configuration_container, newFragment)
                .addToBackStack(null).commit();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onChooseCommand(final Command command) {
        // Save the current command
        mCurrentCommand = command;

        // Add the fragment of Edit Commands
        EditCommandFragment newFragment = new EditCommandFragment();
        // The false flag marks an existing command, held in mCurrentCommand, whereas onAddCommand
        // passes true for a new one.
        Bundle args = new Bundle();
        args.putBoolean("create_command", false);
        newFragment.setArguments(args);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.configuration_container, newFragment)
                .addToBackStack(null).commit();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveCommand(final Command command) {
        // Only navigation happens here; the configuration reaches disk only when the save dialog
        // is accepted.
        getSupportFragmentManager().popBackStack();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCancelCommand(final Command command) {
        // Cancel pops one level exactly as save does, and this method changes no data itself.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onDeleteCommand(final Command command) {
        // List.remove drops only the first element equal to command. No navigation happens here,
        // so the calling fragment stays on screen.
        mCurrentConfiguration.getParsedCommands().remove(command);
    }

    @Override
    public void onAskForCommandType() {
        // Add the fragment of Add Command
        AddCommandFragment newFragment = new AddCommandFragment();
        // This opens the type chooser one level above the commands list, and its outcome comes
        // back through onAddCommand or onAddCommandError.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.configuration_container, newFragment)
                .addToBackStack(null).commit();
    }

    @Override
    public void onAddCommand(final Command command) {
        // Store the current Command
        mCurrentCommand = command;

        // Add the fragment of Edit Commands
        EditCommandFragment newFragment = new EditCommandFragment();
        Bundle args = new Bundle();
        // The true flag marks a command that is not yet in the configuration. It is added to the
        // list only through onAddCommandCreate.
        args.putBoolean("create_command", true);
        newFragment.setArguments(args);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.configuration_container, newFragment)
                .addToBackStack(null).commit();
    }

    @Override
    public void onAddCommandError() {
        // Pops the type chooser, which returns to the commands list.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onAddCommandCreate(final Command command) {
        // The new command is appended to the list. The two queued pops remove both the editor and
        // the type chooser. For example, depth 4 (items-or-commands, commands list, type chooser,
        // editor) drops to 2, which lands on the commands list.
        mCurrentConfiguration.getParsedCommands().add(command);
        getSupportFragmentManager().popBackStack();
        getSupportFragmentManager().popBackStack();
        // Cleared so that getCurrentCommand no longer returns the command that was just added.
        mCurrentCommand = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSaveItemControl(final ItemControl itemControl) {
        // As with commands, save and cancel of an item control only pop one level.
        getSupportFragmentManager().popBackStack();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCancelItemControl(final ItemControl itemControl) {
        getSupportFragmentManager().popBackStack();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDeleteItemControl(final ItemControl itemControl) {
        // The item controls are keyed by id, so remove the mapping by value
        mCurrentConfiguration.getParsedItemControls().values().remove(itemControl);
    }

    @Override
    public void onAskForItemControlType() {
        // Add the fragment of Add Item Control
        AddItemControlFragment newFragment = new AddItemControlFragment();
        // The type chooser's outcome comes back through onAddItemControl or onAddItemControlError.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.configuration_container, newFragment)
                .addToBackStack(null).commit();
    }

    @Override
    public void onAddItemControl(final ItemControl itemControl) {
        // Save the current item control
        mCurrentItemControl = itemControl;

        // Add the fragment of Edit Item Control
        EditItemControlFragment newFragment = new EditItemControlFragment();
        Bundle args = new Bundle();
        // The true flag marks a new control, which enters the configuration's map only in
        // onAddItemControlCreate.
        args.putBoolean("create_itemcontrol", true);
        newFragment.setArguments(args);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.configuration_container, newFragment)
                .addToBackStack(null).commit();
    }

    @Override
    public void onAddItemControlError() {
        // Pops the type chooser, which returns to the item list.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onAddItemControlCreate(final ItemControl itemControl) {
        // The control is put under its own id, so a control already stored under that id is
        // replaced. The two pops then leave the editor and the type chooser, returning to the item
        // list.
        mCurrentConfiguration.getParsedItemControls().put(itemControl.getId(),
                itemControl);
        getSupportFragmentManager().popBackStack();
        getSupportFragmentManager().popBackStack();
        // Cleared so that getCurrentItemControl no longer returns the added control.
        mCurrentItemControl = null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Configuration getCurrentConfiguration() {
        // This is null until a configuration is chosen, and again after a save that exits.
        return mCurrentConfiguration;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Command getCurrentCommand() {
        return mCurrentCommand;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ItemControl getCurrentItemControl() {
        return mCurrentItemControl;
    }

    /**
     * Asks whether to save the {@link Configuration} stored in
     * mCurrentConfiguration.
     * 
     * @param exitToMainActivity
     *            If true, the talk activity is opened afterwards; when saved,
     *            the configuration becomes the current one and
     *            mCurrentConfiguration is nulled.
     */
    public void saveCurrentConfiguration(final boolean exitToMainActivity) {
        // With nothing loaded there is nothing to ask about, so an exit goes straight to the talk
        // activity; without exit, nothing happens.
        if (mCurrentConfiguration == null) {
            if (exitToMainActivity) {
                ActivityOpenHelper.openTalkActivity(this, false);
            }
        } else {
            Log.d(TAG, "Saving configuration "
                    + mCurrentConfiguration.getName());

            View dialoglayout = getLayoutInflater().inflate(
                    R.layout.yes_no, null);
            // The configuration asked about; the field may hold another one by the time the user
            // answers.
            final Configuration configuration = mCurrentConfiguration;
            // show returns at once, and the button listeners run later on the UI thread once the
            // user answers.
            new AlertDialog.Builder(this).setView(dialoglayout)
                    .setTitle(getResources()
                            .getString(R.string.save_configuration))
                    .setPositiveButton(getResources().getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        final DialogInterface dialogInterface,
                                        final int which) {
                                    // The configuration is written under the name it reports,
                                    // before any navigation happens.
                                    configuration
                                            .writeConfigurationToFolder(configuration
                                                    .getName());

                                    if (exitToMainActivity) {
                                        // The manager gets the name with a "Custom: " prefix, the
                                        // same form ConfigurationCreator uses. For example, a
                                        // configuration named living becomes "Custom: living".
                                        Context.getStaticContext()
                                                .getConfigurationManager()
                                                .setCurrentConfiguration(
                                                        "Custom: "
                                                                + configuration
                                                                        .getName());
                                        // The field is cleared only on this path. Answering no, or
                                        // saving without exit, leaves it set.
                                        mCurrentConfiguration = null;

                                        // The flag passed to openTalkActivity differs between the
                                        // buttons: true after saving and false when the user
                                        // declines.
                                        ActivityOpenHelper.openTalkActivity(
                                                ConfigurationActivity.this,
                                                true);
                                    }
                                }
                            })
                    .setNegativeButton(getResources().getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        final DialogInterface dialogInterface,
                                        final int which) {

                                    // Declining writes nothing and leaves mCurrentConfiguration
                                    // unchanged.
                                    if (exitToMainActivity) {
                                        ActivityOpenHelper.openTalkActivity(
                                                ConfigurationActivity.this,
                                                false);
                                    }
                                }
                            }).show();
        }
    }
}
