package stub.floodgate;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.geysermc.floodgate.api.FloodgateApi;

import stub.bukkit.StubServer;

/**
 * Stand-in for the Floodgate plug-in: serves {@link FloodgateApi} while enabled and takes the
 * console line {@code form <name> <button>}, which presses that button of the player's open form.
 */
public final class FloodgatePlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        FloodgateApi api = new FloodgateApi();
        FloodgateApi.setInstance(api);
        StubServer server = (StubServer) Bukkit.getServer();
        server.addConsoleHandler(line -> {
            String[] w = line.trim().split("\\s+");
            if (!w[0].equalsIgnoreCase("form") || !isEnabled()) return false;
            Player p = w.length == 3 && w[2].matches("\\d+") ? Bukkit.getPlayerExact(w[1]) : null;
            if (p == null) server.print("Usage: form <online player> <button>");
            else if (api.press(p.getUniqueId(), Integer.parseInt(w[2]))) server.print("[form " + p.getName() + " " + w[2] + "] pressed");
            else server.print(p.getName() + " has no open form with button " + w[2]);
            return true;
        });
    }

    @Override
    public void onDisable() {
        FloodgateApi.setInstance(null);
    }
}
