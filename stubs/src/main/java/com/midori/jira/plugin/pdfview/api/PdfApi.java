// Stand-in for the PDF plug-in's PdfApi: a minimal one-page PDF (as text) of the issue's key and summary.
package com.midori.jira.plugin.pdfview.api;

import com.atlassian.jira.issue.Issue;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PdfApi {
    /**
     * This stub ignores templateName and parameters and always builds one Helvetica page of the
     * issue key and summary, with the title only in the info dictionary, unlike the plug-in, which
     * renders the named template.
     */
    public String getPdf(String templateName, String title, Issue issue, Map<String, Object> parameters) {
        String text = "BT /F1 14 Tf 50 780 Td (" + pdfText(issue.getKey()) + ") Tj 0 -24 Td ("
                + pdfText(issue.getSummary()) + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
            "<< /Title (" + pdfText(title) + ") >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        return pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R /Info 6 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n").toString();
    }

    /** PDF string text: ASCII only, with its delimiters escaped. */
    private static String pdfText(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : String.valueOf(text).toCharArray()) {
            out.append(c == '(' || c == ')' || c == '\\' ? "\\" + c : c < 32 || c > 126 ? "?" : String.valueOf(c));
        }
        return out.toString();
    }
}
