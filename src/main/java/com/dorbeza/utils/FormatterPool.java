/*
 * Keeps idle FormatterWrapper instances for reuse: acquire takes the first idle one or creates a
 * new one, release puts one back, and all three methods share a single lock.
 */
package com.dorbeza.utils;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * formatter对象池
 */
public class FormatterPool {

    private List<FormatterWrapper> pool = new ArrayList<>();

    public FormatterPool() {
    }

    @NonNull
    public synchronized FormatterWrapper acquire() {
        return pool.isEmpty() ? new FormatterWrapper() : pool.remove(0);
    }

    public synchronized void release(FormatterWrapper fw) {
        // A wrapper already in the pool is not added again, so it cannot be handed out twice from
        // the pool.
        if (!pool.contains(fw)) {
            pool.add(fw);
        }
    }

    public synchronized void clear() {
        pool.clear();
    }
}
