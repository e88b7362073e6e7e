package com.lanrenia.sgldzgp.constants;

/**
 * Holds order and role data. Every field is a string, including the amount and level.
 */
public class PayConst {
    public String role_id;//用户角色id
    public String role_name;//角色名称
    public String role_level;//角色等级
    public String server_id;//服务器id
    public String server_name;//服务器名称
    public String order_name;//订单名称
    public String order_money;//订单金额
    public String product_id;//平台在游戏里的商品唯一标识,进行发货
    public String product_name;//产品名称
    public String product_desc;//产品描述
    public String game_no;//游戏的订单号
    public String ext1;//CP自定义参数，回传给CP服务器
    public String extra;//额外的参数
}
