// Stand-in for the app's REST server (see the README): the files it serves (the charges-list PDF,
// the printable migration guide image, the update APK) and the Jalali dates it shows.
package standin;

import date.format.persian.PersianDateFormatter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

final class Docs {
    private Docs() { }

    static final String[] MONTHS = {"Farvardin", "Ordibehesht", "Khordad", "Tir", "Mordad", "Shahrivar",
            "Mehr", "Aban", "Azar", "Dey", "Bahman", "Esfand"};

    /** Gregorian to Jalali: {year, month, day}, as the app converts it. */
    static int[] jalali(LocalDate d) {
        return PersianDateFormatter.toJalali(d.getYear(), d.getMonthValue(), d.getDayOfMonth());
    }

    static String date(LocalDate d) {
        int[] j = jalali(d);
        return String.format("%04d/%02d/%02d", j[0], j[1], j[2]);
    }

    static String dateTime(LocalDateTime t) {
        return date(t.toLocalDate()) + String.format(" %02d:%02d", t.getHour(), t.getMinute());
    }

    static String monthTitle(LocalDate d) {
        int[] j = jalali(d);
        return MONTHS[j[1] - 1] + " " + j[0];
    }

    /** A real PDF (Courier, A4 pages of up to 50 lines) showing the given lines. */
    static byte[] pdf(List<String> lines) {
        List<List<String>> pages = new ArrayList<>();
        for (int i = 0; i < lines.size() || pages.isEmpty(); i += 50)
            pages.add(lines.subList(Math.min(i, lines.size()), Math.min(i + 50, lines.size())));
        int n = pages.size();
        List<String> objs = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int p = 0; p < n; p++)
            kids.append(4 + 2 * p).append(" 0 R ");
        objs.add("<< /Type /Catalog /Pages 2 0 R >>");
        objs.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + n + " >>");
        objs.add("<< /Type /Font /Subtype /Type1 /BaseFont /Courier /Encoding /WinAnsiEncoding >>");
        for (int p = 0; p < n; p++) {
            StringBuilder s = new StringBuilder("BT /F1 10 Tf 14 TL 40 800 Td\n");
            for (String l : pages.get(p))
                s.append('(').append(pdfText(l)).append(") Tj T*\n");
            s.append("ET");
            objs.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * p) + " 0 R >>");
            objs.add("<< /Length " + s.length() + " >>\nstream\n" + s + "\nendstream");
        }
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objs.size()];
        for (int i = 0; i < objs.size(); i++) {
            offsets[i] = out.length();
            out.append(i + 1).append(" 0 obj\n").append(objs.get(i)).append("\nendobj\n");
        }
        int xref = out.length();
        out.append("xref\n0 ").append(objs.size() + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets)
            out.append(String.format("%010d 00000 n \n", o));
        out.append("trailer\n<< /Size ").append(objs.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static String pdfText(String l) {
        StringBuilder b = new StringBuilder();
        for (char c : l.toCharArray()) {
            if (c == '(' || c == ')' || c == '\\')
                b.append('\\').append(c);
            else
                b.append(c >= 32 && c < 127 ? c : '?');
        }
        return b.toString();
    }

    /** The printable migration guide: a JPEG showing the building code in large digits. */
    static byte[] guide(int code) throws IOException {
        String digits = String.valueOf(code);
        BufferedImage img = new BufferedImage(120 + 90 * digits.length(), 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(new Color(0, 120, 90));
        g.fillRect(0, 0, img.getWidth(), 40);
        g.setColor(Color.BLACK);
        // seven segments per digit: a b c d e f g
        int[] seg = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
        for (int i = 0; i < digits.length(); i++) {
            int m = seg[digits.charAt(i) - '0'], x = 60 + 90 * i, y = 90;
            if ((m & 1) != 0) g.fillRect(x, y, 60, 10);
            if ((m & 2) != 0) g.fillRect(x + 50, y, 10, 60);
            if ((m & 4) != 0) g.fillRect(x + 50, y + 60, 10, 60);
            if ((m & 8) != 0) g.fillRect(x, y + 110, 60, 10);
            if ((m & 16) != 0) g.fillRect(x, y + 60, 10, 60);
            if ((m & 32) != 0) g.fillRect(x, y, 10, 60);
            if ((m & 64) != 0) g.fillRect(x, y + 55, 60, 10);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** The update package offered by service/update_link: a zip named .apk. */
    static byte[] apk(int versionCode) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            // The package holds only this text entry, while Android installs an .apk only when it
            // carries an AndroidManifest.xml, so this file can be downloaded and saved but not
            // installed as an update.
            z.putNextEntry(new ZipEntry("META-INF/standin.txt"));
            z.write(("Stand-in update package, version code " + versionCode + "\n").getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
        }
        return out.toByteArray();
    }
}
