/*
 * Provides multi-tap keypad text entry, plus a standalone decoder for HTML entities. handleKey is
 * the entry point: inputMode 2 types digits only, and inputMode 0 adds multi-tap letters, '#' case
 * cycling and a '*' symbol panel; any other mode consumes no key. A letter press becomes a pending
 * character that further presses of the same key cycle through. It is appended when tick counts it
 * down, or when '*', a different keypad key or an unhandled key is pressed. Each text change goes
 * through setText, and moving up or down in the panel relies on columns, which paintPanel sets.
 */
package app.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class T9TextInput
{
    String text;
    /**
     * 0 is text mode and 2 is digit-only mode; handleKey ignores any other value.
     */
    private int inputMode;
    /**
     * 0 types digits, 1 lower-case letters, 2 upper-case letters; only text mode starts at 1.
     */
    protected int caseMode;
    boolean panelOpen;
    private int symbolIndex;
    private int lastKey;
    private int charIndex;
    /**
     * Frames left before the pending letter commits; 0 means no letter is pending.
     */
    private int pendingTicks;
    /**
     * Symbols per panel row, computed from the screen width in paintPanel and read by the Up and
     * Down cases.
     */
    private int columns;
    private int rowCount;
    private char[][] keyTable;
    private char[] symbols;
    private String okLabel;
    private String altLabel;
    int maxLength;
    
    public T9TextInput() {
        super();
    }
    
    /**
     * Decodes entities and collapses whitespace. Named entities match letters in any case but need
     * the ';', e.g. "&AMP;" gives "&". Numeric forms: "&#65;", "&#x41;" and "&#o101;" all give
     * "A". Unknown names keep the '&' and the text after it.
     */
    public static String unescapeHtml(String substring) {
        // Null input gives null output.
        if (substring == null) {
            substring = null;
        }
        else {
            // state: 0 plain text, 1 after '&', 2 after "&#", 3 hex, 4 decimal, 5 octal, 6 collapsing whitespace
            int n = 0;
            final StringBuffer sb = new StringBuffer();
            final char[] charArray = substring.toCharArray();
            // length accumulates the code of a numeric reference and n2 counts its digits, so the
            // digit count can be capped; both are reset on each "&#".
            int length = 0;
            int n2 = 0;
            for (int i = 0; i < charArray.length; ++i) {
                switch (n) {
                    case 0: {
                        switch (charArray[i]) {
                            case '\r':
                            case '\n':
                            case ' ':
                            case '\t': {
                                // A whitespace run becomes one space, and state 6 skips the rest
                                // of the run, e.g. "a \r\n b" gives "a b".
                                sb.append(' ');
                                n = 6;
                                break;
                            }
                            case '&': {
                                // The '&' is not written yet; state 1 decides whether it starts an
                                // entity.
                                n = 1;
                                break;
                            }
                            default: {
                                sb.append(charArray[i]);
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        if (charArray[i] == '#') {
                            n2 = 0;
                            length = 0;
                            n = 2;
                            break;
                        }
                        // Each name test first checks that enough chars remain, so the lookahead
                        // stays inside the array. i then skips to the ';', and the loop's ++i
                        // moves past it; e.g. for "&amp;x", i goes from 1 to 4, and 'x' at 5 is
                        // read next in state 0.
                        if (i + 4 <= charArray.length && (charArray[i] == 'a' || charArray[i] == 'A') && (charArray[i + 1] == 'm' || charArray[i + 1] == 'M') && (charArray[i + 2] == 'p' || charArray[i + 2] == 'P') && charArray[i + 3] == ';') {
                            sb.append("&");
                            i += 3;
                        }
                        else if (i + 3 <= charArray.length && (charArray[i] == 'l' || charArray[i] == 'L') && (charArray[i + 1] == 't' || charArray[i + 1] == 'T') && charArray[i + 2] == ';') {
                            sb.append("<");
                            i += 2;
                        }
                        else if (i + 3 <= charArray.length && (charArray[i] == 'g' || charArray[i] == 'G') && (charArray[i + 1] == 't' || charArray[i + 1] == 'T') && charArray[i + 2] == ';') {
                            sb.append(">");
                            i += 2;
                        }
                        else if (i + 5 <= charArray.length && (charArray[i] == 'a' || charArray[i] == 'A') && (charArray[i + 1] == 'p' || charArray[i + 1] == 'P') && (charArray[i + 2] == 'o' || charArray[i + 2] == 'O') && (charArray[i + 3] == 's' || charArray[i + 3] == 'S') && charArray[i + 4] == ';') {
                            sb.append("\'");
                            i += 4;
                        }
                        else if (i + 5 <= charArray.length && (charArray[i] == 'q' || charArray[i] == 'Q') && (charArray[i + 1] == 'u' || charArray[i + 1] == 'U') && (charArray[i + 2] == 'o' || charArray[i + 2] == 'O') && (charArray[i + 3] == 't' || charArray[i + 3] == 'T') && charArray[i + 4] == ';') {
                            sb.append("\"");
                            i += 4;
                        }
                        else if (i + 5 <= charArray.length && (charArray[i] == 'n' || charArray[i] == 'N') && (charArray[i + 1] == 'b' || charArray[i + 1] == 'B') && (charArray[i + 2] == 's' || charArray[i + 2] == 'S') && (charArray[i + 3] == 'p' || charArray[i + 3] == 'P') && charArray[i + 4] == ';') {
                            sb.append(" ");
                            i += 4;
                        }
                        else {
                            // No known name matched, so the '&' at i-1 and the current char are
                            // written as they are and decoding resumes in plain text, e.g. "&x"
                            // stays "&x".
                            sb.append(charArray[i - 1]);
                            sb.append(charArray[i]);
                        }
                        n = 0;
                        break;
                    }
                    case 2: {
                        if (charArray[i] == 'x' || charArray[i] == 'X') {
                            n = 3;
                            break;
                        }
                        if (charArray[i] == 'o' || charArray[i] == 'O') {
                            n = 5;
                            break;
                        }
                        if (charArray[i] <= '9' && charArray[i] >= '0') {
                            // A digit right after "&#" starts a decimal reference; i is stepped
                            // back so that state 4 reads this digit as its first.
                            i--;
                            n = 4;
                            break;
                        }
                        // "&#" before anything else is kept as text, as an unknown name is.
                        sb.append("&#").append(charArray[i]);
                        n = 0;
                        break;
                    }
                    case 3: {
                        // At most four hex digits are taken. A fifth digit fails every test and is
                        // written literally, ending the reference, e.g. "&#x12345;" gives "5;".
                        // "&#x41;" gives 4*16+1 = 65, 'A'.
                        if (charArray[i] <= '9' && charArray[i] >= '0' && n2++ < 4) {
                            length = (length << 4) + (charArray[i] - '0');
                            break;
                        }
                        if (charArray[i] <= 'F' && charArray[i] >= 'A' && n2++ < 4) {
                            length = (length << 4) + (charArray[i] - 'A' + 10);
                            break;
                        }
                        if (charArray[i] <= 'f' && charArray[i] >= 'a' && n2++ < 4) {
                            length = (length << 4) + (charArray[i] - 'a' + 10);
                            break;
                        }
                        if (charArray[i] == ';') {
                            // Four hex digits top out at 0xFFFF = 65535, so this check passes for
                            // every hex value.
                            if (length <= 65535) {
                                sb.append((char)length);
                            }
                            n = 0;
                            break;
                        }
                        // Any other char ends the reference, drops the partial value and keeps
                        // that char, e.g. "&#x41z" gives "z".
                        sb.append(charArray[i]);
                        n = 0;
                        break;
                    }
                    case 5: {
                        if (charArray[i] <= '7' && charArray[i] >= '0' && n2++ < 8) {
                            length = (length << 3) + (charArray[i] - '0');
                            break;
                        }
                        if (charArray[i] == ';') {
                            // Eight octal digits can reach 16777215, so values over 65535 are
                            // dropped, e.g. "&#o200000;" (65536) writes nothing.
                            if (length <= 65535) {
                                sb.append((char)length);
                            }
                            n = 0;
                            break;
                        }
                        sb.append(charArray[i]);
                        n = 0;
                        break;
                    }
                    case 4: {
                        // Up to five decimal digits give at most 99999; "&#65535;" writes U+FFFF,
                        // while "&#70000;" writes nothing.
                        if (charArray[i] <= '9' && charArray[i] >= '0' && n2++ < 5) {
                            length = length * 10 + (charArray[i] - '0');
                            break;
                        }
                        if (charArray[i] == ';') {
                            if (length <= 65535) {
                                sb.append((char)length);
                            }
                            n = 0;
                            break;
                        }
                        sb.append(charArray[i]);
                        n = 0;
                        break;
                    }
                    case 6: {
                        switch (charArray[i]) {
                            case '\n':
                            case '\r':
                            case ' ':
                            case '\t': {
                                break;
                            }
                            default: {
                                // At the first non-whitespace char, i is stepped back so that
                                // state 0 handles it, which lets an '&' right after whitespace
                                // still start an entity.
                                n = 0;
                                --i;
                                break;
                            }
                        }
                        break;
                    }
                }
            }
            // No pending state is flushed after the loop, so a trailing "&" or a reference left
            // without ';' adds nothing.
            substring = sb.toString();
        }
        return substring;
    }
    
    public T9TextInput(final int inputMode, final int maxLength) {
        super();
        text = "";
        panelOpen = false;
        symbolIndex = 0;
        // Row i holds the key code for digit i at [0], which equals the ASCII digit as Canvas
        // KEY_NUM codes do. Next come the chars that key types: [1] is the digit itself, used in
        // caseMode 0, followed by the letters or symbols that multi-tap cycles through.
        keyTable = new char[][] { { '0', '0', '+', '-', '=', '_', '*', '/', '\\', '|', ',', '.', '?', ':', ';', '\'', '\"', '<', '>', '[', ']', '{', '}', '`' }, { '1', '1', ' ', '#', '~', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')' }, { '2', '2', 'a', 'b', 'c' }, { '3', '3', 'd', 'e', 'f' }, { '4', '4', 'g', 'h', 'i' }, { '5', '5', 'j', 'k', 'l' }, { '6', '6', 'm', 'n', 'o' }, { '7', '7', 'p', 'q', 'r', 's' }, { '8', '8', 't', 'u', 'v' }, { '9', '9', 'w', 'x', 'y', 'z' } };
        // Chars offered by the '*' panel, laid out row by row with columns per row; 35 entries.
        symbols = new char[] { ' ', '#', '~', '!', '@', '#', '$', '%', '^', '&', '*', '(', ')', '+', '-', '=', '_', '*', '/', '\\', '|', ',', '.', '?', ':', ';', '\'', '\"', '<', '>', '[', ']', '{', '}', '`' };
        okLabel = "??";
        altLabel = "取消";
        this.maxLength = 12;
        this.inputMode = inputMode;
        this.maxLength = maxLength;
        // Only text mode starts in lower-case letters; digit mode keeps caseMode 0, where every
        // keypad key types its digit.
        if (inputMode == 0) {
            caseMode = 1;
        }
    }
    
    /**
     * Keeps this.text, the InputField and GameScreen.inputText in step; every edit in this class
     * passes through here.
     */
    private void setText(final String text, final InputField inputField) {
        this.text = text;
        inputField.setText(text);
        GameScreen.inputText = text;
    }
    
    /**
     * n is the raw key code and n2 its game action, which the panel cases and the Left test in
     * handleDigitKey use. Returns true when the key was consumed.
     */
    public final boolean handleKey(final int n, final int n2, final InputField inputField) {
        final int numericMode = inputMode == 2 ? 1 : 0;
        final int textMode = inputMode == 0 ? 1 : 0;
        if (numericMode != 0) {
            if (handleDigitKey(n, n2, inputField)) {
                return true;
            }
        }
        else if (textMode != 0) {
            byte b = 0;
            // '*' first commits any pending letter and then toggles the panel. When the text is
            // already full, the key is consumed but the panel stays closed; closing an open panel
            // skips the length check.
            if (n == Canvas.KEY_STAR) {
                if (!panelOpen) {
                    commitPending(inputField);
                    b = 0;
                    if (text.length() >= maxLength) {
                        b = 1;
                    }
                }
                if (b != 0) {
                    return true;
                }
                panelOpen = !panelOpen;
                return true;
            }
            else {
                if (panelOpen) {
                    switch (n2) {
                        case Canvas.UP: {
                            // Moving up from the top row wraps to the same column in the last row
                            // that reaches it. E.g. with 35 symbols and 10 columns: from 3, column
                            // 3 < 35%10 = 5, so it lands on 30+3 = 33; from 7, column 7 >= 5, so
                            // it lands on 20+7 = 27.
                            symbolIndex -= columns;
                            if (symbolIndex < 0) {
                                final int n3 = (symbolIndex + columns) % columns;
                                if (n3 < symbols.length % columns) {
                                    symbolIndex = symbols.length / columns * columns + n3;
                                }
                                else {
                                    symbolIndex = (symbols.length / columns - 1) * columns + n3;
                                }
                            }
                            return true;
                        }
                        case Canvas.LEFT: {
                            // Left and Right step through the symbols in reading order and wrap at
                            // both ends.
                            if (--symbolIndex < 0) {
                                symbolIndex = symbols.length - 1;
                            }
                            return true;
                        }
                        case Canvas.RIGHT: {
                            if (++symbolIndex >= symbols.length) {
                                symbolIndex = 0;
                            }
                            return true;
                        }
                        case Canvas.DOWN: {
                            // Moving down past the end wraps to the top row in the same column,
                            // e.g. 33+10 = 43 >= 35 gives 43%10 = 3.
                            symbolIndex += columns;
                            if (symbolIndex >= symbols.length) {
                                symbolIndex %= columns;
                            }
                            return true;
                        }
                        case Canvas.FIRE: {
                            // selected holds okLabel, so the first branch runs: the highlighted
                            // symbol is appended and the panel closes.
                            final String selected = okLabel;
                            if (panelOpen) {
                                if (selected == okLabel) {
                                    panelOpen = false;
                                    setText(new StringBuffer(String.valueOf(text)).append(symbols[symbolIndex]).toString(), inputField);
                                }
                                else if (selected == altLabel) {
                                    panelOpen = false;
                                }
                            }
                            return true;
                        }
                        default: {
                            // While the panel is open, other keys, digits included, are left
                            // unconsumed for the caller.
                            return false;
                        }
                    }
                }
                if (handleDigitKey(n, n2, inputField)) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Handles '#', delete and the ten keypad keys. Any other key commits the pending letter and
     * returns false.
     */
    private boolean handleDigitKey(final int n, final int n2, final InputField inputField) {
        if (n == Canvas.KEY_POUND && inputMode == 0) {
            // '#' in text mode cycles caseMode 1 (abc) to 2 (ABC) to 0 (123) and back to 1. A
            // pending letter stays pending and takes whatever case is current when it commits.
            if (++caseMode > 2) {
                caseMode = 0;
            }
            return true;
        }
        // Left, unless the key is 4 (whose game action can be LEFT), and the key codes -8, -12 and
        // -12345 delete the last committed char; a pending letter is left as it is.
        if ((n2 == Canvas.LEFT && n != Canvas.KEY_NUM4) || n == -8 || n == -12 || n == -12345) {
            final String text;
            if ((text = this.text).length() > 0) {
                setText(text.substring(0, text.length() - 1), inputField);
            }
            return true;
        }
        int i;
        int index;
        // Finds the keyTable row whose key code equals n; index ends at -1 when no row matches,
        // e.g. KEY_NUM5 (53) gives row 5.
        for (index = (i = 0); i < keyTable.length; ++i) {
            if (keyTable[i][0] == n) {
                index = i;
                break;
            }
            index = -1;
        }
        if (index >= 0) {
            byte b2 = 0;
            // A full text ignores further keypad input but still consumes the key.
            if (text.length() >= maxLength) {
                b2 = 1;
            }
            if (b2 != 0) {
                return true;
            }
            switch (caseMode) {
                case 0: {
                    final char charAt;
                    // Digit mode appends the key's digit at once, with no pending stage.
                    if ((charAt = charAt(index, 0)) >= '0' && charAt <= '9') {
                        setText(new StringBuffer(String.valueOf(text)).append(charAt).toString(), inputField);
                        break;
                    }
                    break;
                }
                case 1:
                case 2: {
                    // pendingTicks > 0 means a letter from an earlier press is still pending.
                    if (pendingTicks > 0) {
                        // same key pressed again: cycle to the next letter on it
                        if (lastKey == index) {
                            // The cycle covers every char after the key code. E.g. for key 2 (row
                            // length 5), charIndex goes 1, 2, 3, 0, 1, showing a, b, c, 2, a. Each
                            // repeat restarts the timeout at 14.
                            charIndex = (charIndex + 1) % (keyTable[lastKey].length - 1);
                            pendingTicks = 14;
                            break;
                        }
                        // A different key commits the old letter first; if that fills the text,
                        // the new press is dropped.
                        commitPending(inputField);
                        b2 = 0;
                        if (text.length() >= maxLength) {
                            b2 = 1;
                        }
                        if (b2 != 0) {
                            return true;
                        }
                    }
                    // Starts a new pending letter at the key's first letter (charIndex 1, e.g. 'a'
                    // for key 2); it is shown by paintCursor but is not part of text until
                    // committed.
                    pendingTicks = 16;
                    lastKey = index;
                    charIndex = 1;
                    break;
                }
            }
            return true;
        }
        commitPending(inputField);
        return false;
    }
    
    /**
     * The letter commits when the count reaches 1, so a first press (16) commits after 15 calls
     * and a repeat press (14) after 13, unless a key commits it sooner.
     */
    public final void tick(final InputField inputField) {
        if (pendingTicks > 0) {
            --pendingTicks;
            if (pendingTicks == 1) {
                commitPending(inputField);
            }
        }
    }
    
    /**
     * Appends the pending letter in the current case and clears the count; it does nothing when no
     * letter is pending.
     */
    private void commitPending(final InputField inputField) {
        if (pendingTicks > 0) {
            pendingTicks = 0;
            setText(new StringBuffer(String.valueOf(text)).append(currentChar()).toString(), inputField);
        }
    }
    
    /**
     * Only a to z are upper-cased, and only in caseMode 2, e.g. 'b' (98) becomes 98-97+65 = 66,
     * 'B'; digits and symbols pass through unchanged.
     */
    private char currentChar() {
        final char charAt = charAt(lastKey, charIndex);
        if (caseMode != 2 || charAt < 'a' || charAt > 'z') {
            return charAt;
        }
        return (char)(charAt - 'a' + 65);
    }
    
    /**
     * n2 is offset by one to skip the key code stored at [0].
     */
    private char charAt(final int n, final int n2) {
        return keyTable[n][n2 + 1];
    }
    
    /**
     * n and n2 are the caret's top-left; n3 sets where the mode badge ends, 2 px past it.
     */
    public final void paintCursor(final Graphics graphics, final int n, final int n2, final int n3) {
        // The caret blinks, shown for 1000 ms out of every 1500 ms.
        if (System.currentTimeMillis() % 1500L < 1000L) {
            graphics.setColor(1397123);
            graphics.drawLine(n, n2, n, n2 + graphics.getFont().getHeight() - 3);
        }
        // The pending letter is drawn highlighted at the caret, since it is not yet in the text.
        if (pendingTicks > 0) {
            final char currentChar = currentChar();
            final Font font = graphics.getFont();
            final int charWidth = font.charWidth(currentChar);
            final int n4 = font.getHeight() + 1;
            graphics.setColor(255);
            graphics.fillRect(n, n2, charWidth, n4);
            graphics.setColor(16777215);
            graphics.drawChar(currentChar, n, n2 + n4 - 2, Graphics.BOTTOM | Graphics.LEFT);
        }
        // Text mode shows a badge naming the current caseMode, placed just below the text line.
        if (inputMode == 0) {
            String s = "abc";
            if (caseMode == 0) {
                s = "123";
            }
            else if (caseMode == 1) {
                s = "abc";
            }
            else if (caseMode == 2) {
                s = "ABC";
            }
            graphics.setColor(16777215);
            final int stringWidth = graphics.getFont().stringWidth(s);
            final int n5 = n3 - stringWidth - 2;
            final int n6 = n2 + graphics.getFont().getHeight() - 1;
            final int n7 = stringWidth + 4;
            final int height = graphics.getFont().getHeight() + 2;
            graphics.fillRoundRect(n5, n6, n7, height, 4, 4);
            graphics.setColor(0);
            graphics.drawRoundRect(n5, n6, n7, height, 4, 4);
            graphics.drawString(s, n5 + 2, n6 + 1, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Also recomputes columns and rowCount, which the navigation keys depend on.
     */
    public final void paintPanel(final Graphics graphics) {
        if (!panelOpen) {
            return;
        }
        // Each cell is square, with a side equal to the larger of the font height and the width of
        // the sample character, each plus 2.
        final int max = Math.max(graphics.getFont().getHeight() + 2, graphics.getFont().charWidth('\u56fd') + 2);
        final int screenWidth = GameController.screenWidth;
        // One column fewer than fits leaves a margin. E.g. width 240 and cell 16 give 240/16-1 =
        // 14 columns and (35+13)/14 = 3 rows.
        columns = screenWidth / max - 1;
        rowCount = (symbols.length + columns - 1) / columns;
        // The height adds one row for the title. The panel is centred horizontally, e.g.
        // (240-14*16)/2 = 8, and ends two cells above the screen bottom.
        final int n = (rowCount + 1) * max;
        final int n2 = (screenWidth - columns * max) / 2;
        final int n3 = GameController.screenHeight - n - (max << 1);
        graphics.setColor(4473924);
        graphics.fillRect(n2, n3, columns * max, n);
        graphics.setColor(8947848);
        graphics.drawRect(n2, n3, columns * max, n);
        graphics.setColor(11184810);
        // The highlight sits at column symbolIndex % columns and row symbolIndex / columns, one
        // row below the title.
        graphics.fillRect(n2 + symbolIndex % columns * max, n3 + max + symbolIndex / columns * max, max, max);
        int n4 = n3;
        // When the panel is taller than the space above it, the title and grid start at y 0, while
        // the background and highlight keep n3.
        if (n3 < 0) {
            n4 = 0;
        }
        graphics.setColor(16777215);
        graphics.drawString("??\u7b26?\u2236", n2 + 5, n4 + 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(8947848);
        for (int i = 0; i <= rowCount; ++i) {
            graphics.drawLine(n2, n4 + max + i * max, n2 + max * columns, n4 + max + i * max);
        }
        for (int j = 0; j <= columns; ++j) {
            graphics.drawLine(n2 + j * max, n4 + max, n2 + j * max, n4 + max + max * rowCount);
        }
        // Vertical padding that centres a glyph in its cell.
        final int n5 = (max - graphics.getFont().getHeight() + 1) / 2;
        graphics.setColor(16777215);
        for (int k = 0; k < rowCount; ++k) {
            for (int l = 0; l < columns; ++l) {
                // The last row may be partial; cells past the last symbol stay empty.
                if (k * columns + l < symbols.length) {
                    graphics.drawChar(symbols[k * columns + l], n2 + l * max + max / 2, n4 + max + k * max + n5, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
    }
}
