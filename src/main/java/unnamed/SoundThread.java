/*
 * Calls the engine's tickState for the current state and flushes a frame about every 300 ms until
 * stopRunning(). ready stays true until the first cycle ends, and startSoundThread() sets it
 * again.
 */
package unnamed;

public final class SoundThread extends Thread {
    private volatile boolean running;
    private long lastTime;
    private final GameEngine owner;
    public volatile boolean ready;

    SoundThread(GameEngine owner) {
        this.owner = owner;
        running = true;
        ready = true;
    }

    public final void run() {
        running = true;
        lastTime = System.currentTimeMillis();

        while (running) {
            owner.tickState(GameEngine.currentState);
            GameEngine.flush();

            try {
                Thread.sleep(Math.max(300 - (int) (System.currentTimeMillis() - lastTime), 3));
            } catch (Exception ignored) {
            }

            ready = false;
            lastTime = System.currentTimeMillis();
        }
    }

    public final void stopRunning() {
        running = false;
    }
}
