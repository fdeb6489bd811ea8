package org.geysermc.cumulus.form;

import java.util.List;

/** Stand-in for Cumulus's Form: a Bedrock form, shown by the Floodgate stand-in as text. */
public interface Form {

    String title();

    /** The form as the console shows it: content, then numbered buttons or fields. */
    List<String> lines();

    /** The player pressed button {@code id}; false when the form has no such button. */
    boolean press(int id);
}
