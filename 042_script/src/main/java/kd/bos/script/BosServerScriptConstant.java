/*
 * Holds the project name passed to localized message lookups.
 */
package kd.bos.script;

public class BosServerScriptConstant {

    public static final String PROJECT_NAME = "bos-serverscript";


}
