/*
 * Builds a new configuration by loading the one named "default" and adding whatever the generated
 * configuration has that default lacks. Item controls are matched by key and commands by name,
 * while properties are copied over with the generated values winning. The merged result is written
 * under configName with any "Custom: " prefix removed, and it becomes the current configuration as
 * "Custom: " plus configName. For example, kitchen is written to folder kitchen and made current
 * as "Custom: kitchen". Problems are reported only by toast.
 */
package com.belvelor.control.configuration;

import com.belvelor.control.Context;
import com.belvelor.control.commands.Command;
import com.belvelor.control.itemcontrols.ItemControl;
import com.belvelor.control.maintenance.Configuration;

import java.util.Map;

/**
 * Class responsible for generating Configurations.
 *
 */
public class ConfigurationCreator {
    /**
     * The method returns true on every path, including both toast branches.
     */
    public static boolean createNewConfigurationBasedOnDefault(String configName, Configuration generatedConfiguration) {
        // Merge the new Configuration with what is found in the default
        // Configuration by opening the default Configuration
        Configuration defaultConfiguration = new Configuration(
                Context.getStaticContext(), "default");

        // The default folder is read before the null check on generatedConfiguration, so it is
        // loaded even when the method then only shows a toast.
        defaultConfiguration.loadConfigurationFromFolder("default", false);
        // Check the Configuration was created properly.
        if (generatedConfiguration == null) {
            Context.getStaticContext().getApp()
                    .showToast("Configuration was not generated.");
        } else {
            if (defaultConfiguration != null
                    && defaultConfiguration.getParsedItemControls() != null) {
                for (Map.Entry<String, ItemControl> entry : generatedConfiguration
                        .getParsedItemControls().entrySet()) {
                    // On a key clash the default entry wins, and the generated control with that
                    // key is dropped.
                    if (!defaultConfiguration.getParsedItemControls().containsKey(
                            entry.getKey())) {
                        defaultConfiguration.getParsedItemControls().put(
                                entry.getKey(), entry.getValue());
                    }
                }

                // Merge the commands file
                boolean foundCommand = false;
                for (Command generatedCommand : generatedConfiguration
                        .getParsedCommands()) {
                    // The flag is reset for each generated command. The inner loop compares names
                    // only, so a generated "lights on" is skipped whenever default has a command
                    // with that name, whatever the two contain.
                    foundCommand = false;
                    for (Command defaultCommand : defaultConfiguration
                            .getParsedCommands()) {
                        if (defaultCommand.getName().equals(generatedCommand.getName())) {
                            foundCommand = true;
                            break;
                        }
                    }

                    if (!foundCommand) {
                        // The add happens after the inner loop over the default list has ended, so
                        // that list is not changed while it is being iterated.
                        defaultConfiguration.getParsedCommands().add(generatedCommand);
                    }
                }

                // Merge properties
                defaultConfiguration.getProperties().putAll(
                        generatedConfiguration.getProperties());

                // Persist the Configuration with the name given
                defaultConfiguration
                        .writeConfigurationToFolder(configName
                                .replace("Custom: ", ""));

                // Set as the new current Configuration
                Context.getStaticContext().getConfigurationManager()
                        .setCurrentConfiguration("Custom: " + configName);
            } else {
                // This branch is reached when default has no item control map, and then nothing is
                // merged, written or made current.
                Context.getStaticContext()
                        .getApp()
                        .showToast(
                                "Configuration was not be loaded: default");
            }
        }

        return true;
    }
}
