/*
 * Puts PriorityRunnable tasks ahead of plain Runnables and compares them by their own rule; two
 * plain tasks tie.
 */
package com.ixtafen.img_loader.thread

/**
 * 优先级线程比较
 */
class PriorityComparator: Comparator<Runnable> {
    override fun compare(o1: Runnable, o2: Runnable): Int {
        return if (o1 is PriorityRunnable) {
            o1.comparePriority(o2);
        } else if (o2 is PriorityRunnable) {
            1;
        } else {
            0;
        }
    }

}
