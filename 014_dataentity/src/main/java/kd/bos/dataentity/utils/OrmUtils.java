package kd.bos.dataentity.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.IListSyncFunction;

/**
 * Helpers of the entity model.
 */
public final class OrmUtils {
    private OrmUtils() {
    }

    /**
     * Brings targets in line with sources: each source is paired with the first target not yet
     * paired that it equals, and that target is updated; a source pairing none gets a new target
     * from create (updated too when callUpdateFuncWhenCreated), added at the end. Targets paired
     * with no source are handed to remove, the last first.
     */
    public static <S, T> void sync(List<S> sources, List<T> targets, IListSyncFunction<S, T> fn,
            boolean callUpdateFuncWhenCreated) {
        int count = targets.size();
        boolean[] paired = new boolean[count];
        List<T> created = new ArrayList<>();
        for (S s : sources) {
            int found = -1;
            for (int i = 0; i < count; i++) {
                if (!paired[i] && fn.equals(s, targets.get(i))) {
                    found = i;
                    break;
                }
            }
            if (found >= 0) {
                paired[found] = true;
                fn.update(s, targets.get(found));
            } else {
                T t = fn.create(s);
                if (t != null) {
                    if (callUpdateFuncWhenCreated) {
                        fn.update(s, t);
                    }
                    created.add(t);
                }
            }
        }
        for (int i = count - 1; i >= 0; i--) {
            if (!paired[i]) {
                fn.remove(targets, targets.get(i), i);
            }
        }
        for (T t : created) {
            fn.add(targets, t);
        }
    }
}
