package nz.co.norrivio.paymypark.communications;

//Class that contains details for a user

public class User
{
    public String firstName = null; //First name of the user
    public String lastName = null; //Last name of the user
    public String emailAddress = null; //Email address of the user
    /**
     * Kept as a plain String in memory and serialised with the other fields.
     */
    public String password = null; //Password of the user
}
