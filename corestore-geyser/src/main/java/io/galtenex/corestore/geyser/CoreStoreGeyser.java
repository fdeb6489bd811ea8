package io.galtenex.corestore.geyser;

import io.galtenex.corestore.api.Models;
import io.galtenex.corestore.bukkit.CoreStoreBukkit;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;

/**
 * CoreStore for Bukkit/Paper + Geyser (Bedrock support).
 *
 * <p>When Floodgate is present, Bedrock players get native Bedrock forms instead of the chest
 * menu, and their checkout link is shown in a form. Everything else is inherited from
 * {@link CoreStoreBukkit}.
 *
 * <p>Floodgate is optional: without it we say so once at startup and the Bedrock forms are
 * never created.
 */
public class CoreStoreGeyser extends CoreStoreBukkit {

    /**
     * Stays null when Floodgate is absent or failed to load; every use checks for null first.
     */
    private BedrockForms forms;

    @Override public String edition() { return "Geyser"; }

    @Override
    public void onEnable() {
        // The base store is set up before deciding whether Bedrock forms are available.
        super.onEnable();
        if (Bukkit.getPluginManager().getPlugin("floodgate") != null) {
            try {
                forms = new BedrockForms(this);
                getLogger().info("Floodgate found: Bedrock players get Bedrock menus.");
            } catch (Throwable t) {
                // Bedrock menus are optional: losing them must never take the store down.
                forms = null;
                getLogger().warning("Floodgate is installed but its API couldn't be used ("
                        + t + "). Bedrock players get the chest menu.");
            }
        } else {
            getLogger().warning("Floodgate isn't installed, so Bedrock players get the chest menu."
                    + " Install Floodgate for Bedrock menus.");
        }
    }

    @Override
    protected boolean openCustomShop(Player p, Models.Listing l) {
        // Returning true means the shop was shown here; false lets the base class open the chest
        // menu.
        if (forms != null && forms.isBedrock(p)) { forms.openMain(p, l); return true; }
        return false;
    }

    @Override
    protected void deliverCheckout(Player p, Models.Package pkg, Models.Checkout c) {
        // Bedrock players get a chat notice plus the form instead of the inherited delivery.
        if (forms != null && forms.isBedrock(p)) {
            msg(p, "&aYour checkout link for &f" + pkg.name() + "&a is open on screen.");
            forms.showCheckout(p, pkg, c);
            return;
        }
        super.deliverCheckout(p, pkg, c);
    }

    /** Plain text for form titles/labels (config values may carry colour codes). */
    String plain(String path, String def) {
        // A missing config path falls back to def; colour() runs before stripColor so config
        // colour codes end up removed.
        return ChatColor.stripColor(color(getConfig().getString(path, def)));
    }
}
