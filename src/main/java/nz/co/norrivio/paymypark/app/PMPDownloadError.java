package nz.co.norrivio.paymypark.app;

/**
 * Checked error for a failed data download. errorString names what failed and is shown to the
 * user as part of the download failure message.
 */
public class PMPDownloadError extends Exception {
    public String errorString;

    public PMPDownloadError(String errorString) {
        super(errorString);
        this.errorString = errorString;
    }
}
