/*
 * Holds the latest external tab snapshot for client code. A writer passes a Snapshot to apply, and
 * readers call latest. Both go through one volatile field, so a reader sees either the old or the
 * new whole object. Null never reaches readers, because apply and latest both substitute the empty
 * snapshot.
 */
package sylerel.tabular.client;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Client-side cache of the latest external tab snapshot. */
@OnlyIn(Dist.CLIENT)
public final class TabularExternalSnapshotState {
    public record TabSnapshot(int tabIndex, boolean current, List<ItemStack> stacks) {
        public TabSnapshot {
            // A null list becomes empty, and each null entry becomes ItemStack.f_41583_. The
            // result of Stream.toList is unmodifiable.
            stacks = stacks == null ? List.of() : stacks.stream()
                    .map(stack -> stack == null ? ItemStack.f_41583_ : stack.m_41777_())
                    .toList();
        }
    }

    public record Snapshot(int ownedTabCount, int currentTab, List<TabSnapshot> tabs) {
        static final Snapshot EMPTY = new Snapshot(0, 0, List.of());

        public Snapshot {
            tabs = tabs == null ? List.of() : List.copyOf(tabs);
        }
    }

    private static volatile Snapshot latest = Snapshot.EMPTY;

    private TabularExternalSnapshotState() {
    }

    public static void apply(final Snapshot snapshot) {
        latest = snapshot == null ? Snapshot.EMPTY : snapshot;
    }

    public static Snapshot latest() {
        return latest == null ? Snapshot.EMPTY : latest;
    }

}
