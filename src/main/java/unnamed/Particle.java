/*
 * Moves one particle in fixed point: positions are in 1/256 pixel, velocities are applied per 1024
 * ms of dt, and applyGravity adds to the vertical speed when called. advance ages the particle
 * until lifetime ms have passed and picks an animation frame for image particles. draw places it
 * through Projection as a coloured square or a centred image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Particle {

    private int posX;
    private int posY;
    private int velX;
    private int velY;
    private int lifetime;
    private static int gravity = 64000;
    private static int scale = 4;
    private int age;
    private int color;
    private int size;
    public byte kind;

    private byte frameIndex;
    private int cycleTime;
    private Image[] frames;
    public boolean alive;
    public Particle(int posX, int posY, int velX, int velY, int lifetime, int color, int size) {
        alive = true;
        kind = 0;
        this.posX = posX;
        this.posY = posY;
        // scale is 4, so velX * 4 >> 2 keeps the given velocity.
        this.velX = velX * scale >> 2;
        this.velY = velY * scale >> 2;
        this.lifetime = lifetime;
        this.color = color;
        this.size = size;
    }

    public Particle(int posX, int posY, int velX, int velY, int lifetime, Image[] frames, int baseLifetime) {
        alive = true;
        kind = 1;
        this.posX = posX;
        this.posY = posY;
        this.velX = velX * scale >> 2;
        this.velY = velY * scale >> 2;
        this.lifetime = lifetime;
        this.frames = frames;
        this.cycleTime = baseLifetime;
    }

    public Particle(int posX, int posY, int velX, int velY, int lifetime, Image[] frames) {
        this(posX, posY, velX, velY, lifetime, frames, lifetime);
    }

    public final boolean advance(int dt) {
        if (!alive) {
            return false;
        }

        age += dt;
        if (age >= lifetime) {
            alive = false;
        } else {
            // With velX 25600 and dt 20, posX grows by 25600*20>>10 = 500, about 2 pixels.
            posX += (velX * dt) >> 10;
            posY += (velY * dt) >> 10;

            // With 4 frames and cycleTime 400, age 250 gives frame 2, and age 500 wraps to frame
            // 1.
            if (kind == Particle.IMAGE) {
                // The animation cycles over cycleTime ms. Passing a baseLifetime shorter than the
                // lifetime makes the frames loop.
                frameIndex = (byte) ((age * frames.length) / cycleTime % frames.length);
            }
        }
        return alive;
    }

    public final void draw(Graphics g, int anchorX, int anchorY) {
        if (!alive) return;
        if (kind == COLOR) {
            g.setColor(color);
            g.fillRect(Projection.screenX(anchorX, posX >> 8) - (size >> 1),
                    Projection.screenY(anchorY, posY >> 8) - (size >> 1), size, size);
        } else {
            g.drawImage(frames[frameIndex], Projection.screenX(anchorX, posX >> 8),
                    Projection.screenY(anchorY, posY >> 8), Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void applyGravity(int dt) {
        // With gravity 64000 and dt 20, velY grows by 1250 per call.
        velY += (gravity * dt) >> 10;
    }

    public static final byte COLOR = 0;
    public static final byte IMAGE = 1;
}
