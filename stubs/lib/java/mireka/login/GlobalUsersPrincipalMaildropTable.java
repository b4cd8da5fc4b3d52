/*
 * Stand-in for mireka's GlobalUsersPrincipalMaildropTable (the mireka mail server library is served
 * by no registry): maps a logged-in user to the maildrop it reads, which is the maildrop named
 * after its user name.
 */
package mireka.login;

public class GlobalUsersPrincipalMaildropTable {
    public String lookupMaildropName(GlobalUser user) {
        return user.getUsername().toString();
    }
}
