/**
 * Animated actor with position tracking and frame playback.
 *
 * Constructed from a LevelData that owns the shared tables.
 * advance() and moveTowardTarget() scale by the elapsed time passed in.
 */
class AnimatedSprite {
    /** Shared animation data (animations, vertexData, indexLists). */
    LevelData animSet;

    /** Current animation index into animSet.animations. -1 = nothing is drawn. */
    int animId;
    /** 8.8 fixed-point world position. */
    int curX, curY;
    /** 8.8 fixed-point movement target. */
    int targetX, targetY;
    /** Current frame within the active animation. */
    int frameIndex;
    /** Time accumulated in the current frame (held at 110 when a non-looping animation ends). */
    short frameTimer;
    /** Speed multiplier for moveTowardTarget. */
    int speed;
    /** Mode of the table's cursor sprite (0 to 3, see SolitaireTable.advanceAnimation); 0 on construction. */
    int mode;

    AnimatedSprite(int level) {
        animSet = GameEngine.animations[level];
        mode = 0;
        setAnimation(0);
    }

    /** Switch to animation n, resetting frame and timer to 0. */
    final void setAnimation(int n) {
        animId = n;
        frameIndex = 0;
        frameTimer = 0;
    }

    /**
     * Update animation state: advance one frame every 110 time units,
     * honoring looping vs. non-looping (clamp at last frame with timer frozen).
     * @return true if frame or animation changed this tick, false otherwise.
     */
    final boolean advance(int animNo, int dt) {
        if (animId != animNo) {
            setAnimation(animNo);
            return true;
        }
        if ((frameTimer = (short) (frameTimer + dt)) < 110) {
            return false;
        }
        AnimationFrame anim = animSet.animations[animId];
        ++frameIndex;
        frameTimer = 0;
        if (frameIndex < animSet.animations[animId].frameCount) {
            return true;
        }
        if (anim.looping) {
            frameIndex = 0;
            return true;
        }
        frameIndex = animSet.animations[animId].frameCount - 1;
        frameTimer = 110;
        return false;
    }

    /** True while the sprite is in its last frame and that frame has finished playing. */
    final boolean isAtLastFrame() {
        if (frameIndex == animSet.animations[animId].frameCount - 1
                && frameTimer == 110)
            return true;
        return false;
    }

    final void teleportTo(int x, int y) {
        targetX = curX = x << 8;
        targetY = curY = y << 8;
    }

    /**
     * Step toward the target, normalizing the direction by the larger axis
     * distance and clamping at the target.
     * @return false if already at the target.
     */
    final boolean moveTowardTarget(int dt) {
        int dx = targetX - curX;
        int dy = targetY - curY;
        if (dx == 0 && dy == 0)
            return false;
        int absDx = dx >= 0 ? dx : -dx;
        int absDy = dy >= 0 ? dy : -dy;
        int maxDistance = absDx > absDy ? absDx : absDy;
        int stepX = (dx << 8) / maxDistance;
        int stepY = (dy << 8) / maxDistance;
        int speed2 = speed * dt;
        int moveX = (stepX * speed2) >> 6;
        int moveY = (stepY * speed2) >> 6;
        if (curX < targetX) {
            if ((curX += moveX) > targetX)
                curX = targetX;
        } else if (curX > targetX) {
            if ((curX += moveX) < targetX)
                curX = targetX;
        }
        if (curY < targetY) {
            if ((curY += moveY) > targetY)
                curY = targetY;
        } else if (curY > targetY) {
            if ((curY += moveY) < targetY)
                curY = targetY;
        }
        return true;
    }

    /**
     * Render the current animation frame at the sprite's current position.
     * Iterates the part list in reverse order.
     */
    void draw() {
        AnimatedSprite sprite = this;
        if (sprite.animId != -1) {
            int spriteX = sprite.curX >> 8, spriteY = sprite.curY >> 8;
            int frameWord = sprite.animSet.animations[sprite.animId].frames[sprite.frameIndex];
            int partListIndex = frameWord >>> 24;
            spriteX += (byte) ((frameWord >> 8) & 255);
            spriteY += (byte) (frameWord & 255);
            int[] frameParts = sprite.animSet.indexLists[partListIndex];
            short[] vertData = sprite.animSet.vertexData;
            for (int i = frameParts.length - 1; i >= 0; --i) {
                int vData = 0, partIndex = (vData = frameParts[i]) >>> 24, transform = (vData >> 16) & 255;
                int x = spriteX + (byte) ((vData >> 8) & 255);
                int y = spriteY + (byte) (vData & 255);
                int offset = partIndex << 2;
                GameEngine.sprites[sprite.animSet.layer].drawFrame(
                        vertData[offset], vertData[offset + 1], vertData[offset + 2],
                        vertData[offset + 3], x, y, transform);
            }
        }
    }

    /**
     * Render only parts from parts[part] through parts[slot] (inclusive),
     * in reverse order.
     */
    final void drawRange(int part, int slot, boolean unused) {
        if (animId == -1)
            return;
        int spriteX = curX >> 8, spriteY = curY >> 8;
        int frameWord = animSet.animations[animId].frames[this.frameIndex];
        int partListIndex = frameWord >>> 24;
        spriteX += (byte) ((frameWord >> 8) & 255);
        spriteY += (byte) (frameWord & 255);
        int[] frameParts = animSet.indexLists[partListIndex];
        short[] vData = animSet.vertexData;
        if (part >= frameParts.length)
            part = frameParts.length - 1;
        if (slot >= frameParts.length)
            slot = frameParts.length - 1;
        for (int j = slot; j >= part; --j) {
            int idx, id = (idx = frameParts[j]) >>> 24, transform = (idx >> 16) & 255;
            int x = spriteX + (byte) ((idx >> 8) & 255);
            int y = spriteY + (byte) (idx & 255);
            int q = id << 2;
            GameEngine.sprites[animSet.layer].drawFrame(vData[q], vData[q + 1],
                   vData[q + 2], vData[q + 3], x, y, transform);
        }
    }
}
