/*
 * Records the pages of each document in static maps keyed by the handle, all guarded by the class
 * monitor. nativeCreateDocument gives out a handle. Each nativeStartPage makes a white bitmap and
 * returns a raster canvas over it, and nativeFinishPage moves that bitmap onto the document's
 * list, so start and finish must alternate. nativeWriteTo builds the PDF body through write, which
 * numbers the objects in call order and records their offsets for the cross-reference table.
 * nativeClose drops the list.
 */
package com.priviria.print;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's native PDF backend, which Robolectric, the host, lacks (there
 * PdfDocument is closed from the start); robolectric.properties registers it for every start.
 * A page is drawn on a bitmap canvas (GraphicsMode NATIVE); writeTo writes a PDF with each page
 * as one full-page JPEG image.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {

    /**
     * Finished pages for each handle, in the order nativeFinishPage added them; an entry lives
     * from nativeCreateDocument until nativeClose.
     */
    private static final Map<Long, List<Bitmap>> pages = new HashMap<>();
    private static final Map<Long, Bitmap> current = new HashMap<>();
    /**
     * The next handle to give out; it starts at 1 and only grows, so no handle is reused within a
     * run.
     */
    private static long next = 1;

    @Implementation
    protected long nativeCreateDocument() {
        synchronized (ShadowPdfDocument.class) {
            pages.put(next, new ArrayList<>());
            return next++;
        }
    }

    @Implementation
    protected static synchronized long nativeStartPage(long doc, int width, int height, int l, int t, int r, int b) {
        Bitmap page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // Erased to white so that any area the page never draws on comes out white in the JPEG.
        page.eraseColor(Color.WHITE);
        current.put(doc, page);
        // Canvas.nInitRaster on the bitmap's native pointer gives a native canvas that draws into
        // this bitmap; the returned handle becomes the page's canvas, so everything drawn on the
        // page lands here.
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster",
                ClassParameter.from(long.class, page.getNativeInstance()));
    }

    @Implementation
    protected void nativeFinishPage(long doc) {
        synchronized (ShadowPdfDocument.class) {
            pages.get(doc).add(current.remove(doc));
        }
    }

    @Implementation
    protected void nativeClose(long doc) {
        synchronized (ShadowPdfDocument.class) {
            pages.remove(doc);
        }
    }

    @Implementation
    protected void nativeWriteTo(long doc, OutputStream out, byte[] chunk) throws IOException {
        List<Bitmap> list;
        synchronized (ShadowPdfDocument.class) {
            list = pages.get(doc);
        }
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        // Object numbers are 1 for the catalog and 2 for the page tree, then three per page: the
        // page is 3+3i, its content stream 4+3i and its image 5+3i. With two pages Kids reads "3 0
        // R 6 0 R " and the objects run from 1 to 8.
        for (int i = 0; i < list.size(); i++) kids.append(3 + 3 * i).append(" 0 R ");
        write(pdf, offsets, "<< /Type /Catalog /Pages 2 0 R >>", null);
        write(pdf, offsets, "<< /Type /Pages /Kids [" + kids + "] /Count " + list.size() + " >>", null);
        for (int i = 0; i < list.size(); i++) {
            Bitmap page = list.get(i);
            int w = page.getWidth(), h = page.getHeight(), n = 3 + 3 * i;
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            page.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            // The content stream scales the unit image square to w by h at the origin, so the
            // picture fills the MediaBox; for a 595 by 842 page it reads "q 595 0 0 842 0 0 cm
            // /Im0 Do Q".
            byte[] draw = ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes(StandardCharsets.US_ASCII);
            write(pdf, offsets, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /Im0 "
                    + (n + 2) + " 0 R >> >> /Contents " + (n + 1) + " 0 R >>", null);
            write(pdf, offsets, "<< /Length " + draw.length + " >>", draw);
            write(pdf, offsets, "<< /Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /DCTDecode /Length " + jpeg.size() + " >>", jpeg.toByteArray());
        }
        int xref = pdf.size();
        // Entry 0 is the free head of the table, with generation 65535, and /Size counts it, so
        // two pages give 8 objects and a size of 9.
        StringBuilder tail = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) tail.append(String.format("%010d 00000 n \n", offset));
        tail.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        pdf.write(tail.toString().getBytes(StandardCharsets.US_ASCII));
        // The 9-byte header is written before the body, which is why write adds 9 to every offset.
        out.write(("%PDF-1.4\n").getBytes(StandardCharsets.US_ASCII));
        out.write(pdf.toByteArray());
    }

    // one numbered object, with a stream when data is given
    private static void write(ByteArrayOutputStream pdf, List<Integer> offsets, String dict, byte[] data) throws IOException {
        offsets.add(pdf.size() + 9); // after the 9 bytes of the header
        // The object's number is offsets.size() after the add above, so the first call writes
        // object 1 and every call must keep the order set out in nativeWriteTo.
        StringBuilder s = new StringBuilder().append(offsets.size()).append(" 0 obj\n").append(dict).append("\n");
        if (data != null) s.append("stream\n");
        pdf.write(s.toString().getBytes(StandardCharsets.US_ASCII));
        if (data != null) {
            pdf.write(data);
            pdf.write("\nendstream\n".getBytes(StandardCharsets.US_ASCII));
        }
        pdf.write("endobj\n".getBytes(StandardCharsets.US_ASCII));
    }
}
