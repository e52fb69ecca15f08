/*
 * Static helpers for a MIDP user interface built around one shared small system font, one Random
 * and a two-colour palette. They wrap and draw text with inline colour codes, read resources and a
 * single-record store, patch a PNG palette and fix its checksum through Crc32, draw digit strips,
 * scroll bars and bar charts, and ease or clamp values. A sine table is also built when the class
 * loads. Drawing helpers bracket their clip changes with saveClip and restoreClip, so the caller's
 * clip is left as it was.
 */
package app.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class UiUtils {

    /**
     * Face 0, style 0, size 8 are MIDP's system face, plain style and small size. drawWrappedText
     * and countLines measure with this font.
     */
    public static final Font defaultFont;

    /**
     * drawWrappedText uses this as the vertical step between wrapped lines.
     */
    public static final int lineHeight;

    private static Random random;

    /**
     * '@' followed by a digit d in drawWrappedText selects entry d, so only as many digits as
     * there are entries count as codes.
     */
    private static int[] palette;
    /* Fixed-point sine table, scaled by 1024, one entry per degree */
    private static short[] sineTable;
    private static int circleSteps;
    private static int halfCircle;

    static {
        defaultFont = Font.getFont(0, 0, 8);
        lineHeight = defaultFont.getHeight();
        random = new Random();
        palette = new int[]{0xFF0000, 0xFF00};
        sineTable = null;
        circleSteps = 360;
        halfCircle = 0;
        halfCircle = circleSteps >> 1;
        sineTable = new short[circleSteps];
        int divisor;
        // With integer division, 360*10000/2/31415 comes out as 57, close to degrees per radian.
        // The starting velocity is that divisor scaled by 1024.
        int velocity = (divisor = circleSteps * 10000 / 2 / 31415) * 1024;
        int position = 0;
        int angle = 0;
        while (angle < 360) {
            // Integer oscillator: each step stores position/divisor, subtracts that value from
            // velocity, then advances position by velocity/divisor. This traces a sine curve
            // without floating point.
            int value = position / divisor;
            (sineTable)[angle] = (short) value;
            velocity -= value;
            position += velocity / divisor;
            ++angle;
        }

        (sineTable)[180] = 0;
        (sineTable)[270] = -1024;
    }

    public UiUtils() {
        super();
    }

    /**
     * Breaks s into lines that fit maxWidth, charging each character its font width plus one pixel
     * of spacing; a null s or font yields one line holding an error text. Example with maxWidth 10
     * and characters 4 wide (5 with spacing): "abc" reaches 5, then 10 (allowed), then 15. A break
     * goes in before 'c', giving {"ab", "c"}.
     */
    public static String[] splitText(String s, Font font, int maxWidth) {
        if (s != null && font != null) {
        }
        else {
            return new String[]{"BUG split: " + s};
        }

        StringBuffer buffer2 = new StringBuffer();
        int lineWidth = 0;
        int lineCount = 0;
        int index = 0;
        while (index < s.length()) {
            char ch = s.charAt(index);
            buffer2.append(ch);
            // An explicit newline is kept in the buffer and starts a new line of zero width.
            if (ch == 10) {
                ++lineCount;
                lineWidth = 0;
            }
            else {
                lineWidth += font.charWidth(ch) + 1;
                if (lineWidth > maxWidth) {
                    // The break goes just before the character that overflowed, so that character
                    // opens the next line and its width becomes the new line width.
                    buffer2.insert(buffer2.length() - 1, '\n');
                    ++lineCount;
                    lineWidth = font.charWidth(ch) + 1;
                }
            }

            ++index;
        }

        ++lineCount;
        // The closing newline and the extra count make the number of newlines equal the number of
        // lines, so splitLines can fill its array exactly.
        buffer2.append('\n');
        return splitLines(buffer2.toString(), '\n', lineCount);
    }

    /**
     * A lineCount of zero or less makes the method count the lines itself as newlines plus one.
     * Each slot takes the text up to the next newline. Once no newline remains, the rest of the
     * text fills every remaining slot.
     */
    private static String[] splitLines(String text, char separator, int lineCount) {
        if (lineCount <= 0) {
            int num;
            int position = -1;
            for (num = 1; (position = text.indexOf(10, position + 1)) >= 0; ++num) {
            }

            if (num < 0) {
                return new String[]{text};
            }

            lineCount = num;
        }

        String[] array = new String[lineCount];
        int index = 0;
        while (true) {
            if (index >= lineCount) {
                break;
            }

            int newlineIndex;
            if ((newlineIndex = text.indexOf(10)) == -1) {
                array[index] = text;
            }
            else {
                array[index] = text.substring(0, newlineIndex);
                text = text.substring(newlineIndex + 1);
            }

            ++index;
        }

        return array;
    }

    /**
     * An interruption or other failure is printed and the method returns early.
     */
    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Close failures are swallowed so that callers can use this in finally blocks.
     */
    public static void closeInput(InputStream input) {
        if (input == null) {
            return;
        }

        try {
            input.close();
        }
        catch (Exception e) {
        }
    }

    /**
     * Every exception is swallowed, including the NullPointerException a null stream would raise.
     */
    public static void closeOutput(OutputStream output) {
        try {
            output.close();
        }
        catch (Exception e) {
        }
    }

    /**
     * Returns the whole resource as bytes, or null for a null path, a missing resource or a read
     * error. Class.getResourceAsStream on String's class resolves a path without a leading slash
     * inside the java.lang package, so only an absolute path reaches the application's root.
     */
    public static byte[] readResource(String path) {
        if (path == null) {
            return null;
        }

        InputStream stream;
        byte[] result;
        if ((stream = "".getClass().getResourceAsStream(path)) == null) {
            return null;
        }

        byte[] buffer = new byte[1000];
        int count;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            // The resource is copied in 1000-byte chunks until read reports end of stream.
            while ((count = stream.read(buffer)) != -1) {
                output.write(buffer, 0, count);
            }

            result = output.toByteArray();
        }
        catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        finally {
            closeInput(stream);
            closeOutput(output);
        }

        return result;
    }

    public static void drawImageRegion(Graphics graphics, Image image, int x, int y, int width, int height, int transform, int clipX, int clipY, int anchor) {
        if (image == null) {
            return;
        }

        graphics.drawRegion(image, x, y, width, height, transform, clipX, clipY, anchor);
    }

    /**
     * The comparisons are strict, so rectangles that only share an edge do not overlap. For
     * example, (0,0,10,10) and (10,0,5,5) give false.
     */
    public static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 + w1 > x2 && x1 < x2 + w2 && y1 + h1 > y2 && y1 < y2 + h2) {
            return true;
        }

        return false;
    }

    /**
     * Distance travelled from a to b and then from b to c along one axis.
     */
    public static int pathLength(int a, int b, int c) {
        return Math.abs(a - b) + Math.abs(b - c);
    }

    /**
     * Both arrays hold {x, y, width, height}. Shared edges still count as inside.
     */
    public static boolean rectInside(int[] inner, int[] outer) {
        if (inner[0] >= outer[0] && inner[1] >= outer[1] && inner[0] + inner[2] <= outer[0] + outer[2] && inner[1] + inner[3] <= outer[1] + outer[3]) {
            return true;
        }

        return false;
    }

    /**
     * Returns {x, y, width, height} in the form restoreClip expects.
     */
    public static int[] saveClip(Graphics g) {
        int[] clip = new int[4];
        clip[0] = g.getClipX();
        clip[1] = g.getClipY();
        clip[2] = g.getClipWidth();
        clip[3] = g.getClipHeight();
        return clip;
    }

    public static void restoreClip(Graphics g, int[] clip) {
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * A read failure gives null instead of an exception.
     */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * A blank or null patchPath, or a patch resource that cannot be read, falls back to loading
     * the plain image. A missing image resource gives null.
     */
    public static Image loadPatchedImage(String path, String patchPath) {
        if (patchPath != null && patchPath.trim().length() != 0) {
            byte[] patch;
            if ((patch = UiUtils.readResource(patchPath)) == null) {
                return UiUtils.loadImage(path);
            }

            byte[] image;
            if ((image = UiUtils.readResource(path)) == null) {
                return null;
            }

            return applyPatch(image, patch);
        }

        return UiUtils.loadImage(path);
    }

    /* Overwrites the PLTE chunk data of a PNG with the patch and recomputes the chunk CRC. */
    public static Image applyPatch(byte[] imageData, byte[] patchData) {
        // The search and the patch write into imageData itself, because data and image are the
        // same array reference.
        if (imageData == null || patchData == null) {
            return null;
        }

        byte[] image = imageData;
        byte[] patch = patchData;
        int[] chunk = null;
        if (imageData != null && patch != null) {
            byte[] data = image;
            int index;
            if (image != null) {
                search:
                for (index = 0; true; ++index) {
                    if (index >= data.length) {
                        break;
                    }

                    // This looks for the four bytes of the chunk type "PLTE". The four bytes
                    // before it are the chunk's big-endian data length, and its data starts right
                    // after the type.
                    if (data[index] == 80) {
                        int probe = index + 1;
                        if (data[probe] == 76) {
                            probe = index + 2;
                            if (data[probe] == 84) {
                                probe = index + 3;
                                if (data[probe] == 69) {
                                    probe = index - 4;
                                    probe = ((data[probe] & 255) << 24 | (data[(index - 3)] & 255) << 16 | (data[(index - 2)] & 255) << 8 | (data[(index - 1)] & 255));
                                    // chunk holds {offset of the chunk data, declared data
                                    // length}.
                                    chunk = (new int[]{index + 4, probe});
                                    break search;
                                }
                            }
                        }
                    }
                }
            }

            if (chunk != null) {
                // The patch overwrites the palette data from its first byte, so the patch length
                // decides how many bytes change.
                System.arraycopy(patch, 0, data, chunk[0], patch.length);
                // The checksum covers the four type bytes plus the declared data length, and is
                // written big-endian right after the data, where PNG keeps a chunk's CRC.
                int crc = Crc32.crc32(data, chunk[0] - 4, chunk[1] + 4);
                data[chunk[0] + chunk[1]] = ((byte) (crc >> 24));
                data[chunk[0] + chunk[1] + 1] = ((byte) (crc >> 16));
                data[chunk[0] + chunk[1] + 2] = ((byte) (crc >> 8));
                data[chunk[0] + chunk[1] + 3] = ((byte) crc);
            }
        }

        // When no PLTE chunk is found, the bytes are decoded unchanged.
        return Image.createImage(imageData, 0, imageData.length);
    }

    /**
     * This maps a signed byte value to 0..255; for example -1 becomes 255. Non-negative input is
     * returned as is.
     */
    public static int toUnsigned(int i) {
        if (i < 0) {
            i += 256;
        }

        return i;
    }

    public static short toUnsigned(byte b) {
        return ((short) (b >= 0 ? b : b + 256));
    }

    /**
     * Only the low eight bits are kept and then read as two's complement. For example, 200 becomes
     * -56 and 300 becomes 44.
     */
    public static byte toSignedByte(int i) {
        if ((i &= 255) > 127) {
            i = -(256 - i);
        }

        return (byte) i;
    }

    /* Draws a number using an image strip of the digits 0-9. */
    public static void drawNumber(Graphics g, Image img, int number, int x, int y) {
        // The strip must hold the ten digits side by side in equal widths, with digit d starting
        // at d*digitWidth.
        if (img != null) {
            int digitWidth = img.getWidth();
            int radix = 10;
            digitWidth /= radix;
            int digitCount = 1;
            int remaining;
            // The digit count comes from repeated division, so 0 still counts as one digit.
            for (remaining = number; (remaining /= radix) != 0; ++digitCount) {
            }

            int[] clip = saveClip(g);
            int i = 0;
            while (i < digitCount) {
                int digit = number % 10;
                number /= 10;
                int[] digitClip = saveClip(g);
                // Digits are drawn from the right. Slot i from the right is clipped, and the strip
                // is shifted left by digit*digitWidth so only that digit shows. For 42 with
                // 6-pixel digits, the 2 goes in the slot at x+6 with the strip drawn at x-6.
                // Anchor 20 is TOP|LEFT.
                g.clipRect(x + digitCount * digitWidth - (i + 1) * digitWidth, y, digitWidth, img.getHeight());
                g.drawImage(img, x + digitCount * digitWidth - (i + 1) * digitWidth - digit * digitWidth, y, 20);
                restoreClip(g, digitClip);
                ++i;
            }

            restoreClip(g, clip);
        }
    }

    /**
     * Returns 0..|range|-1. A range of 0 returns 0 because the remainder would divide by zero.
     */
    public static int randomNonNegative(int range) {
        if (range == 0) {
            return 0;
        }

        return Math.abs(UiUtils.random.nextInt() % range);
    }

    /**
     * Keeps the sign of the random remainder, so the result lies between -(|range|-1) and
     * |range|-1.
     */
    public static int randomSigned(int range) {
        if (range == 0) {
            return 0;
        }

        return UiUtils.random.nextInt() % range;
    }

    /**
     * The array must be sorted ascending. The method returns the index of a matching entry, or -1
     * when the value is absent or the array is null.
     */
    public static int binarySearch(short[] sortedArray, int value) {
        if (sortedArray == null) {
            return -1;
        }

        int low = 0;
        int high = sortedArray.length - 1;
        int targetIndex = 0;
        while (low <= high) {
            targetIndex = (low + high) / 2;
            if (sortedArray[targetIndex] == value) {
                return targetIndex;
            }

            if (sortedArray[targetIndex] < (value)) {
                low = targetIndex + 1;
            }
            else {
                high = targetIndex - 1;
            }
        }
        return -1;
    }

    /**
     * Expected format: a big-endian short count followed by that many DataInputStream UTF strings.
     * A missing resource, a count of zero or less, or a read error gives null. Closing both the
     * stream and its wrapper is harmless because closeInput swallows errors.
     */
    public static String[] readStringArray(String path) {
        InputStream stream = null;
        DataInputStream input = null;
        try {
            if ((stream = "".getClass().getResourceAsStream(path)) != null) {
                input = new DataInputStream(stream);
                short count;
                if ((count = input.readShort()) > 0) {
                    String[] strings = new String[count];
                    int i = 0;
                    while (i < count) {
                        strings[i] = input.readUTF();
                        ++i;
                    }

                    return strings;
                }
            }
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            closeInput(stream);
            closeInput(input);
        }
    }

    public static String readRandomString(String path) {
        InputStream stream = null;
        DataInputStream input = null;
        try {
            if ((stream = "".getClass().getResourceAsStream(path)) != null) {
                input = new DataInputStream(stream);
                short count;
                if ((count = input.readShort()) > 0) {
                    // The index is chosen before reading, and strings are read in order until it
                    // is reached. The rest of the resource is never read.
                    int chosen = UiUtils.randomNonNegative(count);
                    int i = 0;
                    while (i < count) {
                        String line = input.readUTF();
                        if (i == chosen) {
                            return line;
                        }

                        ++i;
                    }

                    return null;
                }
            }
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            closeInput(stream);
            closeInput(input);
        }
    }

    /**
     * Joins every string of the resource with "\n" between them and no trailing newline.
     */
    public static String readText(String path) {
        InputStream stream = null;
        DataInputStream input = null;
        try {
            if ((stream = "".getClass().getResourceAsStream(path)) != null) {
                input = new DataInputStream(stream);
                short count;
                if ((count = input.readShort()) > 0) {
                    StringBuffer buffer = new StringBuffer();
                    int i = 0;
                    while (i < count) {
                        buffer.append(input.readUTF());
                        if (i != count - 1) {
                            buffer.append("\n");
                        }

                        ++i;
                    }

                    return buffer.toString();
                }
            }
            return null;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        finally {
            closeInput(stream);
            closeInput(input);
        }
    }

    /* Returns whether the data was written. */
    public static boolean saveRecord(String name, byte[] data) {
        if (data == null) {
            return false;
        }

        RecordStore store = null;
        try {
            int numRecords = (store = (RecordStore.openRecordStore(name, true))).getNumRecords();
            // In a new, empty record store the first added record gets id 1. Every later save
            // overwrites record 1.
            if (numRecords == 0) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(1, data, 0, data.length);
            }

            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            closeStore(store);
        }
    }

    private static void closeStore(RecordStore store) {
        if (store == null) {
            return;
        }

        try {
            store.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opening with create set to false makes a missing store throw, so it yields null just like a
     * missing record does.
     */
    public static byte[] loadRecord(String name) {
        RecordStore store = null;
        try {
            return (store = (RecordStore.openRecordStore(name, false))).getRecord(1);
        }
        catch (Exception e) {
            return null;
        }
        finally {
            closeStore(store);
        }
    }

    /**
     * This moves current by |amount| toward target without passing it. For example, 7 toward 5 by
     * 3 gives 4, which is clamped to 5. When current already equals target it is returned
     * unchanged.
     */
    public static int stepToward(int current, int target, int amount) {
        amount = Math.abs(amount);
        if (current > target) {
            current -= amount;
            if (current < target) {
                current = target;
            }
        }
        else if (current < target) {
            current += amount;
            if (current > target) {
                current = target;
            }
        }

        return current;
    }

    /**
     * Halves the remaining gap while it is more than 2, then snaps to target. Example 0 toward 10:
     * 5, 7, 8, 10.
     */
    public static int easeToward(int current, int target) {
        int inc = 0;
        if (current != target && Math.abs(inc = target - current) > 2) {
            return current + inc / 2;
        }

        return target;
    }

    /**
     * Eases each axis on its own and returns {x, y}.
     */
    public static int[] easePoint(int currentX, int currentY, int targetX, int targetY) {
        return new int[]{UiUtils.easeToward(currentX, targetX), UiUtils.easeToward(currentY, targetY)};
    }

    /* '@' followed by a digit selects a palette colour, '#' restores the base colour. */
    public static final int drawWrappedText(Graphics g, String text, int maxWidth, int startX, int startY, int color) {
        if (text == null) {
            return -1;
        }

        int x = 0;
        int line = 0;
        String plainText;
        if (text == null) {
            plainText = null;
        }
        else {
            // The first pass strips the markup so that the width measurement counts only visible
            // characters.
            StringBuffer buffer = new StringBuffer();
            for (int i = 0; i < text.length(); i++) {
                char ch;
                if ((ch = text.charAt(i)) == 64) {
                    char next;
                    if (i + 1 < text.length() && (next = text.charAt(i + 1)) >= 48 && next <= 57 && next - 48 < ((UiUtils.palette)).length) {
                        ++i;
                        continue;
                    }
                }
                else if (ch == 35) {
                    continue;
                }

                buffer.append(ch);
            }

            plainText = buffer.toString();
        }

        // Text narrower than maxWidth, measured as one line, is shifted right to be centred in
        // that width.
        if (UiUtils.defaultFont.stringWidth(plainText) < maxWidth) {
            startX += maxWidth / 2 - UiUtils.defaultFont.stringWidth(plainText) / 2;
        }

        g.setColor(color);
        for (int i = 0; i < text.length(); i++) {
            char ch;
            if ((ch = text.charAt(i)) == 64) {
                char next;
                if (i + 1 < text.length() && (next = text.charAt(i + 1)) >= 48 && next <= 57 && next - 48 < ((UiUtils.palette)).length) {
                    g.setColor((UiUtils.palette)[next - 48]);
                    ++i;
                    continue;
                }
            }
            else if (ch == 35) {
                g.setColor(color);
                continue;
            }

            if (ch == 10) {
                x = 0;
                ++line;
            }
            else {
                // A character that would cross maxWidth starts a new line at the left edge. Text
                // never breaks at word boundaries.
                if (x + UiUtils.defaultFont.charWidth(ch) > maxWidth) {
                    x = 0;
                    ++line;
                    g.drawChar(ch, startX, startY + UiUtils.lineHeight * line, 20);
                }
                else {
                    g.drawChar(ch, startX + x, startY + UiUtils.lineHeight * line, 20);
                }

                x += UiUtils.defaultFont.charWidth(ch);
            }
        }

        return line + 1;
    }

    /**
     * total must not be zero. The thumb starts (trackLength-2)*scrollPos/total pixels down and is
     * (trackLength-2)*visible/total long. With trackLength 102, total 50, visible 10 and scrollPos
     * 20, it starts 40 pixels down and is 20 long. The icon is drawn above the track with anchor
     * 36 (BOTTOM|LEFT), then below it rotated 180 degrees (transform 3).
     */
    public static void drawBarWithIcon(Graphics g, Image icon, int total, int scrollPos, int visible, int x, int y, int trackLength) {
        g.setColor(4276520);
        g.fillRect(x + 1, y, 2, trackLength);
        g.setColor(9607262);
        g.fillRect(x + 3, y, 2, trackLength);
        g.setColor(5523743);
        g.drawRect(x, y, 5, trackLength);
        scrollPos = (trackLength - 2) * scrollPos / total;
        total = (trackLength - 2) * visible / total;
        g.setColor(7564371);
        g.fillRect(x + 1, y + 1 + scrollPos, 2, total);
        g.setColor(16777215);
        g.fillRect(x + 3, y + 1 + scrollPos, 2, total);
        if (icon != null) {
            g.drawImage(icon, x, y, 36);
            UiUtils.drawImageRegion(g, icon, 0, 0, icon.getWidth(), icon.getHeight(), 3, x, y + trackLength, 20);
        }
    }

    /**
     * This is drawBarWithIcon without the icons. total must not be zero.
     */
    public static void drawBar(Graphics g, int total, int scrollPos, int visible, int x, int y, int trackLength) {
        g.setColor(4276520);
        g.fillRect(x + 1, y, 2, trackLength);
        g.setColor(9607262);
        g.fillRect(x + 3, y, 2, trackLength);
        g.setColor(5523743);
        g.drawRect(x, y, 5, trackLength);
        scrollPos = (trackLength - 2) * scrollPos / total;
        total = (trackLength - 2) * visible / total;
        g.setColor(7564371);
        g.fillRect(x + 1, y + 1 + scrollPos, 2, total);
        g.setColor(16777215);
        g.fillRect(x + 3, y + 1 + scrollPos, 2, total);
    }

    /**
     * Returns 0 for null text and at least 1 otherwise. Markup characters are measured like any
     * other character here.
     */
    public static int countLines(String text, int maxLineWidth) {
        if (text == null) {
            return 0;
        }

        int lines = 0;
        int x = 0;
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);
            // As drawWrappedText: a newline starts a line, and a wrapped char begins the next one.
            if (ch == 10) {
                x = 0;
                ++lines;
            }
            else if (x + UiUtils.defaultFont.charWidth(ch) > maxLineWidth) {
                x = UiUtils.defaultFont.charWidth(ch);
                ++lines;
            }
            else {
                x += UiUtils.defaultFont.charWidth(ch);
            }

            ++i;
        }

        return lines + 1;
    }

    /**
     * Adds delta, then clamps into minValue..maxValue. The upper bound is checked first.
     */
    public static int addClamped(int value, int delta, int maxValue, int minValue) {
        value += delta;
        if (value > maxValue) {
            value = maxValue;
        }
        else if (value < minValue) {
            value = minValue;
        }

        return value;
    }

    /**
     * Clamps value into minValue..maxValue by adding it to zero.
     */
    public static int clampToMax(int value, int maxValue, int minValue) {
        return UiUtils.addClamped(0, value, maxValue, minValue);
    }

    /**
     * Pairs 0 with 2, 1 with 3, 4 with 5 and 6 with 7. Any other value gives 0.
     */
    public static int oppositeDirection(int direction) {
        switch(direction) {
            case 0: {
                return 2;
            }
            case 1: {
                return 3;
            }
            case 2: {
                return 0;
            }
            case 3: {
                return 1;
            }
            case 4: {
                return 5;
            }
            case 5: {
                return 4;
            }
            case 6: {
                return 7;
            }
            case 7: {
                return 6;
            }
        }

        return 0;
    }

    /**
     * Each colour draws one outline inset by its index on every side, so colors[0] is outermost.
     * The -1 is there because drawRect covers width+1 pixels.
     */
    public static final void drawNestedRects(Graphics g, int[] colors, int startX, int startY, int width, int height) {
        if (colors == null) {
            return;
        }

        int i = 0;
        while (i < colors.length) {
            g.setColor(colors[i]);
            g.drawRect(startX + i, startY + i, width - 1 - i * 2, height - 1 - i * 2);
            ++i;
        }
    }

    /**
     * The background is one row taller than the colour count on each side. value is a percentage
     * clamped to 100. Zero or less draws only the background, and each colour fills one horizontal
     * row.
     */
    public static void drawBarChart(Graphics g, int width, int startX, int startY, int value, int[] colorLevels) {
        if (colorLevels == null) {
            return;
        }

        g.setColor(3739672);
        g.fillRect(startX, startY, width, colorLevels.length + 2);
        if (value <= 0) {
            return;
        }

        if (value > 100) {
            value = 100;
        }

        // The percentage is scaled to the inner width. For example, width 52 and value 50 give 25,
        // so rows run from startX+1 to startX+25.
        value = (width - 2) * value / 100;
        int i = 0;
        while (i < colorLevels.length) {
            g.setColor(colorLevels[i]);
            g.drawLine(startX + 1, startY + 1 + i, startX + value, startY + 1 + i);
            ++i;
        }
    }

    /**
     * Formats the current local time as "M/D HH:MM", for example "3/7 09:05". The month gets +1
     * because Calendar.MONTH counts from zero, and the day is not padded.
     */
    public static String currentTimeString() {
        StringBuffer sb = new StringBuffer();
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        sb.append(cal.get(Calendar.MONTH) + 1);
        sb.append('/');
        sb.append(cal.get(Calendar.DATE));
        sb.append(' ');
        int field = cal.get(Calendar.HOUR_OF_DAY);
        sb.append((field < 10) ? "0" : "");
        sb.append(field);
        field = cal.get(Calendar.MINUTE);
        sb.append(':');
        sb.append((field < 10) ? "0" : "");
        sb.append(field);
        return sb.toString();
    }

    /**
     * Null arguments are ignored. A ConnectionNotFoundException from the platform is swallowed, so
     * the caller gets no signal that the request failed.
     */
    public static void requestUrl(MIDlet midlet, String url) {
        if (midlet == null || url == null) {
            return;
        }

        try {
            midlet.platformRequest(url);
        }
        catch (ConnectionNotFoundException e) {
        }
    }
}
