package com.talvefen.app.service;

/**
 * 连接到蓝牙连接类
 */
public class FlyBlueClient {
}
