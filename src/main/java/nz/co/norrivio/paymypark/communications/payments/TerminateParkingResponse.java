/*
 * Result of ending a parking session, with a helper that turns the free minutes into a line of
 * text.
 */
package nz.co.norrivio.paymypark.communications.payments;

public class TerminateParkingResponse {

    public String refundAmount;
    public Integer freeMinutes;
    public double status;

    /**
     * Returns an empty string for null or non-positive values; otherwise the text starts with a
     * newline, so 1 gives "\n1 min free parking applied." and 5 gives "\n5 mins free parking
     * applied."
     */
    public String getFreeMinutesText() {
        if (freeMinutes == null || freeMinutes <= 0) {
            return "";
        }

        StringBuilder sb = new StringBuilder("\n");
        sb.append(freeMinutes).append(" ");
        String minIndicator = "min";

        if (freeMinutes > 1) {
            minIndicator += "s";
        }

        sb.append(minIndicator).append(" free parking applied.");
        return sb.toString();
    }
}
