/*
 * Renders a parking session as a one-page tax receipt PDF in the public Downloads folder and opens
 * it once it is saved. create checks its inputs, then calls the base savePdf, which calls back
 * into createDocument. That method draws the logo, heading, thank-you text and a column of
 * label/value rows. The third row shows either the location or the coupon, depending on whether
 * the session used an hourly rate.
 */
package nz.co.norrivio.paymypark.utils.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.os.Environment;
import android.print.pdf.PrintedPdfDocument;

import java.io.File;
import java.util.Locale;

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.models.ParkingHistory;
import nz.co.norrivio.paymypark.models.Region;
import nz.co.norrivio.paymypark.utils.RegionUtils;

public class ParkingReceiptPDFGenerator extends PDFGenerator {
    private Context mContext;
    private ParkingHistory mParkingHistory;

    public ParkingReceiptPDFGenerator(Context context, ParkingHistory parkingHistory) {
        mContext = context;
        mParkingHistory = parkingHistory;
    }

    /**
     * Values start 200 px to the right of labels. The return value is the y for the next row, 40
     * px lower: a row at 300 gives 340.
     */
    private int drawRow(Canvas canvas, Paint paint, int x, int y, String label, String value) {
        drawLabelValueRow(canvas, paint, x, x + 200, y, label, value);
        return y + 40;
    }

    /**
     * Area wins when both numbers are non-zero, and the label is empty when neither is set.
     */
    private String getLocality() {
        if (mParkingHistory.areaNumber != 0) {
            return "Area:";
        } else if (mParkingHistory.bayNumber != 0) {
            return "Bay:";
        } else {
            return "";
        }
    }

    public void create() {
        if (mContext == null || mParkingHistory == null) {
            return;
        }

        // The name is the receipt value plus .pdf, so saving the same receipt again overwrites the
        // earlier file.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), mParkingHistory.receipt + ".pdf");

        if (savePdf(mContext, file)) {
            openPdf(mContext, file);
        }
    }

    @Override
    public PrintedPdfDocument createDocument() {
        // Create a new instance of Print PDF documents
        PrintedPdfDocument document = new PrintedPdfDocument(mContext, printAttributes);

        // Create a new PDF page with the attributes
        PdfDocument.Page page = document.startPage(0);
        Canvas canvas = page.getCanvas();

        // Add logo
        Bitmap bitmap = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.blue_logo);
        drawCenteredBitmap(canvas, bitmap, 30);
        // The first text line starts 30 px below the logo plus 5 more. For a 100 px logo, y is
        // 30+5+100+30 = 165.
        int yOffset = 30 + 5 + bitmap.getHeight() + 30;

        float textHeight = drawWrappedText(canvas, createPaint(Color.GRAY, 32, true), 20, yOffset, "TAX INVOICE/GST RECEIPT OF PAYMENT");

        // yOffset is an int, so the compound += truncates the float sum.
        yOffset += textHeight + 30;

        // Add message
        textHeight = drawWrappedText(canvas, createPaint(Color.GRAY, 24, false), 20, yOffset, "Thank you for choosing to park with PayMyPark. Here is a copy of your receipt");

        yOffset += textHeight + 60;

        final int LEFT_X = 80;


        Paint paint = createPaint(Color.GRAY, 24, false);
        yOffset = drawRow(canvas, paint, LEFT_X, yOffset, "License Plate:", mParkingHistory.licPlate);
        yOffset = drawRow(canvas, paint, LEFT_X, yOffset, "Location:", mParkingHistory.regionName);
        if (mParkingHistory.isHourlyRate()) {
            yOffset = drawRow(canvas, paint, LEFT_X, yOffset, getLocality(), mParkingHistory.getLocationDescrition());
        } else {
            // Prefixing "" turns couponName into text, and a null becomes "null".
            yOffset = drawRow(canvas, paint, LEFT_X, yOffset, "Coupon:", "" + mParkingHistory.couponName);
        }
        yOffset = drawRow(canvas, paint, LEFT_X, yOffset, "Start Time:", mParkingHistory.getStartDate());
        yOffset = drawRow(canvas, paint, LEFT_X, yOffset, "End Time:", mParkingHistory.getActualEndDate());
        yOffset = drawRow(canvas, paint, LEFT_X, yOffset, "Receipt Number:", mParkingHistory.receipt);
        yOffset = drawRow(canvas, paint, LEFT_X, yOffset, "Parking Charge:", String.format(Locale.ENGLISH, "$%.2f", mParkingHistory.actualCost));
        yOffset = drawRow(canvas, paint, LEFT_X, yOffset, "Fee:", String.format(Locale.ENGLISH,"$%.2f", mParkingHistory.totalFee));
        // The total is summed here from actualCost and totalFee. Locale.ENGLISH keeps the decimal
        // point a dot, with two places.
        yOffset = drawRow(canvas, paint, LEFT_X, yOffset, "Total:", String.format(Locale.ENGLISH, "$%.2f", mParkingHistory.actualCost + mParkingHistory.totalFee));
        yOffset = drawRow(canvas, paint, LEFT_X, yOffset, "Date Purchased:", mParkingHistory.getPurchaseDate());

        Region region = RegionUtils.getRegionFromCache(mContext, mParkingHistory.regionId);
        if (region != null) {
            // This row appears only when the region is found in the cache, and its returned y is
            // ignored because it is the last row.
            drawRow(canvas, paint, LEFT_X, yOffset, "GST Number:", region.gst);
        }

        // Finish the page
        document.finishPage(page);

        // The page is already finished; savePdf writes the document and closes it.
        return document;
    }
}
