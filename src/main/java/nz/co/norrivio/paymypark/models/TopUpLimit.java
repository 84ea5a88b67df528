package nz.co.norrivio.paymypark.models;

/**
 * Smallest and largest custom top-up amount, in whole dollars. Both are 0 until the server has
 * sent them.
 */
public class TopUpLimit {
    private int minimum;
    private int maximum;

    public int getMinimum() {
        return minimum;
    }

    public int getMaximum() {
        return maximum;
    }
}
