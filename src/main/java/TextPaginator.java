/*
 * Breaks a string into lines fitted to width minus 4 pixels, groups them into pages, and draws one
 * page at a time centred vertically. paginate walks the text once. It measures whole words that
 * start with a letter, single other characters, and the markers "/n" for a line break and "/p" for
 * a page break. Each line is recorded as a start and an inclusive end index in lineEnds, and the
 * first line of each page in pageStarts. setFont and setSize recompute the limits and re-run
 * paginate on the stored text. clear drops the text and both arrays, so paginate must run again
 * before drawPage.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPaginator {

    private String text;
    private int textLength;
    private int width;
    private int height;
    private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int linesPerPage;
    private int maxLineWidth;
    private int pageCount;
    /**
     * pageStarts[p] is the index of the first line of page p, so page p holds pageStarts[p + 1] -
     * pageStarts[p] lines.
     */
    private int[] pageStarts;
    /**
     * Holds pairs of character indexes: lineEnds[2k] is where line k starts and lineEnds[2k + 1]
     * is its last character, inclusive. drawPage turns each pair into substring(start, end + 1).
     */
    private int[] lineEnds;
    private int lineWidth;
    private int wordLength;
    private int wordWidth;
    private int position;
    private int lineCount;
    private int lineTotal;
    /**
     * rangeIndex and pageIndex point at the last filled slot of lineEnds and pageStarts. These
     * fields and the others from lineWidth down are working state that paginate resets at its
     * start.
     */
    private int rangeIndex;
    private int pageIndex;

    public TextPaginator() {
        setSize(KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
    }

    public void clear() {
        text = null;
        pageStarts = null;
        lineEnds = null;
    }
    
    private void relayout() {
        maxLineWidth = width - 4;
        // Each line takes the font height plus 2 pixels. With height 128 and a 12-pixel font, this
        // gives 126 / 14 = 9 lines per page.
        linesPerPage = (height - 2) / (font.getHeight() + 2);
        if (text != null) {
            paginate(text);
        }
    }
    
    private void breakLine(int skip) {
        lineCount++;
        lineWidth = 0;
        // With skip 1, the end moves two places back, past a two-character marker. In "ab/ncd",
        // position is 3 at the 'n', so the line ends at index 1 and the next line starts at 4.
        lineEnds[++rangeIndex] = position - (skip << 1);
        lineEnds[++rangeIndex] = position + 1;
        // A page closes only when a line brings the count to exactly linesPerPage. pageStarts then
        // records the running line total as the next page's first line.
        if (lineCount == linesPerPage) {
            pageCount++;
            lineTotal += lineCount;
            pageStarts[++pageIndex] = lineTotal;
            lineCount = 0;
        }
    }

    public void paginate(String text) {
        this.text = text;
        textLength = text.length();
        pageStarts = new int[textLength + 2];
        lineEnds = new int[(textLength << 1) + 1];
        position = 0;
        wordLength = 0;
        wordWidth = 0;
        lineWidth = 0;
        lineCount = 0;
        lineTotal = 0;
        pageIndex = 0;
        rangeIndex = 0;
        pageStarts[pageIndex] = 0;
        lineEnds[rangeIndex] = 0;
        pageCount = 0;
        while (position < textLength) {
            String ch = text.substring(position, position + 1);
            // Single-character strings compare by char code, so any char from 'A' through 'z'
            // starts a word. The word runs until the next space or '/'.
            if (ch.compareTo("A") >= 0 && ch.compareTo("z") <= 0) {
                wordLength = 1;
                while (position + wordLength < textLength && !text.substring(position + wordLength, position + wordLength + 1).equals(" ") && !text.substring(position + wordLength, position + wordLength + 1).equals("/")) {
                    wordLength++;
                }
                wordWidth = font.substringWidth(text, position, wordLength);
                // A word wider than a whole line is laid out letter by letter, breaking wherever
                // the next letter would overflow.
                if (wordWidth > maxLineWidth) {
                    for (int index = 0; index < wordLength; index++) {
                        String letter = text.substring(position, position + 1);
                        wordWidth = font.stringWidth(letter);
                        if (lineWidth + wordWidth > maxLineWidth) {
                            // The letter that overflows opens the next line.
                            position--;
                            breakLine(0);
                            position++;
                            lineWidth = wordWidth;
                        } else {
                            lineWidth += wordWidth;
                        }
                        position++;
                    }
                    continue;
                }
                if (lineWidth + wordWidth > maxLineWidth) {
                    // Steps back so the closed line ends before the word and the new line starts
                    // at its first character, then goes on after the word.
                    position--;
                    breakLine(0);
                    position += wordLength + 1;
                    lineWidth = wordWidth;
                    continue;
                }
                position += wordLength;
                lineWidth += wordWidth;
                continue;
            }
            if (ch.equals("/")) {
                position++;
                if (position < textLength) {
                    String code = text.substring(position, position + 1);
                    if (code.equals("n")) {
                        // A marker at the very end is dropped: position steps back to the '/' and
                        // the loop stops, so the last line ends just before it.
                        if (position == textLength - 1) {
                            position--;
                            break;
                        }
                        breakLine(1);
                    } else if (code.equals("p")) {
                        if (position == textLength - 1) {
                            position--;
                            break;
                        }
                        // Closes the line as breakLine(1) would, then always closes the page, even
                        // if that page holds fewer than linesPerPage lines.
                        lineCount++;
                        lineWidth = 0;
                        lineEnds[++rangeIndex] = position - 2;
                        lineEnds[++rangeIndex] = position + 1;
                        pageCount++;
                        lineTotal += lineCount;
                        pageStarts[++pageIndex] = lineTotal;
                        lineCount = 0;
                    } else {
                        // Any other character after '/' makes the '/' an ordinary character. The
                        // step back here and the position++ below leave the following character
                        // for the next pass.
                        position--;
                        lineWidth += font.stringWidth("/");
                        if (lineWidth >= maxLineWidth) {
                            if (lineWidth > maxLineWidth) {
                                position--;
                            }
                            breakLine(0);
                        }
                    }
                    position++;
                }
                continue;
            }
            lineWidth += font.stringWidth(ch);
            if (lineWidth >= maxLineWidth) {
                // If the character overflows, the line ends before it and position steps back, so
                // the same character is measured again on the new line. An exact fit keeps it on
                // the closing line.
                if (lineWidth > maxLineWidth) {
                    position--;
                }
                breakLine(0);
            }
            position++;
        }
        // The unfinished last line counts as one more line and ends at position - 1. Empty text
        // adds nothing, leaving pageCount at 0.
        if (lineCount != 0 || lineWidth != 0) {
            pageCount++;
            lineTotal += lineCount + 1;
            lineEnds[++rangeIndex] = position - 1;
            pageStarts[++pageIndex] = lineTotal;
        }
    }

    public void setFont(Font font) {
        this.font = font;
        relayout();
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        relayout();
    }

    public int getPageCount() {
        // Empty text still reports one page, and drawPage(0) then draws nothing, because
        // pageStarts[1] - pageStarts[0] is 0.
        return Math.max(1, pageCount);
    }

        public void drawPage(Graphics graphics, int x, int y, int color, int page) {
            graphics.setColor(color);
            graphics.setFont(font);
            // The top offset is half the height left over after the page's lines. With height 128
            // and nine 14-pixel lines, it is (128 - 126) >> 1 = 1.
            for (int line = 0; line < pageStarts[page + 1] - pageStarts[page]; line++) {
                // + binds tighter than <<, so the sum is doubled. Lines are centred vertically
                // within height.
                graphics.drawString(text.substring(lineEnds[line + pageStarts[page] << 1], lineEnds[(line + pageStarts[page] << 1) + 1] + 1), x + 5, y + (height - (pageStarts[page + 1] - pageStarts[page]) * (font.getHeight() + 2) >> 1) + line * (font.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
            }
            // Restores a full screen clip.
            graphics.setClip(0, 0, KeyMapper.SCREEN_WIDTH, KeyMapper.SCREEN_HEIGHT);
        }
}
