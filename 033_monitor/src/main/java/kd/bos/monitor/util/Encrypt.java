/*
 * Each '='-separated group becomes its own byte array and is turned into a string on its own, so a
 * multi-byte character split across groups does not decode whole.
 */
package kd.bos.monitor.util;

/**
 * Decodes text made of '='-separated groups of comma-separated hex bytes (UTF-8).
 */
public class Encrypt {

    public static String decrypt(String password){
        StringBuilder pwd = new StringBuilder();
        String[] split = password.split("=");
        for (String pwdString : split){
            String[] pwdArr = pwdString.split(",");
            byte[] bytes = new byte[pwdArr.length];
            for(int i= 0;i<pwdArr.length;i++){
                // Items are parsed as base 16 and narrowed to a byte, so "ff" becomes -1; a
                // non-hex or empty item throws NumberFormatException.
                bytes[i] = (byte) Integer.parseInt(pwdArr[i],16);
            }
            try {
                pwd.append(new String(bytes, "utf-8"));
            }catch (Exception e){
                return "";
            }

        }
        return pwd.toString();
    }
}
