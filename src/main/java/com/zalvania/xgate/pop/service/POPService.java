/*
 * Runs a POP server for a single account on a background thread while the service is started. The
 * worker builds the login list from UserAccount, points the mail store at Config.POP_MAIL_DIR and
 * listens on XGateApplication.POP_PORT. onStartCommand creates that thread only once. onDestroy
 * clears and interrupts the thread, then stops the server if the worker has created it by then.
 */
package com.zalvania.xgate.pop.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.zalvania.xgate.XGateApplication;
import com.zalvania.xgate.data.UserAccount;
import com.zalvania.xgate.util.Config;

import java.io.File;

import mireka.login.GlobalUser;
import mireka.login.GlobalUsers;
import mireka.login.GlobalUsersLoginSpecification;
import mireka.login.GlobalUsersPrincipalMaildropTable;
import mireka.login.Username;
import mireka.pop.PopServer;
import mireka.pop.store.MaildropRepository;

public class POPService extends Service {
    /**
     * Written by the worker thread and read in onDestroy on the main thread; volatile makes the
     * new instance visible there. It stays null until the worker reaches its assignment.
     */
    private volatile PopServer popServer = null;
    private Runnable serverRunnable = new Runnable() {

        public synchronized void run() {

            Log.d("Tcp Example @@@","STARTING POP SERVICE");

            GlobalUsers users = new GlobalUsers();
            GlobalUser user = new GlobalUser();

            // The only account the server accepts. Its name and password are read once when the
            // worker runs, so later changes take effect only with a new worker.
            UserAccount userAccount = new UserAccount();
            user.setUsername(new Username(userAccount.getUsername()));
            user.setPassword(userAccount.getPassword());

            users.addUser(user);

            // mailbox location

            File rootDir = new File(Config.POP_MAIL_DIR);
            MaildropRepository maildropRepository = new MaildropRepository();
            maildropRepository.setDir(rootDir);

            GlobalUsersLoginSpecification loginSpecification = new GlobalUsersLoginSpecification();
            loginSpecification.setUsers(users);

            GlobalUsersPrincipalMaildropTable principalMaildropTable = new GlobalUsersPrincipalMaildropTable();

            popServer = new PopServer();
            popServer.setMaildropRepository(maildropRepository);
            popServer.setLoginSpecification(loginSpecification);
            popServer.setPrincipalMaildropTable(principalMaildropTable);
            popServer.setPort(XGateApplication.POP_PORT);
            popServer.start();
            Log.d("Tcp Example @@@","ENDING POP SERVICE");
            
        }
    };

    private Thread serverThread;

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    private synchronized void startServer() {
        // The null check makes repeated start commands reuse the existing worker instead of
        // building a second server on the same port.
        if (serverThread == null) {
            serverThread = new Thread(serverRunnable);
            serverThread.start();
        }
    }

    private synchronized void stopServer() {
        if (serverThread != null) {
            final Thread tempT = serverThread;
            serverThread = null;
            // The field is cleared before the interrupt, so a later start creates a fresh thread.
            tempT.interrupt();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startServer();

        return super.onStartCommand(intent, flags, startId);
    }



    @Override
    public void onDestroy() {
        stopServer();
        // Null when the worker has not yet built the server, in which case there is nothing to
        // stop.
        if (popServer != null) {
            popServer.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);


    }


    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
}
