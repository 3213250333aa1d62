// Stand-in for the Kingdee BOS platform, which cannot be had here: an in-memory store, not Kingdee's code.
package kd.bos.mutex;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FunctionMutex implements AutoCloseable {

    private static final Set<String> HELD = ConcurrentHashMap.newKeySet();
    private final List<String> mine = new ArrayList<>();

    public static FunctionMutex create() {
        return new FunctionMutex();
    }

    public boolean require(long id, String name) {
        String lock = id + "_" + name;
        if (!HELD.add(lock)) {
            return false;
        }
        mine.add(lock);
        return true;
    }

    @Override
    public void close() {
        HELD.removeAll(mine);
        mine.clear();
    }
}
