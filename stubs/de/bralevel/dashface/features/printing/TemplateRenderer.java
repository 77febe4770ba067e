package de.bralevel.dashface.features.printing;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plain stand-in for the template-to-PDF renderer, which this tree doesn't hold: writes the
 * template's name as a title and the JSON's top-level fields as "name: value" lines onto A4 pages.
 */
class TemplateRenderer {

    private static final int LINES_PER_PAGE = 50;

    final byte[] pdf;
    final int pageCount;

    TemplateRenderer(String template, String json) throws JSONException {
        JSONObject fields = new JSONObject(json);
        List<String> lines = new ArrayList<>();
        lines.add(template);
        fields.keys().forEachRemaining(key -> lines.add(key + ": " + fields.opt(key)));
        pageCount = (lines.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE;

        // Objects 1-3 are catalog, page tree and font; page i is object 4 + 2i, its content 5 + 2i.
        List<String> objects = new ArrayList<>();
        String kids = IntStream.range(0, pageCount).mapToObj(i -> (4 + 2 * i) + " 0 R").collect(Collectors.joining(" "));
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add("<< /Type /Pages /Kids [" + kids + "] /Count " + pageCount + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < pageCount; i++) {
            StringBuilder text = new StringBuilder("BT /F1 11 Tf 14 TL 56 800 Td");
            for (String line : lines.subList(i * LINES_PER_PAGE, Math.min(lines.size(), (i + 1) * LINES_PER_PAGE))) {
                text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
            }
            text.append(" ET");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }

        // Every character is written as one Latin-1 byte, so string offsets are byte offsets.
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.size(); i++) {
            xref.append(String.format(Locale.ROOT, "%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj\n").append(objects.get(i)).append("\nendobj\n");
        }
        int xrefOffset = out.length();
        out.append(xref).append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xrefOffset).append("\n%%EOF\n");
        pdf = out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
