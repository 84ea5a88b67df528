/*
 * Vehicle with plate, optional nickname, organisation, and an array of region ids where it counts
 * as a trade vehicle. toString shows the nickname in parentheses when present, and compareTo
 * orders vehicles by organisation, then by plate within one organisation.
 */
package nz.co.norrivio.paymypark.models;

public class Vehicle implements Comparable<Vehicle> {

    public String licPlate;
    public String nickname;
    public int organisationId;
    public String organisationName;
    public boolean isEditable = false;

    public Vehicle(String licPlate) {
        this.licPlate = licPlate;
    }

    public Integer[] tradeRegionIds;

    /**
     * Linear scan of tradeRegionIds: a null array gives false, otherwise true on the first match.
     * Example: ids {3, 7} with region 7 gives true, with region 4 gives false.
     */
    public boolean isTradeVehicleInRegion(int sessionRegionID) {
        if(tradeRegionIds == null)
            return false;
        for(int i=0;i<tradeRegionIds.length;i++) {
            if(sessionRegionID == tradeRegionIds[i])
                return true;
        }
        return false;
    }

    public int jobNotesLevel;

    @Override
    public String toString() {
        // Example: plate "ABC123" with nickname "Work" gives "ABC123(Work)" with no space; a null
        // or empty nickname gives just the plate.
        if(nickname != null && nickname.length() > 0) {
            return new StringBuilder().append(licPlate).append("(").append(nickname).append(")").toString();
        }else {
            return licPlate;
        }
    }

    @Override
    public int compareTo(Vehicle secondVehicle) {
        try {
            // Equal organisationIds compare by plate; different ids compare by organisation name,
            // so two different ids that share a name compare as 0.
            if (secondVehicle.organisationId == organisationId) {
                return this.licPlate.compareTo(secondVehicle.licPlate);
            } else {
                // A null organisation name sorts before any name; two null names fall back to
                // organisationId.
                if (this.organisationName == null && secondVehicle.organisationName == null) {
                    return Integer.compare(organisationId, secondVehicle.organisationId);
                } else if (this.organisationName == null) {
                    return -1;
                } else if (secondVehicle.organisationName == null) {
                    return 1;
                }
                return this.organisationName.compareTo(secondVehicle.organisationName);
            }
        }catch (Exception ex) {
            // Any exception during comparison, such as a null plate, makes
            // this return -1.
            return -1;
        }
    }
}
