package stub.bukkit;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

/**
 * Stand-in host part: one plug-in's class loader. Classes come from the parent (the server's API)
 * first, then from the plug-in's own jar or folder, then from the other loaded plug-ins, as on a
 * real server (so a plug-in can use a soft dependency's API).
 */
final class PluginLoader extends URLClassLoader {

    static {
        registerAsParallelCapable();
    }

    private final List<PluginLoader> all;

    PluginLoader(URL source, ClassLoader parent, List<PluginLoader> all) {
        super(new URL[]{source}, parent);
        this.all = all;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            return super.findClass(name);
        } catch (ClassNotFoundException e) {
            for (PluginLoader other : all) {
                if (other == this) continue;
                try {
                    return other.findOwn(name);
                } catch (ClassNotFoundException ignored) { }
            }
            throw e;
        }
    }

    /** A class from this plug-in's own jar or folder only. */
    private Class<?> findOwn(String name) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            return c != null ? c : super.findClass(name);
        }
    }
}
