/*
 * Runs a block on the first call only; done is set after the block, so a throwing block runs
 * again.
 */
package fi.selbenix.common.utils;

public final class Once {
    private boolean done;

    public final void run(Runnable block) {
        block.getClass();
        if (!this.done) {
            block.run();
            this.done = true;
        }
    }
}
