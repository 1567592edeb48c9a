package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    private static Font font = Font.getFont(0, 0, 8);
    public static int charsPerLine = 12;
    private static int charWidth = FontLoader.fontSize;
    private static int lineHeight = FontLoader.fontSize;
    private static boolean useCharMode = true;
    private static int lineHeightAlt = font.getHeight() + 2;
    private static int cjkCharWidth = font.charWidth('\u4e00');

    public static int getCharWidth() {
        if (useCharMode) {
            return charWidth;
        }
        return cjkCharWidth;
    }

    public static int getLineHeight() {
        if (useCharMode) {
            return lineHeight;
        }
        return lineHeightAlt;
    }

    public static void drawChar(Graphics g, char c, int x, int y) {
        if (c < '\u0000') {
            return;
        }
        g.setFont(font);
        g.drawChar(c, x, y, 20);
    }

    public static void drawWrapped(Graphics g, String text, int x, int y, int width, int padding, int anchor) {
        if (width <= 0) {
            return;
        }
        int charsPerLine = width / getCharWidth();
        int lineCount = text.length() / charsPerLine + (text.length() % charsPerLine == 0 ? 0 : 1);
        for (int i = 0; i < lineCount; i++) {
            drawSubstring(g, text, i * charsPerLine, charsPerLine, x, y + i * (getCharWidth() + padding), anchor);
        }
    }

    public static void drawSubstring(Graphics g, String text, int start, int length, int x, int y, int anchor) {
        if (!useCharMode) {
            g.setFont(font);
            g.drawSubstring(text, start, length, x, y, anchor);
            return;
        }
        drawAligned(g, text.substring(start, start + length > text.length() ? text.length() : start + length), x, y, anchor);
    }

    public static void drawAligned(Graphics g, String text, int x, int y, int anchor) {
        int xPos;
        int yPos;
        if (!useCharMode) {
            g.setFont(font);
            g.drawString(text, x, y, anchor);
            return;
        }
        if (anchor == 17) {
            xPos = x - measureWidth(text) / 2;
            yPos = y;
        } else if (anchor == 3) {
            xPos = x - measureWidth(text) / 2;
            yPos = y - lineHeight / 2;
        } else if (anchor == 24) {
            xPos = x - measureWidth(text);
            yPos = y;
        } else {
            xPos = x;
            yPos = y;
        }
        int yPos2 = yPos + 1;
        char[] chars = text.toCharArray();
        int penY = yPos2;
        int penX = xPos;
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            int type = 0;
            if (ch == ' ') {
                type = 2;
            } else if (ch == '\r') {
                penY += lineHeight;
                penX = xPos;
                // the character following a carriage return is skipped
                i++;
                type = 2;
            } else {
                drawChar(g, ch, penX, penY);
            }
            if (type == 2) {
                penX += 5;
                continue;
            }
            if (ch <= '\u007f') {
                if (ch >= 'A' && ch <= 'Z' || ch == 'w' || ch == 'M' || ch == '@') {
                    penX += charWidth / 2 + charWidth / 4;
                    continue;
                }
                penX += charWidth / 2;
                continue;
            }
            penX += charWidth;
        }
    }

    public static void drawColored(Graphics g, int color, String text, int x, int y, int anchor) {
        g.setColor(color);
        drawAligned(g, text, x, y, anchor);
    }

    private static int measureWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c;
            if ((c = text.charAt(i)) <= '\u007f') {
                if (c >= 'A' && c <= 'Z' || c == 'w' || c == 'M' || c == '@') {
                    width += charWidth / 2 + charWidth / 4;
                    continue;
                }
                width += charWidth / 2;
                continue;
            }
            width += charWidth;
        }
        width++;
        return width;
    }
}
