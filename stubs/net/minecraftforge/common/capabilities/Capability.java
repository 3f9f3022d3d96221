// Stand-in for a Forge capability: a named key.
package net.minecraftforge.common.capabilities;

public class Capability<T> {
    private final String name;

    Capability(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
