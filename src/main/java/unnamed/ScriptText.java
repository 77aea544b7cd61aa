package unnamed;

import java.util.Vector;

/**
 * One line of a cut-scene dialog, as the dialog box shows it. A dialog is entry number name of
 * the text set state * 10 + levelIndex, read with GameEngine.loadTexts and wrapped to the box.
 */
public final class ScriptText {
    /**
     * Text group: 1 is the dialog sets, so level 0's dialogs are text set 10 ("/A").
     */
    private static byte state = 1;
    public final String line;

    private ScriptText(String line) {
        this.line = line;
    }

    public static void setState(byte s) {
        state = s;
    }

    // Width of the text column of the dialog box: the screen less the face and the margins.
    public static int lineWidth() {
        return GameEngine.canvasWidth - 48;
    }

    public static ScriptText[] load(String name, int levelIndex) {
        String[] texts = GameEngine.loadTexts(state * 10 + levelIndex, Integer.parseInt(name), 1);
        Vector lines = new Vector();
        if (texts != null && texts[0] != null) {
            GameEngine.wrapText(texts[0], lines, lineWidth());
        }
        ScriptText[] result = new ScriptText[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new ScriptText((String) lines.elementAt(i));
        }
        return result;
    }
}
