/**
 * Loads one level's drawing data from the GameCanvas byte stream and draws composite sprites from
 * it. load must run first. It reads, in order, four-short vertex entries, lists of packed draw
 * entries, and animation records, each group prefixed by a byte count. render then walks one entry
 * list and draws each referenced vertex entry through the sprite set chosen by layer.
 */
final class LevelData
{
    /**
     * Flat array with four shorts per entry; entry n starts at n << 2, and its four values go
     * straight to drawFrame.
     */
    short[] vertexData;

    // variable-length lists of packed entries: vertex index, transform, x offset, y offset
    int[][] indexLists;

    // animation frame data
    AnimationFrame[] animations;

    // index into GameEngine.sprites
    int layer;

    final void load(int layer)
    {
        this.layer = layer;

        // level vertex data, four values per entry
        byte vertexCount = GameCanvas.readByte();
        // Four shorts per entry, so five entries take twenty slots.
        vertexData = new short[vertexCount << 2];
        for (int i = 0; i < vertexCount; i++)
        {
            vertexData[(i << 2)] = GameCanvas.readShort();
            vertexData[(i << 2) + 1] = GameCanvas.readShort();
            vertexData[(i << 2) + 2] = GameCanvas.readShort();
            vertexData[(i << 2) + 3] = GameCanvas.readShort();
        }

        // lists of packed draw entries
        byte indexListCount = GameCanvas.readByte();
        indexLists = new int[indexListCount][];
        for (int i = 0; i < indexListCount; i++)
        {
            byte listLen = GameCanvas.readByte();
            indexLists[i] = new int[listLen];
            for (int j = 0; j < listLen; j++)
            {
                indexLists[i][j] = GameCanvas.readInt();
            }
        }

        byte animCount = GameCanvas.readByte();
        animations = new AnimationFrame[animCount];
        for (int i = 0; i < animCount; i++)
        {
            AnimationFrame anim = new AnimationFrame();
            // Only a byte of exactly 1 marks an animation as looping.
            anim.looping = GameCanvas.readByte() == 1;
            anim.frameCount = GameCanvas.readByte();
            anim.frames = new int[anim.frameCount];
            for (int j = 0; j < anim.frameCount; j++)
            {
                anim.frames[j] = GameCanvas.readInt();
            }
            animations[i] = anim;
        }
    }

    final void render(int index, int x, int y)
    {
        // Any exception, such as an out-of-range list index, silently ends drawing; entries
        // already drawn stay drawn.
        try
        {
            // Walks the list backwards, so the list's first entry is drawn last.
            for (int i = indexLists[index].length - 1; i >= 0; i--)
            {
                int value = indexLists[index][i];

                // Example: 0x0301FE05 gives vertex entry 3, flip 1, x offset -2 and y offset +5.
                // The casts to byte make both offsets signed, while >>> keeps the index unsigned.
                int vertexIndex = (value >>> 24);
                int flip = (value >> 16) & 0xff;
                int x0 = x + (byte)(value >> 8);
                int y0 = y + (byte)value;
                int iv = vertexIndex << 2;

                GameEngine.sprites[layer].drawFrame(
                    vertexData[iv], vertexData[iv + 1], vertexData[iv + 2], vertexData[iv + 3],
                    x0, y0, flip);
            }
        }
        catch (Exception e) { }
    }
}
