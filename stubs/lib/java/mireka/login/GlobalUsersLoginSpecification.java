/*
 * Stand-in for mireka's GlobalUsersLoginSpecification (the mireka mail server library is served by
 * no registry): checks a user name and password against the GlobalUsers it was given.
 */
package mireka.login;

public class GlobalUsersLoginSpecification {
    private GlobalUsers users = new GlobalUsers();

    public void setUsers(GlobalUsers users) {
        this.users = users;
    }

    /** The user when the name is known and the password matches it exactly, else null. */
    public GlobalUser authenticate(String username, String password) {
        GlobalUser user = users.lookup(username);
        if (user == null || user.getPassword() == null || !user.getPassword().equals(password)) {
            return null;
        }
        return user;
    }
}
