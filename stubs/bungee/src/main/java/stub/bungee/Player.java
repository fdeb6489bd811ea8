package stub.bungee;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.connection.ProxiedPlayer;

/**
 * Stand-in for a player connected to the BungeeCord stand-in, with an offline-mode UUID, until
 * {@code quit}. Its {@link #api} view answers the CommandSender members as a {@link Sender} and
 * the ProxiedPlayer members its callers use (UUID, connected); the others throw.
 */
final class Player extends Sender implements InvocationHandler {

    final UUID uuid;
    final ProxiedPlayer api;
    volatile boolean connected = true;

    Player(Main proxy, String name) {
        super(proxy, name);
        uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        api = (ProxiedPlayer) Proxy.newProxyInstance(ProxiedPlayer.class.getClassLoader(), new Class<?>[]{ProxiedPlayer.class}, this);
    }

    @Override
    public Object invoke(Object self, Method m, Object[] args) throws Throwable {
        switch (m.getName()) {
            case "getUniqueId": return uuid;
            case "isConnected": return connected;
            case "toString": return getName();
            case "hashCode": return uuid.hashCode();
            case "equals": return self == args[0];
            default:
                if (m.getDeclaringClass() != CommandSender.class) throw new UnsupportedOperationException(m.getName() + " is not in the BungeeCord stand-in");
                try {
                    return m.invoke(this, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
        }
    }
}
