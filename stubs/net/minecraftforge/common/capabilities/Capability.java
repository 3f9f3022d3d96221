// Stand-in for a Forge capability: a named key, registered once RegisterCapabilitiesEvent names its type.
package net.minecraftforge.common.capabilities;

public class Capability<T> {
    private final String name;
    boolean registered;

    Capability(String name) {
        this.name = name;
    }

    public boolean isRegistered() { return registered; }

    @Override
    public String toString() { return name; }
}
