package org.geysermc.cumulus.form;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.geysermc.cumulus.response.SimpleFormResponse;

/** Stand-in for Cumulus's SimpleForm: a title, a content text and a list of buttons. */
public final class SimpleForm implements Form {

    private final String title;
    private final String content;
    private final List<String> buttons;
    private final Consumer<SimpleFormResponse> handler;

    private SimpleForm(Builder b) {
        this.title = b.title;
        this.content = b.content;
        this.buttons = new ArrayList<>(b.buttons);
        this.handler = b.handler;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override public String title() { return this.title; }

    @Override
    public List<String> lines() {
        List<String> out = new ArrayList<>();
        if (this.content != null && !this.content.isEmpty()) out.add(this.content);
        for (int i = 0; i < this.buttons.size(); i++) out.add("[" + i + "] " + this.buttons.get(i).replace("\n", " | "));
        return out;
    }

    @Override
    public boolean press(int id) {
        // A press calls the validResultHandler at once with just the button index. An id outside
        // the buttons returns false and calls nothing.
        if (id < 0 || id >= this.buttons.size()) return false;
        if (this.handler != null) this.handler.accept(new SimpleFormResponse(id));
        return true;
    }

    public static final class Builder {
        private String title = "";
        private String content = "";
        private final List<String> buttons = new ArrayList<>();
        private Consumer<SimpleFormResponse> handler;

        public Builder title(String title) { this.title = title; return this; }
        public Builder content(String content) { this.content = content; return this; }
        public Builder button(String text) { this.buttons.add(text); return this; }
        public Builder validResultHandler(Consumer<SimpleFormResponse> handler) { this.handler = handler; return this; }
        public SimpleForm build() { return new SimpleForm(this); }
    }
}
