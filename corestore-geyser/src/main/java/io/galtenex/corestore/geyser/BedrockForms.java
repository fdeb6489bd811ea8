/*
 * Builds the Floodgate/Cumulus forms that take a Bedrock player from a list of categories to a
 * list of packages, then to a Buy/Back confirmation, and finally show the checkout link. Each form
 * is sent by the player's UUID through FloodgateApi. Its valid-result handler runs the next step
 * through plugin.sched().forPlayer, so navigation is a chain of callbacks rather than a loop.
 * Button IDs are positional: each handler maps the clicked index back onto the same list that
 * built the buttons, with any Back button placed after them. The captured Listing and Category
 * objects are reused when the player goes back.
 */
package io.galtenex.corestore.geyser;

import io.galtenex.corestore.api.Models;
import io.galtenex.corestore.core.Text;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.geysermc.cumulus.form.CustomForm;
import org.geysermc.cumulus.form.SimpleForm;
import org.geysermc.floodgate.api.FloodgateApi;

/** Bedrock store menus: Cumulus forms, used automatically for Floodgate players. */
final class BedrockForms {

    private final CoreStoreGeyser plugin;

    BedrockForms(CoreStoreGeyser plugin) { this.plugin = plugin; }

    boolean isBedrock(Player p) {
        try {
            return FloodgateApi.getInstance().isFloodgatePlayer(p.getUniqueId());
        } catch (Throwable t) {
            return false; // Floodgate missing or not ready: fall back to the chest UI
        }
    }

    void openMain(Player p, Models.Listing l) {
        // With one category the main menu is skipped and canGoBack is false, so the category form
        // gets no Back button, since there is nothing to go back to.
        if (l.categories().size() == 1) {
            openCategory(p, l, l.categories().get(0), false);
            return;
        }
        SimpleForm.Builder b = SimpleForm.builder()
                .title(plugin.plain("menu.title", "Store"))
                .content("Pick a category");
        for (Models.Category c : l.categories())
            b.button(c.name() + "\n" + c.packages().size() + " package" + (c.packages().size() == 1 ? "" : "s"));
        // clickedButtonId indexes l.categories() directly because the buttons were added in that
        // order; with three categories, clicking the second button gives 1.
        b.validResultHandler(r -> plugin.sched().forPlayer(p, () ->
                openCategory(p, l, l.categories().get(r.clickedButtonId()), true)));
        FloodgateApi.getInstance().sendForm(p.getUniqueId(), b.build());
    }

    private void openCategory(Player p, Models.Listing l, Models.Category c, boolean canGoBack) {
        List<Models.Package> pkgs = c.packages();
        SimpleForm.Builder b = SimpleForm.builder()
                .title(c.name())
                .content(c.description() == null ? "" : c.description());
        for (Models.Package pk : pkgs) {
            // A zero or negative price shows "Free". The sale suffix is added separately, so a
            // package with salePercent 25 shows its price followed by "  (-25%)".
            String price = pk.price() > 0 ? Text.money(pk.price(), l.currency()) : "Free";
            b.button(pk.name() + "\n" + price
                    + (pk.salePercent() > 0 ? "  (-" + pk.salePercent() + "%)" : ""));
        }
        // Back is added last, so its ID equals pkgs.size(). With 3 packages, IDs 0–2 open confirm
        // and ID 3 returns through openMain.
        if (canGoBack) b.button("« Back");
        b.validResultHandler(r -> plugin.sched().forPlayer(p, () -> {
            int i = r.clickedButtonId();
            if (i < pkgs.size()) confirm(p, l, c, pkgs.get(i), canGoBack);
            else openMain(p, l);
        }));
        FloodgateApi.getInstance().sendForm(p.getUniqueId(), b.build());
    }

    private void confirm(Player p, Models.Listing l, Models.Category c, Models.Package pk, boolean canGoBack) {
        StringBuilder text = new StringBuilder();
        text.append(pk.price() > 0 ? Text.money(pk.price(), l.currency()) : "Free");
        // The original price appears only when salePercent is positive, after the current price.
        if (pk.salePercent() > 0)
            text.append("  (was ").append(Text.money(pk.originalPrice(), l.currency())).append(")");
        text.append("\n\n").append(pk.description() == null ? "" : pk.description());
        SimpleForm form = SimpleForm.builder()
                .title(pk.name())
                .content(text.toString())
                .button("Buy")
                .button("« Back")
                .validResultHandler(r -> plugin.sched().forPlayer(p, () -> {
                    // ID 0 is Buy and ID 1 is Back. Back rebuilds the category form with the same
                    // canGoBack, so that form's Back button stays as it was.
                    if (r.clickedButtonId() == 0) plugin.startCheckout(p, pk);
                    else openCategory(p, l, c, canGoBack);
                }))
                .build();
        FloodgateApi.getInstance().sendForm(p.getUniqueId(), form);
    }

    /** Hands Bedrock players a link they can open on their phone or PC. */
    void showCheckout(Player p, Models.Package pk, Models.Checkout c) {
        // No result handler is set, so closing or submitting this form triggers nothing further
        // here.
        CustomForm form = CustomForm.builder()
                .title("Checkout")
                .label(ChatColor.stripColor(pk.name()) + " · " + Text.money(c.total(), c.currency())
                        + "\n\nOpen this link in your phone or PC browser to pay. Your purchase arrives in-game automatically.")
                // An input prefilled with the link keeps it selectable and copyable.
                .input("Payment link (tap, select all, copy)", "", c.url())
                .label("Order: " + c.transaction() + "\nThe link works for 48 hours.")
                .build();
        FloodgateApi.getInstance().sendForm(p.getUniqueId(), form);
    }
}
