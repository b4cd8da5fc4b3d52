package com.zalvania.xgate.util;

/**
 * Told by TwitterHelper how the Twitter sign-in ended. Both are called on the main thread.
 */
public interface SocialMediaCallback {

    void twitterSuccess();

    void twitterFailed();
}
