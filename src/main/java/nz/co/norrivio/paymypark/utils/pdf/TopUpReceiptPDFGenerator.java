/*
 * Renders a top-up transaction as a one-page tax invoice PDF in the public Downloads folder, named
 * "TopUp" plus the receipt, and opens it after a successful save. The flow matches the parking
 * receipt: create, then savePdf, which calls createDocument. Here the gaps are wider and the
 * amounts come straight from the transaction's getters.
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

import nz.co.norrivio.paymypark.R;
import nz.co.norrivio.paymypark.models.TopupTransaction;
import nz.co.norrivio.paymypark.utils.DateHelper;

public class TopUpReceiptPDFGenerator extends PDFGenerator {
    private Context mContext;
    private TopupTransaction mTopUpTransaction;

    public TopUpReceiptPDFGenerator(Context context, TopupTransaction topUpTransaction) {
        mContext = context;
        mTopUpTransaction = topUpTransaction;
    }

    /**
     * Each row is drawn 40 px below the previous one, with values 200 px to the right of labels.
     */
    private int drawRow(Canvas canvas, Paint paint, int x, int y, String label, String value) {
        drawLabelValueRow(canvas, paint, x, x + 200, y, label, value);
        return y + 40;
    }

    public void create() {
        if (mContext == null || mTopUpTransaction == null) {
            return;
        }

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "TopUp" + mTopUpTransaction.getReceipt() + ".pdf");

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
        // The gap below the logo is 20 px, so for a 100 px logo the heading starts at 30+20+100+30
        // = 180.
        int yOffset = 30 + 20 + bitmap.getHeight() + 30;

        float textHeight = drawWrappedText(canvas, createPaint(Color.GRAY, 32, true), 20, yOffset, "PAYMYPARK TOP UP CONFIRMATION TAX INVOICE");

        // yOffset is an int, so adding the float height truncates it.
        yOffset += textHeight + 50;

        // Add message
        textHeight = drawWrappedText(canvas, createPaint(Color.GRAY, 24, false), 20, yOffset, "Thank you for topping up. Here are the details of your transaction");

        yOffset += textHeight + 80;

        final int LEFT_X = 80;


        Paint paint = createPaint(Color.GRAY, 24, false);
        // Amounts are joined to "$" as the getters return them, without being reformatted to two
        // decimals.
        yOffset = drawRow(canvas, paint, LEFT_X, yOffset, "Top Up Amount:", "$" + mTopUpTransaction.getNetAmount());
        yOffset = drawRow(canvas, paint, LEFT_X, yOffset, "Fee (GST incl.):", "$" + mTopUpTransaction.getTransactionFee());
        yOffset = drawRow(canvas, paint, LEFT_X, yOffset, "Total:", "$" + mTopUpTransaction.getAmount());
        // This value is a fixed literal and is the same on every top-up receipt.
        yOffset = drawRow(canvas, paint, LEFT_X, yOffset, "GST Number:", "28-945-752");
        yOffset = drawRow(canvas, paint, LEFT_X, yOffset, "Receipt Number:", mTopUpTransaction.getReceipt());
        // The purchase date is parsed in the time-first pattern and printed day-first, with the
        // time moved to the end.
        yOffset = drawRow(canvas, paint, LEFT_X, yOffset, "Transaction Date:", DateHelper.dateToString(DateHelper.stringToDate(mTopUpTransaction.getPurchaseDate(), "HH:mm:ss dd-MM-yyyy"), "dd/MM/yyyy HH:mm:ss"));

        // Finish the page
        document.finishPage(page);

        // savePdf writes the returned open document and then closes it.
        return document;
    }
}
