/*
 * Response holding a list of Lot objects plus a status, with no logic.
 */
package nz.co.norrivio.paymypark.communications.dto;

import java.util.ArrayList;

import nz.co.norrivio.paymypark.models.Lot;
import nz.co.norrivio.paymypark.models.Status;

public class OccupancyResponse {
	
	public ArrayList<Lot> occupancies;
	public Status status;
}
