/*
 * Plain mutable holder of player, role and server fields, all strings, with no behaviour of its
 * own.
 */
package com.lanrenia.sgldzgp.uploadUsers;

public class UploadConst {
    public String level;
    public String type;
    public String hasGold;
    public String uname;
    public String server_name;
    public String role_id;
    public String role_name;
    public String server_id;
    public String role_level;
    public String vip_level;
}
