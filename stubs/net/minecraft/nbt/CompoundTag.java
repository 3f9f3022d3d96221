// Stand-in for Minecraft's compound tag: named tags with typed getters that default when absent.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public byte getId() { return 10; }

    public void m_128405_(String key, int value) { tags.put(key, new IntTag(value)); }

    public void m_128359_(String key, String value) { tags.put(key, new StringTag(value)); }

    public void m_128379_(String key, boolean value) { tags.put(key, new ByteTag((byte) (value ? 1 : 0))); }

    public void m_128344_(String key, byte value) { tags.put(key, new ByteTag(value)); }

    public Tag m_128365_(String key, Tag value) { return tags.put(key, value); }

    public Tag m_128423_(String key) { return tags.get(key); }

    public boolean m_128425_(String key, int typeId) {
        Tag tag = tags.get(key);
        if (tag == null) return false;
        // Type 99 matches only int and byte tags here; in Minecraft, 99 matches every numeric tag
        // type.
        return tag.getId() == typeId || typeId == 99 && (tag instanceof IntTag || tag instanceof ByteTag);
    }

    public Set<String> m_128431_() { return tags.keySet(); }

    public ListTag m_128437_(String key, int elementTypeId) {
        return tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == elementTypeId)
                ? list : new ListTag();
    }

    public int m_128451_(String key) {
        Tag tag = tags.get(key);
        // Other numeric tags give 0 here, while Minecraft converts any numeric tag.
        return tag instanceof IntTag i ? i.value() : tag instanceof ByteTag b ? b.value() : 0;
    }

    public String m_128461_(String key) { return tags.get(key) instanceof StringTag s ? s.value() : ""; }

    public CompoundTag m_128469_(String key) { return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag(); }

    public boolean m_128471_(String key) { return m_128451_(key) != 0; }

    public boolean m_128456_() { return tags.isEmpty(); }

    public void m_128473_(String key) { tags.remove(key); }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.copy()));
        return copy;
    }

    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            out.writeByte(entry.getValue().getId());
            out.writeUTF(entry.getKey());
            entry.getValue().write(out);
        }
        out.writeByte(0);
    }

    @Override
    public boolean equals(Object other) { return other instanceof CompoundTag tag && tags.equals(tag.tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    /**
     * Prints the map's own form, not Minecraft's SNBT text.
     */
    @Override
    public String toString() { return tags.toString(); }
}
