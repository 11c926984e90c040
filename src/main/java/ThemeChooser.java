/**
 * Stores one theme's settings: up to ten image files with matching indices, win text offset and
 * colour, music and sound ids, and a kind. displayName matches six names case-insensitively to
 * text from GameEngine.getText and returns the stored name for any other.
 */
final class ThemeChooser {
  int[] indices = new int[10];
  CompactString[] imageFiles = new CompactString[10];
  int count = 0;
  int winTextOffsetY;
  int winFontColor;
  int music;
  int winSound;
  int loseSound;
  int kind;
  CompactString themeName;

  ThemeChooser(int kind) {
    this.kind = kind;
  }

  public final CompactString displayName() {
    CompactString name = themeName;
    String key = name.toString().toLowerCase();

    if (key.equals("crimson")) {
      return GameEngine.getText(174);
    } else if (key.equals("emerald")) {
      return GameEngine.getText(175);
    } else if (key.equals("ocean")) {
      return GameEngine.getText(176);
    } else if (key.equals("nile")) {
      return GameEngine.getText(177);
    } else if (key.equals("hollywood")) {
      return GameEngine.getText(178);
    } else if (key.equals("beach city")) {
      return GameEngine.getText(179);
    } else {
      return name;
    }
  }
}
