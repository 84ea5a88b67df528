/*
 * Describes one organisation invite; the status is a raw int and the invite date is kept as an
 * unparsed string.
 */
package nz.co.norrivio.paymypark.communications.dto;

public class OrganisationInvitesResponse {

    public int id;

    public int status;

    public String inviteDate;

    public String token;

    public int invitingUserId;

    public int organisationId;

    public String organisationName;
}
