package app.common.util;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Small string and dialog helpers shared by the screens. The builder methods all return a new
 * StringBuilder that already holds the given start text, for the caller to append to. The dialog
 * methods add the positive button and then create and show the dialog, so the caller does not
 * show it again.
 */
public final class PaymentRequestHelper {

    public static StringBuilder builder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder createBuilder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder newNameBuilder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder newStringBuilder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder startMessage(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder startText(String start) {
        return new StringBuilder(start);
    }

    /**
     * A builder holding text followed by more, e.g. ("Parking", " for ") gives "Parking for ".
     */
    public static StringBuilder appendText(String text, String more) {
        return new StringBuilder(text).append(more);
    }

    /**
     * Appends the id and the suffix, e.g. (empty builder, 42, "") gives "42".
     */
    public static String buildIdString(StringBuilder builder, int id, String suffix) {
        return builder.append(id).append(suffix).toString();
    }

    /**
     * Appends the region id and the extension, e.g. ("home_background_", 12, ".png") gives
     * "home_background_12.png".
     */
    public static String buildImageName(StringBuilder builder, int regionId, String extension) {
        return builder.append(regionId).append(extension).toString();
    }

    public static String buildMessage(StringBuilder builder, String location, String ending) {
        return builder.append(location).append(ending).toString();
    }

    public static String appendIntToString(StringBuilder builder, int value, String suffix) {
        return builder.append(value).append(suffix).toString();
    }

    public static String appendAllToString(StringBuilder builder, String... parts) {
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * Joins the site and the endpoint as they are, e.g. ("https://example.nz", "/terms.aspx").
     */
    public static String buildUrl(String site, String endpoint) {
        return site + endpoint;
    }

    public static String concat(String... parts) {
        return appendAllToString(new StringBuilder(), parts);
    }

    /**
     * Adds the positive button, then creates and shows the dialog.
     */
    public static void addPositiveButton(AlertDialog.Builder builder, String text, DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(text, listener);
        builder.create().show();
    }

    public static void setButton(AlertDialog.Builder builder, String text, DialogInterface.OnClickListener listener) {
        addPositiveButton(builder, text, listener);
    }

    public static void setOkButton(AlertDialog.Builder builder, String text, DialogInterface.OnClickListener listener) {
        addPositiveButton(builder, text, listener);
    }
}
