/*
 * Plain data holder for a coupon result; every field is public and is set directly, with no logic.
 */
package nz.co.norrivio.paymypark.communications.dto;

import nz.co.norrivio.paymypark.models.PaymentStatus;
import nz.co.norrivio.paymypark.models.Status;

public class CouponResponse {

      public String licPlate;
      public Status status;
      public String message;
      public String receipt;
      /**
       * Boxed, so it can be null, unlike actualCost, which defaults to 0.
       */
      public Integer freeMinutes;
      public double actualCost;
      public PaymentStatus paymentStatus;
}
