package com.veldelin.imagegd.xl;

/**
 * Each string value but URL's equals its field name. Fields are public and non-final.
 */
public class Constants {

    public static String URL="http://www.app-server.example/index.php?c=api&m=app&appid=YOUR_APP_ID";

    public static String ifShow="ifShow";

    public static String ShowWeb="ShowWeb";

    public static String Url="Url";

    public static String UpdateUrl="UpdateUrl";

    public static String IsUpdate="IsUpdate";
}
