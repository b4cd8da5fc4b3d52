/*
 * Stand-in for the K-9 mail client's Accounts screen (the mail-client program the app hands the
 * user to is not rebuilt): shows, in views built in code, the account it was handed in
 * UserAccount.DEFAULT_USER_ACCOUNT (name, address, server, reply-to) and whether the "compose"
 * extra asked for a new message.
 */
package com.melletix.k9.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melletix.k9.xgate.UserAccount;

public class Accounts extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 24, 24, 24);

        UserAccount account = UserAccount.DEFAULT_USER_ACCOUNT;
        addText(layout, "Mail client");
        if (account == null) {
            addText(layout, "No account");
        } else {
            addText(layout, "Account: " + account.getName());
            addText(layout, "Address: " + account.getUsername() + "@" + UserAccount.APP_DOMAIN);
            addText(layout, "Server: " + account.getServerName() + " (" + account.getServerIp() + ")");
            addText(layout, "Reply-To: " + account.getReplyTo());
        }
        addText(layout, getIntent().getBooleanExtra("compose", false) ? "Compose: new message" : "Compose: no");
        setContentView(layout);
    }

    private void addText(LinearLayout layout, String text) {
        TextView view = new TextView(this);
        view.setText(text);
        layout.addView(view);
    }
}
