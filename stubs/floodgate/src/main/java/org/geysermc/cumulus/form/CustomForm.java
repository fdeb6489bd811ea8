package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Cumulus's CustomForm: labels and text inputs, with one submit button. */
public final class CustomForm implements Form {

    private final String title;
    private final List<String> fields;

    private CustomForm(Builder b) {
        this.title = b.title;
        this.fields = new ArrayList<>(b.fields);
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override public String title() { return this.title; }

    @Override
    public List<String> lines() {
        List<String> out = new ArrayList<>(this.fields);
        out.add("[0] Submit");
        return out;
    }

    /** No result handler is ever set here, so submitting only closes the form. */
    @Override
    public boolean press(int id) {
        return id == 0;
    }

    public static final class Builder {
        private String title = "";
        private final List<String> fields = new ArrayList<>();

        public Builder title(String title) { this.title = title; return this; }
        public Builder label(String text) { this.fields.add(text); return this; }

        /** An input field, holding {@code defaultText} until the player edits it. */
        public Builder input(String text, String placeholder, String defaultText) {
            this.fields.add(text + ": [" + (defaultText.isEmpty() ? placeholder : defaultText) + "]");
            return this;
        }

        public CustomForm build() { return new CustomForm(this); }
    }
}
