/*
 * Stand-in for mireka's GlobalUsers (the mireka mail server library is served by no registry): the
 * list of accounts that may log in.
 */
package mireka.login;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GlobalUsers {
    private final List<GlobalUser> users = new CopyOnWriteArrayList<GlobalUser>();

    public void addUser(GlobalUser user) {
        users.add(user);
    }

    /** The user with this login name, or null. */
    public GlobalUser lookup(String username) {
        Username name = new Username(username);
        for (GlobalUser user : users) {
            if (name.equals(user.getUsername())) {
                return user;
            }
        }
        return null;
    }
}
