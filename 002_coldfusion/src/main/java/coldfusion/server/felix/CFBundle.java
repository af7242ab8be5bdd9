package coldfusion.server.felix;

import java.lang.module.ModuleDescriptor;

/** A feature bundle of the server: its name and its current version (compared part by part, so 10.0 follows 9.0). */
public class CFBundle {

    private final String name;
    private final ModuleDescriptor.Version currentVersion;

    public CFBundle(String name, String version) {
        this.name = name;
        this.currentVersion = ModuleDescriptor.Version.parse(version);
    }

    public String getName() {
        return name;
    }

    public ModuleDescriptor.Version getCurrentVersion() {
        return currentVersion;
    }
}
