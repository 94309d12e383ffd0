/*
 * Shared constant values; APP_PNAME supplies the package name used in the rating dialog's store
 * link and in the ad-server query.
 */
package com.torlarex.sleepfansoundswhitenoise;

public class Constants {

    public static final int AUDIO_NOTIFICATION_ID = 111;
    public static final String AUTHOR = "Sleep Fan Sounds";
    public static final String APP_TITLE = "Sleep Fan Sounds - Fan Noise for Sleeping";// App Name
    public static final String APP_PNAME = "com.torlarex.sleepfansoundswhitenoise";// Package Name
     public static final String DEVELOPER_NAME="EXAMPLEDEV";

}
