package ZenvaFen;

/**
 * Named by CambioPwd for the Connettore of the check that follows a forced change of password.
 */
public class UserData {
}
