/*
 * Mutable bean grouping a user's saved selection: ids for user, bay or area, coupon, region and
 * organisation, plus plate, display names, tariff, payment details, an ordering number and a
 * nickname. It has only the default constructor, so every int starts at zero, notAvailable at
 * false and each String at null until a setter runs. Getters and setters pass values straight
 * through with no checks or conversion, and toString prints every field.
 */
package nz.co.norrivio.paymypark.models;

public class UserFavorite {
    /**
     * id, userId and the other int ids use zero as their unset value because no constructor
     * assigns them, so an unset id cannot be told apart from one set to zero.
     */
    private int id;
    private int userId;
    private int bayAreaId;
    private int couponId;
    private String licplate;
    private int regionId;
    private String regionName;
    private int organisationId;
    /**
     * sequence is stored and returned as given; nothing in this class sorts by it or keeps values
     * unique.
     */
    private int sequence;
    private String accountName;
    private String couponBayAreaName;
    private String tariff;
    private String paymentType;
    /**
     * cardNumber and dpsBillingId are plain strings with no masking or format check here; whatever
     * the setter receives is what the getters and toString return.
     */
    private String cardNumber;
    private String dpsBillingId;
    /**
     * Starts false; only setNotAvailable changes it.
     */
    private boolean notAvailable;
    private String nickname;

    public String getAccountName() {
        return accountName;
    }

    public int getBayAreaId() {
        return bayAreaId;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getCouponBayAreaName() {
        return couponBayAreaName;
    }

    public int getCouponId() {
        return couponId;
    }

    public String getDpsBillingId() {
        return dpsBillingId;
    }

    public int getId() {
        return id;
    }

    public String getLicplate() {
        return licplate;
    }

    public String getNickname() {
        return nickname;
    }

    public int getOrganisationId() {
        return organisationId;
    }

    public String getPaymentType() {
        return paymentType;
    }

    public int getRegionId() {
        return regionId;
    }

    public String getRegionName() {
        return regionName;
    }

    public int getSequence() {
        return sequence;
    }

    public String getTariff() {
        return tariff;
    }

    public int getUserId() {
        return userId;
    }

    public boolean isNotAvailable() {
        return notAvailable;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public void setBayAreaId(int bayAreaId) {
        this.bayAreaId = bayAreaId;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCouponBayAreaName(String couponBayAreaName) {
        this.couponBayAreaName = couponBayAreaName;
    }

    public void setCouponId(int couponId) {
        this.couponId = couponId;
    }

    public void setDpsBillingId(String dpsBillingId) {
        this.dpsBillingId = dpsBillingId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setLicplate(String licplate) {
        this.licplate = licplate;
    }

    /**
     * Accepts null or empty nicknames unchanged; toString then prints nickname='null' for a null
     * value.
     */
    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setNotAvailable(boolean notAvailable) {
        this.notAvailable = notAvailable;
    }

    public void setOrganisationId(int organisationId) {
        this.organisationId = organisationId;
    }

    public void setPaymentType(String paymentType) {
        this.paymentType = paymentType;
    }

    public void setRegionId(int regionId) {
        this.regionId = regionId;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public void setTariff(String tariff) {
        this.tariff = tariff;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    /**
     * Lists all seventeen fields in declaration order, strings wrapped in single quotes and ints
     * and the boolean printed bare, so a fresh object prints id=0, licplate='null' and
     * notAvailable=false.
     */
    @Override
    public String toString() {
        return "UserFavorite{" +
                "id=" + id +
                ", userId=" + userId +
                ", bayAreaId=" + bayAreaId +
                ", couponId=" + couponId +
                ", licplate='" + licplate + '\'' +
                ", regionId=" + regionId +
                ", regionName='" + regionName + '\'' +
                ", organisationId=" + organisationId +
                ", sequence=" + sequence +
                ", accountName='" + accountName + '\'' +
                ", couponBayAreaName='" + couponBayAreaName + '\'' +
                ", tariff='" + tariff + '\'' +
                ", paymentType='" + paymentType + '\'' +
                ", cardNumber='" + cardNumber + '\'' +
                ", dpsBillingId='" + dpsBillingId + '\'' +
                ", notAvailable=" + notAvailable +
                ", nickname='" + nickname + '\'' +
                '}';
    }
}
