package com.cybelio.gamemaker;

/**
 * Where the game server is reached.
 */
public class ServerUrls {
    // 默认指向本机；启动程序和测试可以改写
    public static String baseUrl = "http://localhost:8080/";
}
