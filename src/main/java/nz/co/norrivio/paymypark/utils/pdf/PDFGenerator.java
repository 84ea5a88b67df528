/*
 * Shared base for one-page receipt PDFs. savePdf builds A4 colour print attributes, asks the
 * subclass's createDocument for a drawn document, writes it to the file and reports failures with
 * a toast. openPdf then hands the file to a PDF viewer. The drawing helpers place a centred
 * bitmap, wrapped centred text and label/value rows, and drawWrappedText returns a height so
 * callers can advance a running y offset.
 */
package nz.co.norrivio.paymypark.utils.pdf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class PDFGenerator {
    /**
     * Stays null until savePdf assigns it just before calling createDocument, so subclasses can
     * read it there to size their PrintedPdfDocument.
     */
    public PrintAttributes printAttributes;

    /**
     * Returns true only when the write finished without an IOException. Any other exception,
     * including one thrown by createDocument, gives false and a generic toast.
     */
    public boolean savePdf(Context context, File file) {
        try {
            if (Build.VERSION.SDK_INT < 19) {           // If the OS version is before Android 4.4, exit this function
                Toast.makeText(context, "Android version " + Build.VERSION.SDK_INT + " does not support", Toast.LENGTH_SHORT).show();
                return false;
            }

            printAttributes = new PrintAttributes.Builder()
                    .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setResolution(new PrintAttributes.Resolution("1", "print", 600, 600))
                    .setMinMargins(new PrintAttributes.Margins(5, 5, 5, 5))
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    .build();

            // Create a new instance of Print PDF documents
            PrintedPdfDocument pdfDocument = createDocument();
            boolean result = true;
            FileOutputStream outputStream = null;

            try {
                outputStream = new FileOutputStream(file);
                pdfDocument.writeTo(outputStream);
            } catch (IOException e) {
                result = false;
                e.printStackTrace();
                Toast.makeText(context, "Permission denied, please make sure external storage permission is granted.", Toast.LENGTH_SHORT).show();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Closing in finally frees the document even when the write fails.
                pdfDocument.close();
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "Generate pdf failed", Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    public void drawCenteredBitmap(Canvas canvas, Bitmap bitmap, int y) {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The bitmap is centred horizontally with integer division: for a 600 px canvas and a 200
        // px bitmap, x is 200.
        canvas.drawBitmap(bitmap, (canvas.getWidth() - bitmap.getWidth()) / 2, y, paint);
    }

    public float drawWrappedText(Canvas canvas, Paint paint, int x, int y, String text) {
        // The layout width leaves a margin of x on each side. Text is centred inside that width
        // and then translated to (x, y).
        StaticLayout sl = new StaticLayout(text, new TextPaint(paint), canvas.getWidth() -x * 2, Layout.Alignment.ALIGN_CENTER, 1, 1, true);
        canvas.save();
        Rect mTextBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), mTextBounds);
        float textHeight = mTextBounds.height();
        int numberOfTextLines = sl.getLineCount();
        // The height is estimated as the text's single-line bounds height times the line count,
        // not taken from the layout. For example, 20 px bounds over 2 lines gives 40.
        float totalTextYOffset = textHeight * numberOfTextLines;
        canvas.translate(x, y);
        sl.draw(canvas);
        // restore undoes the translate, so later drawing uses page coordinates again.
        canvas.restore();
        return totalTextYOffset;
    }

    public void drawCenteredText(Canvas canvas, Paint paint, int x, int y, String text) {
        if (canvas == null || text == null) {
            return;
        }
        float descent = paint.descent();
        float ascent = paint.ascent();
        // Adding half of -(descent+ascent) puts the vertical middle of the text at y instead of
        // its baseline. x is the left edge of the text.
        canvas.drawText(text, (int) x, (int) (y - ((descent + ascent) / 2)), paint);
    }

    public void drawLabelValueRow(Canvas canvas, Paint paint, int leftX, int rightX, int y, String label, String value) {
        // Bold is switched off again, so the caller's paint is left non-bold for the value and for
        // later rows.
        paint.setFakeBoldText(true);
        drawCenteredText(canvas, paint, leftX, y, label);
        paint.setFakeBoldText(false);
        drawCenteredText(canvas, paint, rightX, y, value);
    }

    public Paint createPaint(int paintColor, float textSize, boolean isBold) {
        Paint paint = new Paint();
        paint.setColor(paintColor);
        paint.setTextSize(textSize);
        paint.setFakeBoldText(isBold);
        return paint;
    }

    public void openPdf(Context context, File file) {
        try {
            // The authority must match the app's configured FileProvider. The read flag lets the
            // viewer open the content URI, and NEW_TASK allows starting the viewer from a
            // non-activity context.
            Uri uri = FileProvider.getUriForFile(context, "nz.co.norrivio.paymypark.fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(intent);
        } catch (Exception e) {
            // Failures, such as having no installed PDF viewer, are only logged.
            e.printStackTrace();
        }
    }

    /**
     * Implementations draw and finish their pages here and return the document still open, because
     * savePdf writes it and then closes it.
     */
    public abstract PrintedPdfDocument createDocument();
}
