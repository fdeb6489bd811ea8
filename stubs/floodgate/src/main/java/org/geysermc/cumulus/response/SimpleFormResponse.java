package org.geysermc.cumulus.response;

/** Stand-in for Cumulus's SimpleFormResponse: which button was pressed. */
public final class SimpleFormResponse {

    private final int clickedButtonId;

    public SimpleFormResponse(int clickedButtonId) {
        this.clickedButtonId = clickedButtonId;
    }

    public int clickedButtonId() {
        return this.clickedButtonId;
    }
}
