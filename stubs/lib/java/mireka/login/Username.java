/*
 * Stand-in for mireka's Username (the mireka mail server library is served by no registry): the
 * login name of a user, compared exactly.
 */
package mireka.login;

public class Username {
    private final String username;

    public Username(String username) {
        this.username = username;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Username && String.valueOf(username).equals(String.valueOf(((Username) o).username));
    }

    @Override
    public int hashCode() {
        return String.valueOf(username).hashCode();
    }

    @Override
    public String toString() {
        return username;
    }
}
