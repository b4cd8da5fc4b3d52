/*
 * Stand-in for mireka's GlobalUser (the mireka mail server library is served by no registry): one
 * account that may log in to the POP server, with its user name and plain password.
 */
package mireka.login;

public class GlobalUser {
    private Username username;
    private String password;

    public Username getUsername() {
        return username;
    }

    public void setUsername(Username username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
