/*
 * Holds the portal URLs and the cookie pattern shared by the activity and the messaging service;
 * the base URL comes from the "rattrap.base_url" system property when set.
 */
package com.valvivex.rattrap;

/**
 * Application Constants.
 */
public final class Constants {

    private Constants() {
    }

    //Base URL
    public static final String BASE_URL = System.getProperty("rattrap.base_url", "https://portal.example");
    //Login URL
    public static final String LOGIN_URL = BASE_URL + "/login";
    //Auth Route
    public static final String AUTH_ROUTE = "/account";
    //FCMID Route
    public static final String FCMID_ROUTE = BASE_URL + AUTH_ROUTE + "/fcmid";
    //CSRF regex
    public static final String CSRF_RE_MATCH = ".*_csrfToken=([^;]*);?.*";
}
