/*
 * Builds a CreditCard from any object by reading its public fields cardNumber, expiryMonth,
 * expiryYear and cvv through reflection.
 */
package nz.co.norrivio.paymypark.utils.creditcard;

public class CreditCardParser {
    public static CreditCard parse(Object object) {
        if (object == null) {
            return null;
        }

        CreditCard card = null;

        try {
            card = new CreditCard();
            card.cardNumber = (String) object.getClass().getField("cardNumber").get(object);
            card.expiryMonth = (Integer) object.getClass().getField("expiryMonth").get(object);
            card.expiryYear = (Integer) object.getClass().getField("expiryYear").get(object);
            card.cvv = (String) object.getClass().getField("cvv").get(object);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return card;
    }
}
