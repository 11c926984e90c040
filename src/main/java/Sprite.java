/*
 * Draws an image either directly or through a compact command script. When frames is set, its
 * first row lists offsets into commands, and each command sets a transform, tiles image regions,
 * draws rounded rectangles, moves the drawing offset or sets the color. drawFrame skips targets
 * wholly off screen and clips script output to the target box.
 */
import javax.microedition.lcdui.Image;

final class Sprite
{
 short[][] frames;
 byte[] commands;
 int width;
 Image image;
 int height;

 final void draw()
 {
    if (frames != null) {this.runCommands(0, 0, 0);return;}
    // Anchor 20 is TOP|LEFT in MIDP Graphics.
    GameEngine.graphics.drawImage(this.image, 0, 0, 20);
 }

 final void drawFrame(int aX, int aY, int aWidth, int aHeight, int x, int y, int aTransform)
 {
  if (x + aWidth > 0 && y + aHeight > 0 && x < GameEngine.SCRW && y < GameEngine.SCRH)
  {
   if (this.frames != null)
   {
    int tempX = GameEngine.graphics.getClipX(), tempY = GameEngine.graphics.getClipY(), tempWidth = GameEngine.graphics.getClipWidth(), tempHeight = GameEngine.graphics.getClipHeight();
    GameEngine.graphics.setClip(x, y, aWidth, aHeight);
    // The script path ignores the source region and transform arguments, and restores the previous
    // clip afterwards.
    this.runCommands(0, x, y);
    GameEngine.graphics.setClip(tempX, tempY, tempWidth, tempHeight);
   }
   else GameEngine.graphics.drawRegion(this.image, aX, aY, aWidth, aHeight, aTransform, x, y, 20);
  }
 }

 private void runCommands(int unusedFrame, int drawX, int drawY)
 {
  int color = GameEngine.graphics.getColor(), offsetX = 0, offsetY = 0, transform = 0;
  short[] script = this.frames[0];
  for (int i = 0; i < script.length; i++)
  {
   short dataIndex = script[i]; byte command = this.commands[dataIndex++];
   int counter = 1, times = 1, screenX = 0, screenY = 0, width = 0, height = 0;
   // Operands fall through: 1 reads repeat counts, 1-4 a size pair, 1-6 a pair of 16-bit values
   switch (command)
   {
    case 0: transform = this.commands[dataIndex] & 0x00FF;break;
    case 1: counter = this.commands[dataIndex++] & 0x00FF;times = this.commands[dataIndex++] & 0x00FF;
    case 2:
    case 3:
    // High bytes keep their sign while low bytes are masked, so each pair forms a signed 16-bit
    // value.
    case 4: width = this.commands[dataIndex++] << 8 | this.commands[dataIndex++] & 0x00FF;
            height = this.commands[dataIndex++] << 8 | this.commands[dataIndex++] & 0x00FF;
    case 5:
    case 6: screenX = this.commands[dataIndex++] << 8 | this.commands[dataIndex++] & 0x00FF;
            screenY = this.commands[dataIndex++] << 8 | this.commands[dataIndex++] & 0x00FF;
   }
   int xx = drawX + offsetX, yy = drawY + offsetY;
   switch(command)
   {
    case 1:
    case 2: for (int j = 0; j < counter; j++) {int rowX = xx; for (int k = 0; k < times; k++) {GameEngine.graphics.drawRegion(this.image, screenX, screenY, width, height, transform, rowX, yy, 0);rowX += width;}yy += height;}break;
    // The first pair is passed as the arc sizes and the second pair, less one, as the outline
    // size.
    case 3: GameEngine.graphics.drawRoundRect(xx, yy, screenX - 1, screenY - 1, width, height);break;
    case 4: GameEngine.graphics.fillRoundRect(xx, yy, screenX, screenY, width, height);break;
    case 5: offsetX = screenX;offsetY = screenY;break;
    // Masking screenY keeps its sign bits out of the high half, so 0x00FF and 0x0100 give the
    // color 0xFF0100.
    case 6: GameEngine.graphics.setColor(screenX << 16 | screenY & 0x0000FFFF);
   }
  }
  GameEngine.graphics.setColor(color);
 }
}
