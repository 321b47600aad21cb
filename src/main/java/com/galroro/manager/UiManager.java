package com.galroro.manager;

/**
 * current foreground app is shown by these flags
 *
 */
public class UiManager {
    /*
     * What activity is foreground. Where I am
     */
    public static boolean isInGalroro = false;            // user logged in
    public static boolean isInChat  = false;            // on chat screen = true
    /**
     * Empty strings mean no chat target or local channel has been set; values stay until
     * overwritten.
     */
    public static String chatTarget = "";               // with who the chat is
    public static boolean isInLocalChat  = false;       // on local chat screen = true
    public static String localChatChannel = "";         // localChannel for LocalChat
}
